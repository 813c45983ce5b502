/*
 * Throws a FlowExitSignal to unwind the running steps up to the step it leaves. invoke finds that
 * target by walking up from this step's parent and builds the failure exception when one is
 * signalled. FlowElement.run on the target then absorbs the signal.
 */
package com.wm.lang.flow;

import com.wm.util.Values;

/**
 * An EXIT step leaves an enclosing step: from "$parent" (the default) its
 * parent, "$loop" the nearest loop, "$iteration" the loop's current pass,
 * "$flow" the whole flow, or the enclosing step with that label. With signal
 * FAILURE the step it leaves fails with the failure message. BREAK leaves
 * the nearest loop and CONTINUE its current pass.
 */
public class FlowExit extends FlowElement {

  public FlowExit(Values def) {
    super(def);
  }

  public String getFrom() {
    String type = getFlowType();
    if ("BREAK".equals(type))
      return "$loop";
    if ("CONTINUE".equals(type))
      return "$iteration";
    String f = def.getString("from");
    return (f == null || f.length() == 0) ? "$parent" : f;
  }

  public boolean isFailure() {
    return "FAILURE".equalsIgnoreCase(def.getString("signal"));
  }

  protected void invoke(FlowState state) throws Exception {
    String from = getFrom();
    boolean iteration = "$iteration".equals(from);
    FlowElement target = null;
    // The search starts at the parent, so a step never leaves itself; "$parent" stops at the first
    // step up, and a label matches the nearest enclosing step that has it.
    for (FlowElement e = parent; e != null; e = e.parent) {
      if ("$parent".equals(from) || ("$flow".equals(from) && e.parent == null)
          || ((iteration || "$loop".equals(from)) && isLoop(e)) || from.equals(e.getLabel())) {
        target = e;
        break;
      }
    }
    // When nothing matches, for example "$loop" outside any loop or an unknown label, the exit
    // leaves the whole flow.
    if (target == null)
      target = getFlowRoot();
    Exception failure = null;
    if (isFailure()) {
      // The message is interpolated against the state, and a null result gives an empty message.
      String msg = state.interpolate(def.getString("failure-message"));
      failure = new FlowException(msg == null ? "" : msg);
    }
    // A failing CONTINUE is not an iteration exit, so it ends the loop with the failure instead of
    // ending only the pass.
    throw new FlowExitSignal(target, failure, iteration && failure == null);
  }

  static boolean isLoop(FlowElement e) {
    return e instanceof FlowLoop || e instanceof FlowRetry || e instanceof FlowWhile;
  }
}
