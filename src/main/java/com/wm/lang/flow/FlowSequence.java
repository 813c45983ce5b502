/*
 * Runs a sequence step's children. With FAILURE the whole run is left to runChildren; the other
 * modes run the children group by group and decide from each group's outcome.
 */
package com.wm.lang.flow;

import com.wm.util.Values;

/**
 * A SEQUENCE step. exit-on FAILURE (the default) stops at the first failing
 * child and fails; SUCCESS stops at the first child that succeeds and fails
 * only when all fail; DONE runs every child and ignores their failures.
 * A child is taken with the CATCH and FINALLY children after it.
 */
public class FlowSequence extends FlowElement {

  public FlowSequence(Values def) {
    super(def);
  }

  public String getExitOn() {
    String e = def.getString("exit-on");
    // invoke treats any value other than FAILURE or SUCCESS as DONE.
    return (e == null || e.length() == 0) ? "FAILURE" : e.toUpperCase();
  }

  protected void invoke(FlowState state) throws Exception {
    String exitOn = getExitOn();
    if (exitOn.equals("FAILURE")) {
      runChildren(state);
      return;
    }
    Exception last = null;
    for (int i = 0, end; i < nodes.length; i = end) {
      end = i + 1;
      // With children A, CATCH, B, FINALLY, C, the groups are [0,2), [2,4) and [4,5).
      while (end < nodes.length && (nodes[end].getForm().equals("CATCH") || nodes[end].getForm().equals("FINALLY")))
        end++;
      try {
        runChildren(state, i, end);
        // A disabled head does not count as a success, so the sequence goes on.
        if (exitOn.equals("SUCCESS") && nodes[i].isEnabled())
          return;
      } catch (FlowExitSignal exit) {
        // Exit signals are rethrown here so that they are never stored as a child's failure.
        throw exit;
      } catch (Exception e) {
        last = e;
      }
    }
    // Only the last failure is thrown; DONE drops all of them.
    if (exitOn.equals("SUCCESS") && last != null)
      throw last;
  }
}
