/*
 * Runs its children once per array element through runChildren, putting each element into the
 * in-array field for its pass and putting the array back afterward. Exit signals aimed at the loop
 * end either the pass or the whole loop; all others pass out.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

/**
 * A LOOP step runs its children once for each element of its in-array: while
 * a pass runs, the in-array field holds that element. After each pass the
 * value of the out-array field is collected, and when the loop ends (also
 * by an exit from it) the in-array is put back and the out-array holds the
 * collected values.
 */
public class FlowLoop extends FlowElement {

  public FlowLoop(Values def) {
    super(def);
  }

  public String getInArray() {
    return def.getString("in-array");
  }

  public String getOutArray() {
    return def.getString("out-array");
  }

  protected void invoke(FlowState state) throws Exception {
    IData pipe = state.getPipeline();
    String in = getInArray();
    // With no in-array, the children run once, as in a plain step.
    if (in == null || in.length() == 0) {
      runChildren(state);
      return;
    }
    PipelinePath inPath = PipelinePath.parse(in);
    Object arr = inPath.get(pipe);
    // A missing or non-array value runs no passes and leaves out-array untouched.
    if (!(arr instanceof Object[]))
      return;
    Object[] elems = (Object[]) arr;
    String out = getOutArray();
    PipelinePath outPath = (out == null || out.length() == 0) ? null : PipelinePath.parse(out);
    List<Object> collected = new ArrayList<Object>();
    try {
      for (Object el : elems) {
        inPath.put(pipe, el);
        // Clearing out-array before each pass stops the previous pass's value from being collected
        // again when a pass sets nothing. It is skipped when both paths name the same field,
        // because clearing would erase the current element.
        if (outPath != null && !outPath.toString().equals(inPath.toString()))
          outPath.delete(pipe);
        try {
          runChildren(state);
        } catch (FlowExitSignal exit) {
          // A failing exit is rethrown, so that run on this loop turns it into the loop's failure.
          if (exit.target != this || exit.failure != null)
            throw exit;
          // An iteration exit still collects the pass's out value; a break leaves the loop without
          // collecting for that pass.
          if (!exit.iteration)
            break;
        }
        if (outPath != null)
          collected.add(outPath.get(pipe));
      }
    } finally {
      // Also runs on failure or break, so the pipeline never keeps a single element in place of
      // the array.
      inPath.put(pipe, arr);
    }
    // Not reached on failure, so a failed loop leaves out-array as the last pass left it.
    if (outPath != null)
      outPath.put(pipe, toArray(collected));
  }

  /**
   * Picks the narrowest array type that fits every value: ["a", null] gives String[], only
   * documents give IData[], a mix gives Object[], and an empty list gives String[].
   */
  static Object[] toArray(List<Object> vals) {
    boolean strings = true, docs = true;
    for (Object o : vals) {
      strings &= o == null || o instanceof String;
      docs &= o == null || o instanceof IData;
    }
    if (strings)
      return vals.toArray(new String[0]);
    if (docs)
      return vals.toArray(new IData[0]);
    return vals.toArray();
  }
}
