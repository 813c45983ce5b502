/*
 * Runs the rest directive: it resolves a service from the URL path and HTTP method, then invokes
 * it through HTTPInvokeHandler with itself as the DataProcessor, so massageInput adds the inputs
 * taken from the path and massageOutput strips the method marker.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.net.HttpFormatException;
import com.wm.resources.HttpMessageBundle;
import com.wm.util.EncUtil;
import com.wm.util.Values;

import java.io.IOException;

/**
 * The "rest" directive: /rest/a/b/c/x/y runs the service of the HTTP method ("_get", "_post",
 * "_put", "_delete", "_patch", else "_default") in the deepest folder of the path that has one,
 * here a.b.c, with "$resourceID" = "x" and "$path" = "y" added to its input, and
 * "$httpMethod" the method. HEAD runs "_get" when the folder has no "_head"; OPTIONS runs no
 * service but answers with the methods that have one for the path.
 */
public class RESTHandler implements HTTPHandler, DataProcessor {

	public static final String RESOURCE_ID = "$resourceID";
	public static final String PATH = "$path";
	public static final String HTTP_METHOD = "$httpMethod";

	@Override
	public boolean process(ProtocolState state) throws IOException, AccessException {
		String[] tokens = getPathTokens(state);
		// allowedMethods is consulted only for request type 5; when it returns null, such a
		// request goes on to findService like any other.
		String allow = state.getRequestType() == 5 ? allowedMethods(tokens) : null;
		if (allow != null) {
			state.setResponseFieldValue("Allow", allow);
			return true;
		}
		NSName svcName = findService(tokens, state.getRequestTypeAsString());
		if (svcName == null) {
			// No matching folder or service, including an empty path, ends in a 404.
			throw new HttpFormatException(HttpMessageBundle.class, HttpMessageBundle.OBJECT_NOT_FOUND, "", 404);
		}
		state.getInvokeState().setService(Namespace.getService(svcName));
		ContentHandler cHandler = ServerAPI.getContentHandler(state.getContentType());
		return new HTTPInvokeHandler()._process(state, cHandler, svcName, this);
	}

	/** The path after the directive, split at '/', each part percent-decoded. */
	protected String[] getPathTokens(ProtocolState state) {
		String url = state.getHttpRequestUrl();
		int slash = url.indexOf('/');
		// The URL here is the split path such as "rest/a/b", so everything up to the first slash
		// is the directive; "rest" alone gives no tokens.
		String path = slash < 0 ? "" : url.substring(slash + 1);
		int q = path.indexOf('?');
		if (q >= 0) {
			path = path.substring(0, q);
		}
		// Trailing slashes are dropped, so "rest/a/b/" also gives [a, b]; an inner "//" still
		// yields an empty token.
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		String[] tokens = path.isEmpty() ? new String[0] : path.split("/");
		for (int i = 0; i < tokens.length; i++) {
			// Decoding after splitting keeps an encoded slash inside its token instead of starting
			// a new segment.
			tokens[i] = EncUtil.decodeURL(tokens[i]);
		}
		return tokens;
	}

	/** The methods that have a service for the path, OPTIONS among them ("GET, HEAD, OPTIONS"); null when none has. */
	static String allowedMethods(String[] tokens) {
		String allow = "";
		for (String m : new String[] {"DELETE", "GET", "HEAD", "OPTIONS", "PATCH", "POST", "PUT"}) {
			if (m.equals("OPTIONS") || findService(tokens, m) != null) {
				// HEAD is listed whenever _get exists, since findService falls back to it; a
				// folder with only _get gives "GET, HEAD, OPTIONS", and one with _default lists
				// every method.
				allow += (allow.isEmpty() ? "" : ", ") + m;
			}
		}
		return allow.equals("OPTIONS") ? null : allow;
	}

	/** The method's service in the deepest folder of the path that has one, or null. */
	static NSName findService(String[] tokens, String method) {
		String node = "_" + String.valueOf(method).toLowerCase();
		// Deepest folder first: for [a, b, c, x, y] it tries a.b.c.x.y, then a.b.c.x, then a.b.c,
		// returning the first folder that holds the method's node or, failing that, _default.
		for (int depth = tokens.length; depth > 0; depth--) {
			String folder = String.join(".", java.util.Arrays.copyOf(tokens, depth));
			for (String n : node.equals("_head") ? new String[] {node, "_get", "_default"} : new String[] {node, "_default"}) {
				NSName name = NSName.create(folder, n);
				if (Namespace.getService(name) != null) {
					return name;
				}
			}
		}
		return null;
	}

	@Override
	public Values massageInput(Values in, NSName svcName, ProtocolState state, ContentHandler cHandler)
			throws AccessException, ServiceException {
		if (in == null) {
			in = new Values();
		}
		String[] tokens = getPathTokens(state);
		// The folder's segment count marks where resource tokens start: a service in a.b.c has
		// depth 3, so [a, b, c, x, y] gives $resourceID "x" and $path "y".
		int depth = svcName.getInterfaceName().toString().split("\\.").length;
		if (tokens.length > depth) {
			in.put(RESOURCE_ID, tokens[depth]);
		}
		if (tokens.length > depth + 1) {
			// The remaining tokens are rejoined with '/', so $path cannot tell an encoded slash
			// from a real one.
			in.put(PATH, String.join("/", java.util.Arrays.copyOfRange(tokens, depth + 1, tokens.length)));
		}
		in.put(HTTP_METHOD, state.getRequestTypeAsString());
		return in;
	}

	@Override
	public Values massageOutput(Values out, NSName svcName, ProtocolState state) throws AccessException, ServiceException {
		if (out != null) {
			// Only $httpMethod is removed; $resourceID and $path stay in the output if the service
			// left them there.
			out.remove(HTTP_METHOD);
		}
		return out;
	}
}
