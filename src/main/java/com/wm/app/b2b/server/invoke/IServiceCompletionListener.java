/*
 * serviceSucceeded receives the final pipeline, and serviceFailed receives the pipeline together
 * with the error information. Both may throw checked or runtime server exceptions.
 */
package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.data.IData;
import com.wm.util.ServerException;

/**
 * Told when the top-level service of an invoke state completes.
 */
public interface IServiceCompletionListener {
  public void serviceSucceeded(IData pipeline) throws ServerException, ISRuntimeException;

  public void serviceFailed(IData pipeline, IData errorInfo) throws ServerException, ISRuntimeException;

  /** The listener's kind (ServiceCompletionImpl.ART_LISTENER, JMS_LISTENER, ...): lower kinds are told first. */
  public int getPriorityID();
}
