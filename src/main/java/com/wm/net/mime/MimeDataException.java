/*
 * Reports a failure to build or serialize a MIME message, as a JavaMail MessagingException.
 */
package com.wm.net.mime;

import javax.mail.MessagingException;

/**
 * A MIME message could not be built or written.
 */
public class MimeDataException extends MessagingException {

	private static final long serialVersionUID = 1L;

	public MimeDataException(String msg) {
		super(msg);
	}

	public MimeDataException(String msg, Exception cause) {
		super(msg, cause);
	}
}
