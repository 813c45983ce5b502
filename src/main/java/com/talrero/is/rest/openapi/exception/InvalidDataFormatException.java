/*
 * Unchecked localized exception for values in an invalid data format. The constructors pass a
 * plain message or resource-bundle lookup arguments straight to LocalizedRuntimeException.
 */
package com.talrero.is.rest.openapi.exception;

import com.wm.util.LocalizedRuntimeException;

public class InvalidDataFormatException extends LocalizedRuntimeException {
  private static final long serialVersionUID = 1L;

  public InvalidDataFormatException() {
    super();
  }

  public InvalidDataFormatException(String msg) {
    super(msg);
  }

  public InvalidDataFormatException(String bundleBaseName, String bundleKey, String substitution,
      ClassLoader theBundleClassLoader) {
    super(bundleBaseName, bundleKey, substitution, theBundleClassLoader);
  }

  public InvalidDataFormatException(Class bundleClass, String bundleKey, Object[] subs) {
    // Passes null as the superclass's third argument, between the key and the substitutions.
    super(bundleClass, bundleKey, null, subs);
  }
}
