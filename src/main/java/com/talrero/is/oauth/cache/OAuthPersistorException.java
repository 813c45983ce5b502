/*
 * Unchecked wrapper carrying a persistence failure as its cause.
 */
package com.talrero.is.oauth.cache;

public class OAuthPersistorException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	public OAuthPersistorException (Throwable cause) {
		super(cause);
	}

}
