/*
 * Message catalog for the inbound and outbound HTTP interceptor managers, reporting facility 167.
 * Constants 1 to 10 match the keys "167.1" to "167.10". Numbers 1 to 5 cover inbound
 * initialization and interceptor errors, and 6 to 10 repeat that sequence for outbound.
 */
package com.talrero.is.resources;

import com.wm.util.B2BListResourceBundle;

public class HTTPInterceptBundle extends B2BListResourceBundle
{

	public static final int INIT_FAILED 			= 1;
	public static final int INIT_SUCCESS			= 2;
	public static final int PREPROCESS_ERROR 		= 3;
	public static final int POSTPROCESS_ERROR		= 4;
	public static final int INIT_FAILED_NOINTERCEPTOR	= 5;

	/**
	 * Each outbound constant equals its inbound counterpart plus five, for example
	 * OUT_PREPROCESS_ERROR 8 against PREPROCESS_ERROR 3.
	 */
	public static final int OUT_INIT_FAILED 			= 6;
	public static final int OUT_INIT_SUCCESS			= 7;
	public static final int OUT_PREPROCESS_ERROR 		= 8;
	public static final int OUT_POSTPROCESS_ERROR		= 9;
	public static final int OUT_INIT_FAILED_NOINTERCEPTOR	= 10;

	/**
	 * 167 is the prefix on every key in contents, so PREPROCESS_ERROR 3 corresponds to "167.3".
	 */
	public int getFacility() 						{ return 167; }

	/**
	 * Returns the static table itself rather than a copy.
	 */
	protected Object[][] getContents() { return contents; }
	
	static final Object[][] contents =
	{
		{ "167.1"		, "HTTP Interceptor Manager initialization failed: {0}"},
		{ "167.2"		, "HTTP Interceptor Manager initialized."},
		{ "167.3"		, "HTTP Interceptor Manager caught a Runtime Exception thrown from the Interceptor during Pre-Processing: {0}"},
		{ "167.4"		, "HTTP Interceptor Manager caught a Runtime Exception thrown from the Interceptor during Post-Processing: {0}"},
		{ "167.5"		, "HTTP Interceptor Manager initialization failed: No HTTPInterceptor Interface java implementation provided."},
		{ "167.6"		, "HTTP Outbound Interceptor Manager initialization failed: {0}"},
		{ "167.7"		, "HTTP Outbound Interceptor Manager initialized."},
		{ "167.8"		, "HTTP Outbound Interceptor Manager caught a Runtime Exception thrown from the Interceptor during Pre-Processing: {0}"},
		{ "167.9"		, "HTTP Outbound Interceptor Manager caught a Runtime Exception thrown from the Interceptor during Post-Processing: {0}"},
		{ "167.10"		, "HTTP Outbound Interceptor Manager initialization failed: No HTTPInterceptor Interface java implementation provided."},
	};

}
