/*
 * Builds a SOAP fault from a message key. The ServiceException base resolves the text from the
 * bundle, getFaultString adds the cause's message, and getMessage returns that text or the whole
 * envelope, depending on asEnvelope. getFaultEnvelope writes SOAP 1.2 when the protocol equals the
 * 1.2 constant and SOAP 1.1 otherwise.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.saaj.SOAPConstants;

/**
 * A SOAP fault: its code ("Client", "Server"), its text from SOAPExceptionBundle and the actor.
 * Made as an envelope, its message is the whole fault envelope in the protocol asked for.
 */
public class SOAPException extends ServiceException {

	private static final long serialVersionUID = 1L;

	private final String faultCode;
	private final String actor;
	private final boolean asEnvelope;
	private final String protocol;

	public SOAPException(String faultCode, String key, String actor, String detail, Object[] subs, Throwable cause,
			String node) {
		// The short form never builds an envelope and uses SOAP 1.1.
		this(faultCode, key, actor, detail, subs, cause, node, false, SOAPConstants.SOAP_1_1_PROTOCOL);
	}

	public SOAPException(String faultCode, String key, String actor, String detail, Object[] subs, Throwable cause,
			String node, boolean asEnvelope, String protocol) {
		super(SOAPExceptionBundle.class, key, "", cause, subs);
		this.faultCode = faultCode;
		this.actor = actor;
		this.asEnvelope = asEnvelope;
		this.protocol = protocol;
	}

	public String getFaultCode() {
		return faultCode;
	}

	public String getFaultString() {
		String m = super.getMessage();
		Throwable c = getCause();
		// Bundle text "Bad request" with a cause whose message is "timeout" gives "Bad request:
		// timeout". A cause without a message adds nothing.
		return c != null && c.getMessage() != null ? m + ": " + c.getMessage() : m;
	}

	@Override
	public String getMessage() {
		// Because getMessage itself switches, code that logs or prints the exception gets the
		// whole XML envelope when asEnvelope is set.
		return asEnvelope ? getFaultEnvelope() : getFaultString();
	}

	/** The fault as a SOAP envelope of the exception's protocol. */
	public String getFaultEnvelope() {
		String text = escape(getFaultString());
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		if (SOAPConstants.SOAP_1_2_PROTOCOL.equals(protocol)) {
			// SOAP 1.2 names these codes Sender and Receiver; any other code is written unchanged
			// after the env: prefix.
			String code = "Client".equals(faultCode) ? "Sender" : "Server".equals(faultCode) ? "Receiver" : faultCode;
			sb.append("<env:Envelope xmlns:env=\"").append(SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE).append("\"><env:Body><env:Fault>")
					.append("<env:Code><env:Value>env:").append(code).append("</env:Value></env:Code>")
					.append("<env:Reason><env:Text xml:lang=\"en\">").append(text).append("</env:Text></env:Reason>");
			if (actor != null) {
				sb.append("<env:Role>").append(escape(actor)).append("</env:Role>");
			}
			sb.append("</env:Fault></env:Body></env:Envelope>");
		} else {
			sb.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"").append(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE)
					.append("\"><SOAP-ENV:Body><SOAP-ENV:Fault><faultcode>SOAP-ENV:").append(faultCode)
					.append("</faultcode><faultstring>").append(text).append("</faultstring>");
			if (actor != null) {
				sb.append("<faultactor>").append(escape(actor)).append("</faultactor>");
			}
			sb.append("</SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>");
		}
		return sb.toString();
	}

	private static String escape(String s) {
		// "&" is replaced first, so the entities added for "<" and ">" are not escaped again. Null
		// becomes empty.
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
