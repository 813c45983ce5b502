/*
 * Replaces the invoke state's current pipeline with the running service's own pipeline for the
 * rest of the chain.
 */
package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.util.Config;
import com.wm.util.ServerException;

import java.util.Iterator;

/**
 * Keeps the invoke state's pipeline pointing at the pipeline of the service
 * that runs, and restores the caller's afterwards. In the chain only when
 * watt.server.pipeline.processor is true (its default).
 */
public class PipelineProcessor implements InvokeChainProcessor {

  public static boolean isPipelineProcessorEnabled() {
    return Config.getBooleanProperty(true, "watt.server.pipeline.processor");
  }

  public void process(Iterator chain, BaseService se, IData pipeline, ServiceStatus status) throws ServerException {
    InvokeState state = InvokeState.getCurrentState();
    // Without an invoke state nothing is saved or set, and the chain simply runs.
    IData saved = state == null ? null : state.getPipeline();
    if (state != null)
      state.setPipeline(pipeline);
    try {
      if (chain.hasNext())
        ((InvokeChainProcessor) chain.next()).process(chain, se, pipeline, status);
    } finally {
      // For nested calls the caller's pipeline is restored in finally, even after a failure. A
      // top-level service leaves its own pipeline in the state.
      if (state != null && !status.isTopService())
        state.setPipeline(saved);
    }
  }
}
