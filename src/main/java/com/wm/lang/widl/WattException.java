/*
 * Checked exception for the XML and query layer; the two-argument form keeps the underlying cause.
 */
package com.wm.lang.widl;

/**
 * Raised when a query or document of the server's XML layer cannot be read.
 */
public class WattException extends Exception {
  private static final long serialVersionUID = 1L;

  public WattException(String msg) {
    super(msg);
  }

  public WattException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
