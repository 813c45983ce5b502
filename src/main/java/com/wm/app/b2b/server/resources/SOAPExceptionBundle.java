/*
 * Holds SOAP and web service descriptor errors under facility 88 with ids 9110 to 9115. The web
 * service stack bundle also uses facility 88 but with ids 9101 to 9109, so the two key ranges do
 * not overlap.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of SOAP processing and web service descriptors.
 */
public class SOAPExceptionBundle extends B2BListResourceBundle {

	public static final String ENCODE = String.valueOf(9110);
	public static final String UNABLE_TO_DETERMINE_SOAP_VERSION = String.valueOf(9111);
	/**
	 * MessageFactory passes the root element's namespace as argument 0, which is null for an
	 * element without one.
	 */
	public static final String UNKNOWN_NAMESPACE = String.valueOf(9112);
	public static final String WSDL_SERVICE_NOT_FOUND = String.valueOf(9113);
	public static final String POLICY_NOT_FOUND = String.valueOf(9114);
	/**
	 * The text of REQUEST_FAILED is only its placeholder, so the message is exactly the one
	 * argument passed.
	 */
	public static final String REQUEST_FAILED = String.valueOf(9115);

	public String getProdComponent() {
		return "S";
	}

	public int getFacility() {
		return 88;
	}

	public Object[][] getContents() {
		return contents;
	}

	static final Object[][] contents = {
		{ENCODE, "Unable to encode the SOAP response"},
		{UNABLE_TO_DETERMINE_SOAP_VERSION, "Unable to determine the SOAP version of the message"},
		{UNKNOWN_NAMESPACE, "Unknown SOAP envelope namespace: {0}"},
		{WSDL_SERVICE_NOT_FOUND, "No web service found for {0}"},
		{POLICY_NOT_FOUND, "Policy {0} not found"},
		{REQUEST_FAILED, "{0}"},
	};
}
