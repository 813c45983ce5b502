/*
 * A callback that receives each failing step and its exception while runs pass it outward.
 */
package com.wm.lang.flow;

/**
 * Told of each exception a step of a flow raises, before it goes on to the
 * enclosing steps.
 */
public interface FlowExceptionHandler {
  public void handleException(FlowState state, FlowElement step, Throwable t);
}
