/*
 * Unchecked base exception with message and cause constructors; InvalidPayloadException extends
 * it.
 */
package com.talrero.is.rest.openapi.exception;

public class UncheckedServiceException extends RuntimeException {

  private static final long serialVersionUID = 1L;
  
  
  public UncheckedServiceException() {
    super();
  }
  public UncheckedServiceException(String msg) {
    super(msg);
  }
  public UncheckedServiceException(Throwable t) {
    super(t);
  }
}
