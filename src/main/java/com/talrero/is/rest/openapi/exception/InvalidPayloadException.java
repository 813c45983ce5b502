/*
 * Unchecked exception for an invalid payload; handlers catching UncheckedServiceException catch it
 * too.
 */
package com.talrero.is.rest.openapi.exception;

public class InvalidPayloadException extends UncheckedServiceException {
  private static final long serialVersionUID = 1L;
  
  
  public InvalidPayloadException() {
    super();
  }

  public InvalidPayloadException(String msg) {
    super(msg);
  }

  public InvalidPayloadException(Throwable t) {
    super(t);
  }
}
