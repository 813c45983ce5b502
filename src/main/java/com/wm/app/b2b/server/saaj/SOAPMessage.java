/*
 * Wraps an envelope's bytes with its protocol and character encoding, and derives the content
 * type, a parsed document and a text form from them. The encoding defaults to UTF-8 when none is
 * given, so every getter that builds text or a header has an encoding to use. An RPC reply also
 * stores its output pipeline with the signature, response name and nominated URI, and one call
 * sets all four together.
 */
package com.wm.app.b2b.server.saaj;

import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.xml.Document;
import com.wm.util.Name;
import com.wm.util.QName;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A SOAP message as the server handles it: the envelope, its protocol (SOAP 1.1 or 1.2) and
 * encoding. An RPC reply also carries the output pipeline, its signature and the names the
 * reply element is written with.
 */
public class SOAPMessage implements SOAPConstants {

	private byte[] envelope;
	private final String protocol;
	private String contentEncoding;
	private IData rpcPipeline;
	private NSRecord outputSig;
	private QName responseName;
	private Name nominatedURI;

	SOAPMessage(byte[] envelope, String protocol, String contentEncoding) {
		this.envelope = envelope;
		this.protocol = protocol;
		// A null encoding becomes "UTF-8", so getContentType never prints "charset=null".
		this.contentEncoding = contentEncoding == null ? StandardCharsets.UTF_8.name() : contentEncoding;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getContentEncoding() {
		return contentEncoding;
	}

	/** The content type of the message for its protocol and encoding. */
	public String getContentType() {
		// Any protocol other than the SOAP 1.2 name, null included, gets the SOAP 1.1 type; e.g.
		// SOAP 1.2 with UTF-8 gives "application/soap+xml; charset=UTF-8".
		String base = SOAP_1_2_PROTOCOL.equals(protocol) ? SOAP_1_2_CONTENT_TYPE : SOAP_1_1_CONTENT_TYPE;
		return base + "; charset=" + contentEncoding;
	}

	/** The envelope bytes; null for an empty message. */
	public byte[] getEnvelope() {
		return envelope;
	}

	public void setEnvelope(byte[] envelope) {
		this.envelope = envelope;
	}

	/** The envelope as a parsed document. */
	public Document getDocument() {
		if (envelope == null) {
			return null;
		}
		try {
			// A parse failure of any kind yields null, as an empty envelope does, so callers
			// cannot tell the two apart.
			return new Document(new ByteArrayInputStream(envelope), null, contentEncoding, false, true);
		} catch (Exception e) {
			return null;
		}
	}

	public IData getRPCPipeline() {
		return rpcPipeline;
	}

	public void setRPCPipeline(IData pipeline, NSRecord outputSig, QName responseName, Name nominatedURI) {
		this.rpcPipeline = pipeline;
		this.outputSig = outputSig;
		this.responseName = responseName;
		this.nominatedURI = nominatedURI;
	}

	public NSRecord getOutputSig() {
		return outputSig;
	}

	public QName getResponseName() {
		return responseName;
	}

	public Name getNominatedURI() {
		return nominatedURI;
	}

	@Override
	public String toString() {
		if (envelope == null) {
			// With no envelope bytes, this returns an envelope with an empty Body in the
			// protocol's namespace, declaring the message's encoding.
			String ns = SOAP_1_2_PROTOCOL.equals(protocol) ? URI_NS_SOAP_1_2_ENVELOPE : URI_NS_SOAP_1_1_ENVELOPE;
			return "<?xml version=\"1.0\" encoding=\"" + contentEncoding + "\"?>\n<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + ns
					+ "\"><SOAP-ENV:Body/></SOAP-ENV:Envelope>";
		}
		return new String(envelope, Charset.forName(contentEncoding));
	}
}
