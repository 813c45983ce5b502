/*
 * An OAuth access failure that can carry an error code, an error description and an HTTP status
 * for the response. Only the five-argument constructor sets these; the others leave error and
 * description null and the status at 400.
 */
package com.talrero.is.oauth;

import com.wm.app.b2b.server.AccessException;

@SuppressWarnings({ "rawtypes" })
public class OAuthClientException extends AccessException {

	private static final long serialVersionUID = 1L;
	private String error;
	private String errorDescription;
	// Kept as a string and parsed by getStatusCode, so it must hold digits; the five-argument
	// constructor stores whatever string it receives.
	private String statusCode = "400";
	
	public OAuthClientException() {}

	public OAuthClientException ( Throwable t ) {
		super ( t );
	}

	public OAuthClientException(String msg) {
		super(msg);
	}
	
	public OAuthClientException(String msg, String statusCode, String error, String errDescKey, Object[] args) {
		super(msg);
		this.setStatusCode(statusCode);
		this.setError(error);
		// The description is built from a message key and arguments, separate from msg, which
		// becomes the exception message.
		String errDesc = OAuthUtil.formatMessage(errDescKey, args);	
		this.setErrorDescription(errDesc);
	}

	public OAuthClientException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
		super(bundleClass, bundleKey, sourceId, parameter);
	}

	public OAuthClientException(Class bundleClass, String bundleKey, String sourceId) {
		super(bundleClass, bundleKey, sourceId);
	}

	public OAuthClientException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
		super(bundleClass, bundleKey, sourceId, subs);
	}

	public String getError() {
		return error;
	}

	// Private setters keep these fields fixed once the constructor finishes.
	private void setError(String error) {
		this.error = error;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	private void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}

	public int getStatusCode() {
		return Integer.parseInt(statusCode);
	}

	private void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}
}
