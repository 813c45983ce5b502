/*
 * First processor of the dispatch part of the invoke chain. For a top-level service it first waits
 * out any hot deployment of that service, then runs the rest of the chain.
 */
package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.ServiceDispatchEvent;
import com.wm.data.IData;
import com.wm.util.ServerException;

import java.util.Iterator;

/**
 * Holds a top-level service back while its package is being hot deployed,
 * and sends a service dispatch event for it once it has run, when the event
 * has subscribers.
 */
public class DispatchProcessor implements InvokeChainProcessor {
  static final String EVENT_TYPE = ServiceDispatchEvent.class.getName();

  public void process(Iterator chain, BaseService se, IData pipeline, ServiceStatus status) throws ServerException {
    if (status.isTopService())
      HotDeploymentManager.getInstance().blockIfHotDeploy(se.getNSName().getFullName());
    // Timing starts after the hot-deployment wait, so the event's duration covers only the rest of
    // the chain.
    long start = System.currentTimeMillis();
    try {
      if (chain.hasNext())
        ((InvokeChainProcessor) chain.next()).process(chain, se, pipeline, status);
    } finally {
      InvokeState state = InvokeState.getCurrentState();
      // Sent from finally, so a failed service is reported too, with the exception recorded in the
      // status. Nested calls and threads without an invoke state send nothing.
      if (status.isTopService() && state != null && EventManager.hasSubscribers(EVENT_TYPE)) {
        ServiceDispatchEvent event = new ServiceDispatchEvent(state, status.getThrownException());
        event.setDuration(System.currentTimeMillis() - start);
        EventManager.sendEvent(event);
      }
    }
  }
}
