/*
 * Wraps a cause and logs an internal error through the base constructor.
 */
package com.talrero.is.metadata.api.exception;

public class StreamCreationException extends AbstractException {

	private static final long serialVersionUID = 1L;

	public StreamCreationException(Exception e, String... obj) {
		super(e, obj);
	}
}
