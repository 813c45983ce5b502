/*
 * Reports a multipart read or write failure as an IOException, so it passes through stream code
 * that already declares IOException.
 */
package com.talrero.is.multipart;

import java.io.IOException;

/**
 * A multipart body that could not be read or written.
 */
public class MultipartProcessorException extends IOException {

	private static final long serialVersionUID = 1L;

	public MultipartProcessorException(String message, Throwable cause) {
		super(message, cause);
	}
}
