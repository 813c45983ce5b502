/*
 * Gives the base bundle class facility 88 and ids 9101 to 9109 for failures while sending a web
 * service request and handling its response. The SOAP bundle shares facility 88 but starts at
 * 9110, so the keys of the two bundles stay distinct.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the SOAP transport of web service consumers.
 */
public class WebServiceStackExceptionBundle extends B2BListResourceBundle {

	/**
	 * 9101 also keys the content handler and port access bundles, under facilities 13 and 84.
	 */
	public static final String NO_ENDPOINT = String.valueOf(9101);
	public static final String NO_FORMATTER = String.valueOf(9102);
	public static final String NO_TRANSPORT = String.valueOf(9103);
	public static final String RESPONSE_CANNOT_BE_NULL = String.valueOf(9104);
	/**
	 * 9105 and 9106 each take two arguments, used in the order their placeholders number them.
	 */
	public static final String SERVER_NON_SOAP_RESPONSE = String.valueOf(9105);
	public static final String TRANSPORT_ERROR = String.valueOf(9106);
	public static final String UNABLE_TO_COMPRESS_RESPONSE = String.valueOf(9107);
	public static final String UNABLE_TO_WRITE_RESPONSE = String.valueOf(9108);
	/**
	 * 9109 takes the content encoding that was not supported.
	 */
	public static final String UNSUPPORTED_ENCODING = String.valueOf(9109);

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
		{NO_ENDPOINT, "No endpoint address is given for the request"},
		{NO_FORMATTER, "No message formatter for the message"},
		{NO_TRANSPORT, "No transport for the endpoint"},
		{RESPONSE_CANNOT_BE_NULL, "The response cannot be null"},
		{SERVER_NON_SOAP_RESPONSE, "The server answered with a response that is not SOAP: {0} {1}"},
		{TRANSPORT_ERROR, "Transport error: {0} Error: {1}"},
		{UNABLE_TO_COMPRESS_RESPONSE, "Unable to compress the response"},
		{UNABLE_TO_WRITE_RESPONSE, "Unable to write the response"},
		{UNSUPPORTED_ENCODING, "Unsupported content encoding: {0}"},
	};
}
