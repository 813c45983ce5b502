/*
 * Maps a WSDL 2.0 message exchange pattern URI to a constant, falling back to in-out.
 */
package com.wm.lang.wsdl;

/**
 * The message exchange pattern of a WSDL operation, by its WSDL 2.0 URI.
 */
public enum MEPType {

	MEP_URI_IN_ONLY("http://www.w3.org/ns/wsdl/in-only"),
	MEP_URI_ROBUST_IN_ONLY("http://www.w3.org/ns/wsdl/robust-in-only"),
	MEP_URI_IN_OUT("http://www.w3.org/ns/wsdl/in-out");

	private final String uri;

	MEPType(String uri) {
		this.uri = uri;
	}

	/** The pattern of the URI; an unknown or missing URI is taken as in-out. */
	public static MEPType fromURI(String uri) {
		// Matching is exact and case-sensitive; equals is called on the constant's URI, so a null
		// argument matches nothing and gives in-out.
		for (MEPType t : values()) {
			if (t.uri.equals(uri)) {
				return t;
			}
		}
		return MEP_URI_IN_OUT;
	}
}
