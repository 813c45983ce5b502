/*
 * Holds the error cap that a Validator reads through getMaxErrors; the default of -1 means no cap.
 */
package com.wm.lang.schema;

/**
 * How a {@link Validator} checks: whether it reports every error or stops at
 * the first, and how many it reports at most.
 */
public class ValidatorOptions {
  private int maxErrors = -1;

  public int getMaxErrors() {
    return maxErrors;
  }

  /** -1 for all errors. */
  public void setMaxErrors(int maxErrors) {
    this.maxErrors = maxErrors;
  }
}
