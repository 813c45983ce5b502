package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.ISRuntimeException;

/**
 * Thrown instead of retrying a service when the server shuts down.
 */
public class RetryInterruptedException extends ISRuntimeException {
  public RetryInterruptedException(String msg) {
    super(msg);
  }
}
