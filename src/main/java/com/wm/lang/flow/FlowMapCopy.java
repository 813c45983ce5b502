/*
 * A single link: invoke checks the optional condition against the pipeline, reads the value at the
 * from path, and writes it at the to path.
 */
package com.wm.lang.flow;

import com.wm.util.Values;

/**
 * A link of a map: copies the value at "from" to "to", when "from" holds a
 * value and the link's condition (if enabled) holds.
 */
public class FlowMapCopy extends FlowElement {

  public FlowMapCopy(Values def) {
    super(def);
  }

  public String getFrom() {
    return def.getString("from");
  }

  public void setFrom(String from) {
    def.put("from", from);
  }

  public String getTo() {
    return def.getString("to");
  }

  public void setTo(String to) {
    def.put("to", to);
  }

  public MapWmPathInfo getParsedFrom() {
    return MapWmPathInfo.create(getFrom());
  }

  public MapWmPathInfo getParsedTo() {
    return MapWmPathInfo.create(getTo());
  }

  public String getCondition() {
    return def.getString("condition");
  }

  protected void invoke(FlowState state) throws Exception {
    String cond = getCondition();
    // A blank condition, or condition-disabled set to "true", means the link always copies.
    if (cond != null && cond.trim().length() > 0 && !"true".equalsIgnoreCase(def.getString("condition-disabled"))
        && !ExpressionEvaluator.evalToBoolean(cond, state.getPipeline(), null))
      return;
    PipelinePath from = PipelinePath.parse(getFrom());
    if (from.isEmpty())
      return;
    Object v = from.get(state.getPipeline());
    // A missing or null source leaves the target as it was, so a link never clears a field.
    if (v == null)
      return;
    PipelinePath to = PipelinePath.parse(getTo());
    // An empty target path makes the link do nothing after reading the source.
    if (!to.isEmpty())
      to.put(state.getPipeline(), v);
  }
}
