/*
 * Constants for talking to API Portal: the type tag that the exception classes use to pick portal
 * messages, the multipart header for the package upload, response keys, URL templates and the
 * config file name.
 */
package com.talrero.is.metadata.api;

import com.wm.util.Config;

public class APIPortalConstants {
	
	/**
	 * Each exception subclass that branches compares obj[0] to this tag, ignoring case. Any other
	 * value selects the gateway message.
	 */
	public static final String TYPE_API_PORTAL = "API_PORTAL";
	public static final char CHAR_BACK_SLASH = '/';
	public static final char CHAR_COLON = ':';
	public static final String HTTPS = "https";
	public static final String YES = "yes";
	public static final String SSL = "SSLHandshakeException";
	public static final String HTTP_MULTIPART_FORM_DATA = "multipart/form-data";
	public static final String HTTP_CONTENT_DISPOSITION = "Content-Disposition";
	public static final String HTTP_CLIENT = "(httpclient)";
	public static final String API_PORTAL_HTTP_CONTENT_DISPOSITION = "form-data; name=\"api-package\";filename=\"api-package.json\"";
	public static final String TEXT_JSON_TYPE = "text/json";
	
	public static final String HTTP_AUTHORIZATION = "Authorization";
	public static final String BASIC_CAPTION_WITH_SPACE = "Basic ";
	
	public static final String WATT_API_PORTAL_CONSTANT = "watt.server.apiportal.url";
	
	public static final String ROOT_ARRAY_KEY = "$rootArray";
	public static final String MESSAGE_KEY = "message";
	public static final String STATUS_KEY = "status";
	public static final String SUCCEEDED_KEY = "SUCCEEDED";
	public static final String LINK_KEY = "link";
	
	public static final String BACK_SLASH = "/";
	public static final String EMPTY = "";
	public static final String UNAUTHORIZED = "Unauthorized";
	public static final String INVALID_UUID = "Invalid UUID";
	public static final String INVALID_SWAGGER_DESC = "Invalid Swagger";
	
	/**
	 * {0} is the base address and {1} is the tenant, passed as a query parameter.
	 */
	public static final String API_PORTAL_TEST_URL = "{0}/umc/rest/users?tenant={1}";
	/**
	 * Evaluated once, when the class initialises, from the server property. Later changes to the
	 * property are not picked up. The suffix starts with "&", so the property value must already
	 * contain a query string.
	 */
	public static final String API_PORTAL_UPSERT_URL = Config.getProperty(WATT_API_PORTAL_CONSTANT) + "&async=false";
	/**
	 * {0} is the base address, {1} is the path segment after apis, and {2} is the tenant name.
	 */
	public static final String API_PORTAL_GET_URL = "{0}/abs/apirepository/apis/{1}?tenantName={2}";
	
	public static final String API_PORTAL_CONFIG = "apiportal.cnf";

}
