/*
 * A checked exception for condition text that cannot be parsed; FlowWhile's condition test
 * declares it.
 */
package com.wm.lang.flow;

/**
 * A condition of a flow (a branch label, a loop condition) cannot be parsed.
 */
public class MalformedExpressionException extends Exception {
  private static final long serialVersionUID = 1L;

  public MalformedExpressionException(String msg) {
    super(msg);
  }
}
