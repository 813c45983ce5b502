/*
 * Holds the protocol names, envelope namespace URIs and content types that tell SOAP 1.1 messages
 * apart from SOAP 1.2 ones.
 */
package com.wm.app.b2b.server.saaj;

/**
 * Names of the SOAP 1.1 and 1.2 envelopes.
 */
public interface SOAPConstants {

	String SOAP_1_1_PROTOCOL = "SOAP 1.1 Protocol";
	String SOAP_1_2_PROTOCOL = "SOAP 1.2 Protocol";
	String URI_NS_SOAP_1_1_ENVELOPE = "http://schemas.xmlsoap.org/soap/envelope/";
	String URI_NS_SOAP_1_2_ENVELOPE = "http://www.w3.org/2003/05/soap-envelope";
	String SOAP_1_1_CONTENT_TYPE = "text/xml";
	String SOAP_1_2_CONTENT_TYPE = "application/soap+xml";
}
