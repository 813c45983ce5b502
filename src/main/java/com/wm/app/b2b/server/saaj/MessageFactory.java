/*
 * Builds SOAPMessage objects from raw bytes, or empty ones with no stream. The namespace of the
 * root element picks SOAP 1.2 or 1.1. Parse failures become UNABLE_TO_DETERMINE_SOAP_VERSION, and
 * failed validation becomes UNKNOWN_NAMESPACE, both with fault code Client.
 */
package com.wm.app.b2b.server.saaj;

import com.wm.app.b2b.server.SOAPException;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MimeHeaders;

import org.w3c.dom.Element;

/**
 * Makes SOAP messages: read from a request (its protocol is the namespace of its envelope) or
 * empty, of a given protocol. With validation, a request that is not a SOAP envelope with a
 * Body is refused.
 */
public class MessageFactory implements SOAPConstants {

	/**
	 * The two factories never set both: one checks requests and leaves protocol null, the other
	 * fixes the protocol of empty messages and skips validation.
	 */
	private final boolean validate;
	private final String protocol;

	private MessageFactory(boolean validate, String protocol) {
		this.validate = validate;
		this.protocol = protocol;
	}

	public static MessageFactory newInstance(boolean validate) {
		return new MessageFactory(validate, null);
	}

	public static MessageFactory newInstance(String protocol) {
		return new MessageFactory(false, protocol);
	}

	/** A message read from the stream, or an empty one when the stream is null. */
	public SOAPMessage createMessage(MimeHeaders headers, InputStream in) throws IOException, SOAPException {
		// Only the first Content-Encoding value is kept; a missing or empty header leaves encoding
		// null.
		String[] enc = headers == null ? null : headers.getHeader("Content-Encoding");
		String encoding = enc == null || enc.length == 0 ? null : enc[0];
		if (in == null) {
			// With no stream, the factory's protocol is used, or SOAP 1.1 for a factory made by
			// newInstance(boolean).
			return new SOAPMessage(null, protocol == null ? SOAP_1_1_PROTOCOL : protocol, encoding);
		}
		byte[] bytes = in.readAllBytes();
		String found;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			// Any DOCTYPE makes the parse fail, and that failure is reported as an undetermined
			// SOAP version.
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(bytes)).getDocumentElement();
			String ns = root.getNamespaceURI();
			found = URI_NS_SOAP_1_2_ENVELOPE.equals(ns) ? SOAP_1_2_PROTOCOL
					: URI_NS_SOAP_1_1_ENVELOPE.equals(ns) ? SOAP_1_1_PROTOCOL : null;
			// The Body may be at any depth, since getElementsByTagNameNS searches every
			// descendant. A root with the SOAP 1.2 namespace but local name Header still fails
			// here.
			if (validate && (found == null || !"Envelope".equals(root.getLocalName())
					|| root.getElementsByTagNameNS(ns, "Body").getLength() == 0)) {
				throw new SOAPException("Client", SOAPExceptionBundle.UNKNOWN_NAMESPACE, null, null,
						new Object[] {ns}, null, null);
			}
		} catch (SOAPException e) {
			// Rethrown as is, so the validation error is not rewrapped by the general catch below.
			throw e;
		} catch (Exception e) {
			throw new SOAPException("Client", SOAPExceptionBundle.UNABLE_TO_DETERMINE_SOAP_VERSION, null, null, null, e,
					null);
		}
		// Without validation, an unrecognised namespace still yields a message, labelled SOAP 1.1.
		return new SOAPMessage(bytes, found == null ? SOAP_1_1_PROTOCOL : found, encoding);
	}
}
