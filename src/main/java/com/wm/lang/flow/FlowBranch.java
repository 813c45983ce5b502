/*
 * Chooses and runs at most one child step of a branch. invoke reads the switch value once from the
 * pipeline, or, with evaluate-labels, tests each child's label as an expression. The first enabled
 * child whose label matches is run through its own run, and the first $default child is kept as
 * the fallback. matches does the value comparison and treats a label between slashes as a pattern
 * to search for in the value's text.
 */
package com.wm.lang.flow;

import com.wm.util.Values;

/**
 * A BRANCH step runs the one child whose label matches: with a switch field,
 * the label equal to the field's value ("$null" when the field is missing, a
 * label between slashes, /regex/, when the value holds a match of it);
 * with evaluate-labels, the first label whose condition holds. "$default"
 * runs when no other label matches; a branch with no match does nothing.
 */
public class FlowBranch extends FlowElement {

  public FlowBranch(Values def) {
    super(def);
  }

  /**
   * Falls back to switchkey when switch is null or empty, so either key can name the field.
   */
  public String getSwitch() {
    String s = def.getString("switch");
    if (s == null || s.length() == 0)
      s = def.getString("switchkey");
    return s;
  }

  public boolean isEvaluateLabels() {
    return "true".equalsIgnoreCase(def.getString("evaluate-labels"));
  }

  protected void invoke(FlowState state) throws Exception {
    FlowElement chosen = null, dflt = null;
    String sw = getSwitch();
    Object value = null;
    // Evaluate-labels takes precedence: while it is set, a switch field is ignored even when
    // present.
    boolean byValue = !isEvaluateLabels() && sw != null && sw.length() > 0;
    if (byValue)
      value = PipelinePath.parse(sw).get(state.getPipeline());
    for (FlowElement n : nodes) {
      if (!n.isEnabled())
        continue;
      String label = n.getLabel();
      // A child with no label is matched by its casevalue; a child with neither is never chosen,
      // not even as default.
      if (label == null)
        label = n.getString("casevalue");
      if (label == null)
        continue;
      if (label.equals("$default")) {
        // Only the first $default counts, and finding it does not stop the search for a real match
        // later in the list.
        if (dflt == null)
          dflt = n;
      } else if (byValue) {
        // The value is compared as text, so an Integer 5 matches the label "5"; $null matches only
        // a missing or null value.
        if (label.equals("$null") ? value == null : (value != null && matches(label, String.valueOf(value)))) {
          chosen = n;
          break;
        }
      } else if (isEvaluateLabels()) {
        if (ExpressionEvaluator.evalToBoolean(label, state.getPipeline(), null)) {
          chosen = n;
          break;
        }
      }
    }
    if (chosen == null)
      chosen = dflt;
    if (chosen != null)
      chosen.run(state);
  }

  /** A /regex/ label matches a value holding a match of it; any other label the same text. */
  private static boolean matches(String label, String value) {
    // The length check keeps "/" and "//" as plain labels. find is used, not a whole match, so
    // /ab/ matches the value "xaby".
    if (label.length() > 2 && label.startsWith("/") && label.endsWith("/"))
      return java.util.regex.Pattern.compile(label.substring(1, label.length() - 1)).matcher(value).find();
    return label.equals(value);
  }
}
