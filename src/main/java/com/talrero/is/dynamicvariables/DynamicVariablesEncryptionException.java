/*
 * Signals that encrypting or decrypting a value failed; being a DynamicVariablesException,
 * handlers of that type catch it too.
 */
package com.talrero.is.dynamicvariables;

/**
 * A value could not be encrypted or decrypted.
 */
public class DynamicVariablesEncryptionException extends DynamicVariablesException {

	private static final long serialVersionUID = 1L;

	public DynamicVariablesEncryptionException(String message) {
		super(message);
	}

	public DynamicVariablesEncryptionException(Throwable cause) {
		super(cause);
	}
}
