/*
 * Maps each message key of the connection layer to a MessageFormat pattern; {0} and {1} are filled
 * from the exception's substitution values.
 */
package com.wm.net.resources;

import java.util.ListResourceBundle;

/**
 * Messages of the HTTP connection layer (com.wm.net).
 */
public class NetExceptionBundle extends ListResourceBundle {

	public static final String CONNECTION_CLOSED = "1";
	public static final String BAD_HTTP_HEADER = "2";
	public static final String BAD_CHUNK = "3";
	public static final String UNEXPECTED_EOF = "4";
	public static final String HTTP_ERROR = "5";
	public static final String UNKNOWN_METHOD = "6";

	/**
	 * Keys must equal the constants above, or lookup by those constants fails.
	 */
	static final Object[][] contents = {
		{CONNECTION_CLOSED, "Connection closed by the remote host"},
		{BAD_HTTP_HEADER, "Malformed HTTP header: {0}"},
		{BAD_CHUNK, "Malformed chunk size: {0}"},
		{UNEXPECTED_EOF, "Connection closed before the end of the message"},
		{HTTP_ERROR, "{0} {1}"},
		{UNKNOWN_METHOD, "Unsupported HTTP method: {0}"}
	};

	@Override
	protected Object[][] getContents() {
		return contents;
	}
}
