/*
 * The exception flow steps throw for their own failures, built either from a message or by
 * wrapping a cause.
 */
package com.wm.lang.flow;

import com.wm.util.ServerException;

/**
 * A flow failed: it could not be read, or a step failed or exited with
 * failure.
 */
public class FlowException extends ServerException {
  private static final long serialVersionUID = 1L;

  public FlowException(String msg) {
    super(msg);
  }

  public FlowException(Throwable t) {
    super(t);
  }
}
