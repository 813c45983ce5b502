/*
 * Runs its child maps once per element of in-array, each pass on a fresh deep clone of the
 * pipeline, with in-array set to the element and out-array cleared. The value each pass leaves at
 * out-array is collected, and all of them are written to the real pipeline as one array, typed by
 * FlowLoop.toArray.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

/**
 * A for-each of a map: its maps run once for each element of in-array, on a
 * copy of the pipeline where in-array holds that element; the values left in
 * out-array are collected into out-array of the pipeline.
 */
public class FlowMapForEach extends FlowElement {

  public FlowMapForEach(Values def) {
    super(def);
  }

  public String getInArray() {
    return def.getString("in-array");
  }

  public String getOutArray() {
    return def.getString("out-array");
  }

  /** The first map of the for-each. */
  public FlowMap getFlowMap() {
    for (FlowElement n : nodes)
      if (n instanceof FlowMap)
        return (FlowMap) n;
    return null;
  }

  protected void invoke(FlowState state) throws Exception {
    IData pipe = state.getPipeline();
    PipelinePath in = PipelinePath.parse(getInArray());
    PipelinePath out = PipelinePath.parse(getOutArray());
    // Both paths are required; without either one, the step does nothing.
    if (in.isEmpty() || out.isEmpty())
      return;
    Object arr = in.get(pipe);
    if (!(arr instanceof Object[]))
      return;
    List<Object> collected = new ArrayList<Object>();
    for (Object el : (Object[]) arr) {
      // Because each pass uses its own clone, nothing a pass changes except the collected out
      // value reaches the pipeline or the next pass.
      IData scratch = IDataUtil.deepClone(pipe);
      in.put(scratch, el);
      out.delete(scratch);
      // A separate state over the clone makes the maps' children, which read the state's pipeline,
      // work on the clone.
      FlowState inner = new FlowState(null, state.getNamespace(), scratch);
      for (FlowElement n : nodes)
        if (n instanceof FlowMap && n.isEnabled())
          ((FlowMap) n).apply(inner, scratch);
      // A pass that leaves out-array empty adds null, so positions stay aligned with in-array.
      collected.add(out.get(scratch));
    }
    out.put(pipe, FlowLoop.toArray(collected));
  }
}
