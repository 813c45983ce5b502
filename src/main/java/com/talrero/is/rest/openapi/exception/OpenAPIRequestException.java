/*
 * Plain unchecked exception for a failed OpenAPI request, built from a message, a cause or
 * neither.
 */
package com.talrero.is.rest.openapi.exception;

public class OpenAPIRequestException extends RuntimeException{
  private static final long serialVersionUID = 1L;

  public OpenAPIRequestException() {
    super();
  }
  public OpenAPIRequestException(String msg) {
    super(msg);
  }
  public OpenAPIRequestException(Throwable t) {
    super(t);
  }
}
