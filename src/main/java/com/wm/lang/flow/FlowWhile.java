/*
 * Loops over a WHILE step's children, reading its flow type, condition and maxiterations once
 * before the first pass.
 */
package com.wm.lang.flow;

import com.wm.util.Values;

/**
 * A WHILE step runs its children as long as its condition holds (checked
 * before each pass); DO runs them at least once, checking after each pass;
 * UNTIL runs them until the condition holds. maxiterations caps the passes.
 */
public class FlowWhile extends FlowElement {

  public FlowWhile(Values def) {
    super(def);
  }

  public String getCondition() {
    return def.getString("condition");
  }

  protected void invoke(FlowState state) throws Exception {
    String type = getFlowType();
    // A missing or non-numeric maxiterations gives -1, which means no cap.
    int max = FlowRetry.intValue(def.getString("maxiterations"), -1);
    String cond = getCondition();
    for (int pass = 0; max < 0 || pass < max; pass++) {
      if ("WHILE".equals(type) && !holds(cond, state))
        return;
      try {
        runChildren(state);
      } catch (FlowExitSignal exit) {
        // An exit aimed at this loop's iteration ends only the current pass; the condition checks
        // still follow.
        if (exit.target != this || !exit.iteration)
          throw exit;
      }
      if ("UNTIL".equals(type) && holds(cond, state))
        return;
      if ("DO".equals(type) && !holds(cond, state))
        return;
    }
  }

  private static boolean holds(String cond, FlowState state) throws MalformedExpressionException {
    // A blank condition never holds, so WHILE then runs no pass and DO runs exactly one.
    return cond != null && cond.trim().length() > 0
        && ExpressionEvaluator.evalToBoolean(cond, state.getPipeline(), null);
  }
}
