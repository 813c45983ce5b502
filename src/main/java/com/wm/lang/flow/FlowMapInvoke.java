/*
 * Runs a transformer's service on a deep clone of the pipeline: the input map prepares the clone,
 * the service result is merged into it, and the output map runs on the clone too. Only the values
 * at the targets of the output map's links and sets are copied back to the real pipeline.
 */
package com.wm.lang.flow;

import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

/**
 * A transformer of a map: the service runs on its own copy of the pipeline,
 * prepared by its input map; its output map then decides what reaches the
 * pipeline (only the fields the output map writes).
 */
public class FlowMapInvoke extends FlowInvoke {

  public FlowMapInvoke(Values def) {
    super(def);
  }

  protected void invoke(FlowState state) throws Exception {
    IData pipe = state.getPipeline();
    IData scratch = IDataUtil.deepClone(pipe);
    FlowState inner = new FlowState(null, state.getNamespace(), scratch);
    FlowMap in = getInputMap();
    if (in != null && in.isEnabled())
      in.apply(inner, scratch);
    if (getService() == null)
      throw new FlowException("transformer " + toString() + " names no service");
    IData out = InvokeManager.getDefault().invoke(getService(), scratch, false);
    if (out != null && out != scratch) {
      IDataCursor oc = out.getCursor();
      IDataCursor sc = scratch.getCursor();
      while (oc.next())
        IDataUtil.put(sc, oc.getKey(), oc.getValue());
      oc.destroy();
      sc.destroy();
    }
    FlowMap o = getOutputMap();
    // Without an enabled output map, nothing returns to the pipeline.
    if (o == null || !o.isEnabled())
      return;
    o.apply(inner, scratch);
    // A target the output map left null on the clone is not copied back, so it cannot clear a
    // pipeline field, and drops in the output map never reach the pipeline.
    for (FlowElement n : o.getNodes()) {
      String target = n instanceof FlowMapCopy ? ((FlowMapCopy) n).getTo()
          : (n instanceof FlowMapSet ? ((FlowMapSet) n).getField() : null);
      if (target == null)
        continue;
      PipelinePath p = PipelinePath.parse(target);
      Object v = p.get(scratch);
      if (v != null)
        p.put(pipe, v);
    }
  }
}
