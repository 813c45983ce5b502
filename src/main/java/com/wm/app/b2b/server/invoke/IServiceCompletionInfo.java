/*
 * Itself a chain processor, so it sits in the invoke chain and learns of completion there.
 */
package com.wm.app.b2b.server.invoke;

import com.wm.util.ServerException;

/**
 * Keeps the completion listeners of each invoke state and notifies them when
 * the top-level service completes.
 */
public interface IServiceCompletionInfo extends InvokeChainProcessor {
  public void addListener(IServiceCompletionListener listener) throws ServerException;

  public void removeListener(IServiceCompletionListener listener);

  /**
   * succeeded decides which listener method is called.
   */
  public void serviceCompleted(boolean succeeded) throws ServerException;
}
