/*
 * Callbacks with no arguments: an implementation learns only the phase, not which deployment it
 * belongs to.
 */
package com.wm.app.b2b.server.invoke;

/**
 * Told when a hot deployment touching its nodes starts, ends or is cancelled.
 */
public interface HotDeploymentLifecycleHandler {
  public void hotDeploymentStarted();

  public void hotDeploymentEnded();

  public void hotDeploymentCancelled();
}
