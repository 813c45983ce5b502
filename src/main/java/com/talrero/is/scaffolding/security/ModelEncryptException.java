/*
 * Unchecked wrapper that carries a checked failure as its cause.
 */
package com.talrero.is.scaffolding.security;

public class ModelEncryptException extends RuntimeException {
  public ModelEncryptException(Exception e) {
    super(e);
  }

}
