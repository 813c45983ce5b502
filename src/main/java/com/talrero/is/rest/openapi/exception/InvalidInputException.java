/*
 * Because it extends LocalizedRuntimeException, callers need not declare it; the constructor only
 * passes the message to the parent.
 */
package com.talrero.is.rest.openapi.exception;

import com.wm.util.LocalizedRuntimeException;

/**
 * Unchecked, localized error for consumer input that is missing or does not match the operation.
 */
public class InvalidInputException extends LocalizedRuntimeException {

  private static final long serialVersionUID = 1L;

  public InvalidInputException(String msg) {
    super(msg);
  }
}
