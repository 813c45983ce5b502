/*
 * Runs a retry step's children repeatedly, reading count, back-off and repeat-on from the step's
 * definition.
 */
package com.wm.lang.flow;

import com.wm.util.Values;

/**
 * A RETRY (repeat) step runs its children, and runs them again up to count
 * more times (-1: without limit) while they end the way repeat-on names:
 * FAILURE (the default) or SUCCESS, waiting back-off milliseconds between
 * runs. When it repeats on failure and every run fails, it fails.
 */
public class FlowRetry extends FlowElement {

  public FlowRetry(Values def) {
    super(def);
  }

  public int getCount() {
    return intValue(def.getString("count"), 0);
  }

  public long getBackoff() {
    return intValue(def.getString("backoff"), 0);
  }

  public boolean isRepeatOnSuccess() {
    return "SUCCESS".equalsIgnoreCase(def.getString("repeat-on"));
  }

  /**
   * A blank or non-numeric value gives the default. getBackoff and FlowWhile read their numbers
   * through this method too.
   */
  static int intValue(String s, int dflt) {
    try {
      return (s == null || s.trim().length() == 0) ? dflt : Integer.parseInt(s.trim());
    } catch (NumberFormatException e) {
      return dflt;
    }
  }

  protected void invoke(FlowState state) throws Exception {
    int count = getCount();
    // A count of 0 runs once. A count of 2 that repeats on failure runs up to three times, and the
    // third failure is thrown.
    for (int run = 0;; run++) {
      boolean more = count < 0 || run < count;
      try {
        runChildren(state);
        if (!isRepeatOnSuccess() || !more)
          return;
      } catch (FlowExitSignal exit) {
        // An exit aimed at this step's iteration counts as a finished run: the step repeats while
        // runs remain, whatever repeat-on says, and then returns. Any other exit passes through.
        if (exit.target != this || !exit.iteration)
          throw exit;
        if (!more)
          return;
      } catch (Exception e) {
        // When repeating on success, a failure ends the step at once.
        if (isRepeatOnSuccess() || !more)
          throw e;
      }
      if (getBackoff() > 0)
        Thread.sleep(getBackoff());
    }
  }
}
