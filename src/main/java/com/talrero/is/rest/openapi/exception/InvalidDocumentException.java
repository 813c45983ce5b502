/*
 * Unchecked localized exception for an invalid document. The constructors forward a message or
 * resource-bundle lookup arguments to LocalizedRuntimeException.
 */
package com.talrero.is.rest.openapi.exception;

import com.wm.util.LocalizedRuntimeException;

public class InvalidDocumentException extends LocalizedRuntimeException {

  private static final long serialVersionUID = 1L;

  public InvalidDocumentException() {
    super();
  }

  public InvalidDocumentException(String msg) {
    super(msg);
  }

  public InvalidDocumentException(String bundleBaseName, String bundleKey, String substitution,
      ClassLoader theBundleClassLoader) {
    super(bundleBaseName, bundleKey, substitution, theBundleClassLoader);
  }

  public InvalidDocumentException(Class bundleClass, String bundleKey, Object[] subs) {
    // Passes null as the superclass's third argument, ahead of the substitutions.
    super(bundleClass, bundleKey, null, subs);
  }

}
