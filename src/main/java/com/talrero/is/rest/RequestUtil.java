/*
 * Answers questions about an incoming request and its URL. It tells whether the directive is a
 * REST one, whether a rad request targets a descriptor made from an OpenAPI document, and which
 * media type the client accepts first. It also splits a request URL into the descriptor name and
 * the resource path. The URL helpers share stripQuery, which drops the query and one leading
 * slash, so "/rad/a:b/pets?x=1" and "rad/a:b/pets" give the same segments. isOpenAPIRequest relies
 * on getRADName to look up the namespace node.
 */
package com.talrero.is.rest;

import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSNode;
import com.wm.util.Config;

/**
 * What a REST request addresses. The request URL of a dispatched request starts with its
 * directive, e.g. "rad/my.folder:api/pets/1?x=1": the descriptor (RAD) name is the second
 * segment and the resource path is what follows it.
 */
public final class RequestUtil {

	public static final String RAD_DIRECTIVE = "rad";
	public static final String OPENAPI_PROVIDER = "openAPIProvider";

	private RequestUtil() {
	}

	/** The request goes to a REST directive: rest, restv2 (or their custom names) or rad. */
	public static boolean isRestRequest(ProtocolState state) {
		// A null state is treated like a missing directive, so either gives false.
		String d = state == null ? null : state.getDirective();
		if (d == null) {
			return false;
		}
		// The two configured names are looked up on each call; an unset property cannot match,
		// since equals(null) is false for a non-null directive.
		return d.equals("rest") || d.equals("restv2") || d.equals(RAD_DIRECTIVE)
				|| d.equals(Config.getProperty("watt.server.RESTDirective"))
				|| d.equals(Config.getProperty("watt.server.RESTDirective.V2"));
	}

	/** The request goes through the rad directive to a descriptor made from an OpenAPI document. */
	public static boolean isOpenAPIRequest(ProtocolState state) {
		if (state == null || !RAD_DIRECTIVE.equals(state.getDirective())) {
			return false;
		}
		String name = getRADName(state.getReqUrl());
		// getRADName gives null when the URL has fewer than two segments, and then no node lookup
		// is made.
		NSNode rad = name == null ? null : Namespace.current().getNode(name);
		// A missing node, a node without a type object, or a node of any other subtype all give
		// false.
		return rad != null && rad.getNodeTypeObj() != null
				&& OPENAPI_PROVIDER.equals(rad.getNodeTypeObj().getSubType());
	}

	/**
	 * The first media type the request accepts, without its parameters, lower case; "*&#47;*"
	 * when it names none.
	 */
	public static String getAcceptType(ProtocolState state) {
		String accept = state == null ? null : state.getRequestFieldValue("Accept");
		if (accept == null || accept.trim().isEmpty()) {
			return "*/*";
		}
		// Quality values are not weighed: the first listed type wins, e.g. "Application/JSON;
		// q=0.9, text/plain" gives "application/json".
		String first = accept.split(",")[0];
		int semi = first.indexOf(';');
		return (semi < 0 ? first : first.substring(0, semi)).trim().toLowerCase();
	}

	/** The descriptor name: the segment after the directive, without a query. */
	public static String getRADName(String url) {
		// Example: "/rad/my.folder:api/pets/1?x=1" becomes "rad/my.folder:api/pets/1", which gives
		// the segments rad, my.folder:api, pets and 1, so the result is "my.folder:api". A null
		// URL becomes "", which has one segment, so the result is null.
		String[] segments = stripQuery(url).split("/");
		return segments.length >= 2 ? segments[1] : null;
	}

	/** The resource path after the descriptor name, with its leading slash ("/" when none). */
	public static String getRequestPathFromUrl(String url) {
		String u = stripQuery(url);
		int first = u.indexOf('/');
		// Example: "rad/my.folder:api/pets/1" gives "/pets/1". "rad/my.folder:api" has no second
		// slash and gives "/".
		int second = first < 0 ? -1 : u.indexOf('/', first + 1);
		return second < 0 ? "/" : u.substring(second);
	}

	/** The URL without its trailing slash; a lone "/" stays. */
	public static String removeTrailingSlashFromUrl(String url) {
		// Only one slash is removed, so "a//" becomes "a/". The length check keeps "/" as it is.
		if (url != null && url.length() > 1 && url.endsWith("/")) {
			return url.substring(0, url.length() - 1);
		}
		return url;
	}

	/** The content type is a multipart one (multipart/form-data, multipart/mixed, ...). */
	public static boolean isMultipartRequest(String contentType) {
		// Case and surrounding spaces are ignored, e.g. " Multipart/Form-Data; boundary=x" gives
		// true; null gives false.
		return contentType != null && contentType.trim().toLowerCase().startsWith("multipart/");
	}

	private static String stripQuery(String url) {
		if (url == null) {
			return "";
		}
		int q = url.indexOf('?');
		String u = q < 0 ? url : url.substring(0, q);
		// Only one leading slash is dropped, so that segment 0 is the directive.
		return u.startsWith("/") ? u.substring(1) : u;
	}
}
