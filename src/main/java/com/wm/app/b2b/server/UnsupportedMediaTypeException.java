/*
 * A ServiceException whose message is always the client message that HTTPMessages gives for the
 * unsupported media type key.
 */
package com.wm.app.b2b.server;

/**
 * A request body of a content type the service cannot take (answered with 415).
 */
public class UnsupportedMediaTypeException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public UnsupportedMediaTypeException() {
		super(HTTPMessages.getClientMessage(com.wm.resources.HttpMessageBundle.UNSUPPORTED_MEDIA_TYPE));
	}
}
