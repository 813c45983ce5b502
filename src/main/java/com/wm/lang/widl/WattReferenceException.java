/*
 * Subtype of WattException, so code that catches WattException also receives it; it carries only a
 * message.
 */
package com.wm.lang.widl;

/**
 * Raised when a document refers to a document type or field that cannot be resolved.
 */
public class WattReferenceException extends WattException {
  private static final long serialVersionUID = 1L;

  public WattReferenceException(String msg) {
    super(msg);
  }
}
