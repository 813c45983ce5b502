/*
 * A drop: parses the field path and deletes it from the state's pipeline; an empty path does
 * nothing.
 */
package com.wm.lang.flow;

import com.wm.util.Values;

/**
 * A drop of a map: removes the field from the pipeline.
 */
public class FlowMapDelete extends FlowElement {

  public FlowMapDelete(Values def) {
    super(def);
  }

  public String getField() {
    return def.getString("field");
  }

  public void setField(String field) {
    def.put("field", field);
  }

  public MapWmPathInfo getParsedPath() {
    return MapWmPathInfo.create(getField());
  }

  protected void invoke(FlowState state) throws Exception {
    PipelinePath p = PipelinePath.parse(getField());
    if (!p.isEmpty())
      p.delete(state.getPipeline());
  }
}
