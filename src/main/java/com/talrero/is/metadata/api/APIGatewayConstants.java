/*
 * Shared constants for publishing to API Gateway: API type tags, the parts of a multipart upload,
 * keys read from JSON responses, and REST URL templates. The URL templates use positional
 * placeholders that the caller fills in, where {0} is the base address.
 */
package com.talrero.is.metadata.api;

import java.util.Arrays;
import java.util.List;

public class APIGatewayConstants {
	
	public static final String TYPE_API_GATEWAY = "API_GATEWAY";
	/**
	 * PublishException compares obj[0] to this tag, ignoring case, and then logs the wrong-API-id
	 * message.
	 */
	public static final String TYPE_CLOUD_API = "CLOUD_API";
	/**
	 * PublishException compares obj[1] to this value with case-sensitive equals. Any other value,
	 * UPDATE included, selects the update-error message.
	 */
	public static final String PUBLISH = "PUBLISH";
	public static final String UPDATE = "UPDATE";
	public static final String TYPE_RAD_PRODUCER = "RAD_PRODUCER";
	public static final String TYPE_RAD_OPENAPI_PRODUCER = "RAD_OPENAPI_PRODUCER";
	public static final String TYPE_RAD_CONSUMER = "RAD_CONSUMER";
	public static final String TYPE_RAD_OPENAPI_CONSUMER = "RAD_OPENAPI_CONSUMER";
	public static final String TYPE_WSD = "WSD";
	public static final char CHAR_BACK_SLASH = '/';
	public static final char CHAR_COLON = ':';
	public static final String BACK_SLASH = "/";
	public static final String HTTPS = "https";
	public static final String YES = "yes";
	
	public static final String HTTP_ACCEPT = "Accept";
	public static final String HTTP_MULTIPART_FORM_DATA = "multipart/form-data";
	public static final String HTTP_CONTENT_DISPOSITION = "Content-Disposition";
	public static final String HTTP_CLIENT = "(httpclient)";
	
	/**
	 * Both file-part headers use the form field name "file". Only the filename differs:
	 * swagger.json for the RAD variant and wsd.wsdl for the WSD variant.
	 */
	public static final String API_GATEWAY_HTTP_CONTENT_DISPOSITION_RAD = "form-data; name=\"file\";filename=\"swagger.json\"";
	public static final String API_GATEWAY_HTTP_CONTENT_DISPOSITION_WSD = "form-data; name=\"file\";filename=\"wsd.wsdl\"";
	/**
	 * Headers for the plain form fields type, apiName and apiVersion. The three values below are
	 * the possible contents of the type field.
	 */
	public static final String API_GATEWAY_HTTP_CONTENT_DISPOSITION_TYPE = "form-data; name=\"type\"";
	public static final String API_GATEWAY_HTTP_CONTENT_DISPOSITION_API_NAME = "form-data; name=\"apiName\"";
	public static final String API_GATEWAY_HTTP_CONTENT_DISPOSITION_API_VERSION = "form-data; name=\"apiVersion\"";
	public static final String API_GATEWAY_HTTP_CONTENT_DISPOSITION_TYPE_SWAGGER = "swagger";
	public static final String API_GATEWAY_HTTP_CONTENT_DISPOSITION_TYPE_OPENAPI = "openapi";
	public static final String API_GATEWAY_HTTP_CONTENT_DISPOSITION_TYPE_WSDL = "wsdl";
	public static final String TEXT_JSON_TYPE = "text/json";
	public static final String OCTET_STREAM_TYPE = "application/octet-stream";
	public static final String JSON_TYPE = "application/json";
	
	public static final String HTTP_AUTHORIZATION = "Authorization";
	public static final String BASIC_CAPTION_WITH_SPACE = "Basic ";
	
	public static final String ROOT_ARRAY_KEY = "$rootArray";
	public static final String MESSAGE_KEY = "message";
	/**
	 * The gateway's status key and success value are different from the portal's "status" and
	 * "SUCCEEDED", so the two constant classes can't be swapped for each other.
	 */
	public static final String STATUS_KEY = "responseStatus";
	public static final String SUCCEEDED_KEY = "SUCCESS";
	public static final String RESPONSE_KEY = "apiResponse";
	public static final String API_KEY = "api";
	public static final String ID_KEY = "id";
	public static final String API_NAME_KEY = "apiName";
	public static final String API_VERSION_KEY = "apiVersion";
	public static final String API_IS_ACTIVE_KEY = "isActive";
	
	public static final String EMPTY = "";
	public static final String UNAUTHORIZED = "Unauthorized";
	public static final String INVALID_UUID = "Invalid UUID";
	public static final String INVALID_SWAGGER_DESC = "Invalid Swagger";
	
	/**
	 * The test, get and post templates are the same collection path. Only the call site tells them
	 * apart.
	 */
	public static final String API_GATEWAY_TEST_URL = "{0}/rest/apigateway/apis";
	public static final String API_GATEWAY_GET_URL = "{0}/rest/apigateway/apis";
	public static final String API_GATEWAY_POST_URL = "{0}/rest/apigateway/apis";
	/**
	 * {1} is a second placeholder that follows the apis collection segment. The get-by-id and
	 * deactivate templates use it too.
	 */
	public static final String API_GATEWAY_PUT_URL = "{0}/rest/apigateway/apis/{1}";
	public static final String API_GATEWAY_GET_BY_ID_URL = "{0}/rest/apigateway/apis/{1}";
	public static final String API_GATEWAY_DEACTIVATE_API_URL = "{0}/rest/apigateway/apis/{1}/deactivate";
	public static final String API_GATEWAY_SEARCH_API_URL = "{0}/rest/apigateway/search";	
	
	public static final String API_GATEWAY_CONFIG = "apigateway.cnf";
	
	public static final String PUBLISH_SUCCESS = "Success";
	public static final String PUBLISH_FAILURE = "Failure";
	
	public static final String API_TYPE_SOAP = "SOAP";
	public static final String API_TYPE_REST = "REST";
	
	/**
	 * Arrays.asList returns a fixed-size list, so add or remove throws
	 * UnsupportedOperationException. The final modifier stops reassignment, but set can still
	 * replace elements.
	 */
	public static final List<String> supportedApiTypes = Arrays.asList(API_TYPE_SOAP,API_TYPE_REST);	

}
