/*
 * A checked exception, so code that queues a deployment must handle it.
 */
package com.wm.app.b2b.server.invoke;

/**
 * A package could not be queued for hot deployment.
 */
public class HotDeploymentException extends Exception {
  public HotDeploymentException(String msg) {
    super(msg);
  }
}
