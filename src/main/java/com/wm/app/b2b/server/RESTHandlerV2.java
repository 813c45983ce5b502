/*
 * Routes a restv2 request to a service. The descriptor named by the first path segment is looked
 * up in the namespace. Each of its resource nodes' operations is tested against the rest of the
 * path and the HTTP method, and the most literal match gives the service name. process gets that
 * name from getMatchingService, picks a content handler by the request's content type, and hands
 * the call to HTTPInvokeHandler with this object as its DataProcessor. massageInput matches the
 * request again to copy the template's values into the input, and massageOutput can trim the
 * result to the output signature.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTResource;
import com.wm.lang.ns.NSRESTV2Descriptor;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.rest.ResourceOperation;
import com.wm.net.HTTPMethod;
import com.wm.util.Config;
import com.wm.util.Values;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * The "restv2" directive: /restv2/&lt;descriptor&gt;/&lt;resource path&gt; runs the service of
 * the descriptor's operation whose URL template and HTTP method match the request, with the
 * template's {parameters} added to its input. The descriptor handler of the "rad" directive
 * (RADHandler) extends it with the descriptor's own matching, parameters and response shaping.
 */
public class RESTHandlerV2 implements HTTPHandler, DataProcessor {

	/** Input fields not in the service's output signature are left out of the response. */
	public static final String REMOVE_INPUT_FROM_RESPONSE = "watt.server.rest.removeInputVariablesFromResponse";
	/** Media type of JSON:API requests and responses. */
	public static final String JSON_API_MEDIA_TYPE = "application/vnd.api+json";

	/**
	 * Read once, when the handler is built, from the server configuration with default false. A
	 * later change to the property reaches only handlers built after it.
	 */
	protected boolean removeInputFromResponse = Config.getBooleanProperty(false, REMOVE_INPUT_FROM_RESPONSE);
	/**
	 * Read from a JVM system property, not from the server configuration, and false when unset.
	 */
	protected boolean isNewXMLCodderEnabled = Boolean.parseBoolean(
			System.getProperty(ContentHandler_XML.NEW_APPLICATION_XML_CODER_ENABLED, "false"));

	@Override
	public boolean process(ProtocolState state) throws IOException, AccessException {
		NSName svcName = getMatchingService(state);
		// getMatchingService already throws NotFoundException or MethodNotAllowedException when
		// nothing matches, so this check only guards against a null name.
		if (svcName == null) {
			throw new NotFoundException();
		}
		ContentHandler cHandler = ServerAPI.getContentHandler(state.getContentType());
		// Passing this as the DataProcessor makes the massageInput and massageOutput overrides
		// below the ones the invoke handler is given.
		return new HTTPInvokeHandler()._process(state, cHandler, svcName, this);
	}

	/** The descriptor the request names (the segment after the directive), or null. */
	protected NSRESTV2Descriptor getRAD(ProtocolState state) {
		return getRAD(state.getReqUrl());
	}

	/** The descriptor the URL (directive included) names, or null. */
	private NSRESTV2Descriptor getRAD(String requestURLWithDirective) {
		// For "restv2/api:rad/pets/1" the strip gives "/api:rad/pets/1" and the split gives ["",
		// "api:rad", "pets", "1"]. The leading slash leaves an empty first element, so the
		// descriptor name is segments[1].
		String[] segments = removeDirectiveFromUrl(requestURLWithDirective).split("/");
		// A URL with no descriptor segment, or a name whose node is not a descriptor, gives null,
		// which callers treat as no match.
		NSNode node = segments.length > 1 ? Namespace.current().getNode(segments[1]) : null;
		return node instanceof NSRESTV2Descriptor ? (NSRESTV2Descriptor) node : null;
	}

	/** The template parameters of the matched operation are added to the input. */
	@Override
	public Values massageInput(Values in, NSName svcName, ProtocolState state, ContentHandler cHandler)
			throws NotFoundException, MethodNotAllowedException {
		if (in == null) {
			in = new Values();
		}
		// Template values are put over any input field of the same name, so a path {id} replaces
		// an id already in the pipeline.
		for (Map.Entry<String, String> p : getURLParameters(state).entrySet()) {
			in.put(p.getKey(), p.getValue());
		}
		return in;
	}

	@Override
	public Values massageOutput(Values out, NSName svcName, ProtocolState state) throws AccessException, ServiceException {
		if (out != null && removeInputFromResponse) {
			out = extractOutputSigFromIpieline(svcName, out);
		}
		return out;
	}

	/** The operation the request runs: 404 when no template matches, 405 when only the method differs. */
	public ResourceOperation getMatchingResource(ProtocolState state) throws NotFoundException, MethodNotAllowedException {
		// Records whether some template matched the path under another HTTP method; that flag
		// decides between 405 and 404.
		MutableBoolean invalidMethod = new MutableBoolean(false);
		Map<ResourceOperation, Matcher> matched = getMatchingResources(state, invalidMethod);
		// A null map (no descriptor in the URL) and an empty map both count as no match.
		if (matched == null || matched.isEmpty()) {
			if (invalidMethod.booleanValue()) {
				throw new MethodNotAllowedException();
			}
			throw new NotFoundException();
		}
		return getMatchingOperation(matched);
	}

	protected NSName getMatchingService(ProtocolState state) throws NotFoundException, MethodNotAllowedException {
		return NSName.create(getMatchingResource(state).getServiceName());
	}

	/** The values of the {parameters} of the matched operation's template, by name. */
	protected Map<String, String> getURLParameters(ProtocolState state) throws NotFoundException, MethodNotAllowedException {
		Map<String, String> params = new HashMap<>();
		// Matching runs again here, apart from getMatchingResource, so it picks the same operation
		// for the same request. With no match it returns an empty map instead of throwing.
		MutableBoolean invalidMethod = new MutableBoolean(false);
		Map<ResourceOperation, Matcher> matched = getMatchingResources(state, invalidMethod);
		if (matched == null || matched.isEmpty()) {
			return params;
		}
		ResourceOperation op = getMatchingOperation(matched);
		Matcher m = matched.get(op);
		// Parameters pair with capture groups by position. For template "/pets/{id}/toys/{toy}"
		// and path "/pets/7/toys/a%20b", group 1 gives id=7 and group 2 gives toy="a b". This
		// relies on the groups following the template's parameters in order.
		String[] names = op.getUrlTemplate().split("/");
		int group = 1;
		for (String name : names) {
			// The groupCount guard keeps a template with more {names} than groups from asking for
			// a group that does not exist.
			if (name.startsWith("{") && name.endsWith("}") && group <= m.groupCount()) {
				params.put(name.substring(1, name.length() - 1), percentDecodeAsNeeded(m.group(group++)));
			}
		}
		return params;
	}

	/**
	 * The operations of the request's descriptor whose template matches the resource path and
	 * that take the request's method; invalidMethod tells that a template matched with another
	 * method. Null when the request names no descriptor.
	 */
	public Map<ResourceOperation, Matcher> getMatchingResources(ProtocolState state, MutableBoolean invalidMethod)
			throws NotFoundException {
		NSRESTV2Descriptor rad = getRAD(state);
		if (rad == null) {
			return null;
		}
		// Only the resource part is kept: "restv2/api:rad/pets/1/" becomes "/pets/1". Dropping the
		// trailing slash makes "/pets/1/" and "/pets/1" match the same templates.
		String path = removeEndSlash(removeNsNameFromUrl(removeDirectiveFromUrl(state.getReqUrl())));
		HTTPMethod method = HTTPMethod.valueOf(state.getRequestTypeAsString());
		Map<ResourceOperation, Matcher> matched = new HashMap<>();
		for (String resourceName : rad.getResourceNodeNSNames()) {
			NSNode node = Namespace.current().getNode(resourceName);
			if (!(node instanceof NSRESTResource)) {
				continue;
			}
			for (ResourceOperation op : operations((NSRESTResource) node)) {
				Matcher m = op.getPattern().matcher(path);
				// matches() needs the whole path to fit the pattern, not a prefix.
				if (m.matches()) {
					if (op.getHttpMethods().contains(method)) {
						matched.put(op, m);
					} else {
						// The flag stays set even if another operation accepts the method;
						// getMatchingResource reads it only when the map is empty.
						invalidMethod.setValue(true);
					}
				}
			}
		}
		return matched;
	}

	/** The most literal of the matched operations: the one with the fewest template parameters. */
	protected ResourceOperation getMatchingOperation(Map<ResourceOperation, Matcher> matched) {
		ResourceOperation best = null;
		for (Map.Entry<ResourceOperation, Matcher> e : matched.entrySet()) {
			// Fewer capture groups wins, and on a tie the longer template wins. For path
			// "/pets/mine", "/pets/mine" (0 groups) beats "/pets/{id}" (1 group). An empty map
			// gives null.
			if (best == null || e.getValue().groupCount() < matched.get(best).groupCount()
					|| (e.getValue().groupCount() == matched.get(best).groupCount()
							&& e.getKey().getUrlTemplate().length() > best.getUrlTemplate().length())) {
				best = e.getKey();
			}
		}
		return best;
	}

	/** The path after the descriptor name, e.g. "/api:rad/pets/1" gives "/pets/1"; "" when none. */
	public String removeNsNameFromUrl(String reqUrl) {
		if (reqUrl == null || reqUrl.isEmpty()) {
			return "";
		}
		// The search starts after a leading slash, so that slash is not taken as the end of the
		// name. "/api:rad" has no later slash and gives "".
		int start = reqUrl.startsWith("/") ? 1 : 0;
		int slash = reqUrl.indexOf('/', start);
		return slash < 0 ? "" : reqUrl.substring(slash);
	}

	/** The URL without its directive, e.g. "rad/api:rad/x" gives "/api:rad/x". */
	public String removeDirectiveFromUrl(String requestURL) {
		if (requestURL == null) {
			return "";
		}
		int slash = requestURL.indexOf('/');
		return slash < 0 ? "" : requestURL.substring(slash);
	}

	/** The resource node serving the URL (directive included) and method, or null. */
	protected NSRESTResource getResourceNode(String requestURLWithDirective, HTTPMethod method) {
		// Unlike getMatchingResources, this returns the first node in the descriptor's order that
		// has an operation taking the method and matching the path. No fewest-parameters choice is
		// made.
		NSRESTV2Descriptor rad = getRAD(requestURLWithDirective);
		if (rad == null) {
			return null;
		}
		String path = removeEndSlash(removeNsNameFromUrl(removeDirectiveFromUrl(requestURLWithDirective)));
		for (String resourceName : rad.getResourceNodeNSNames()) {
			NSNode n = Namespace.current().getNode(resourceName);
			if (n instanceof NSRESTResource) {
				for (ResourceOperation op : operations((NSRESTResource) n)) {
					if (op.getHttpMethods().contains(method) && op.getPattern().matcher(path).matches()) {
						return (NSRESTResource) n;
					}
				}
			}
		}
		return null;
	}

	private static List<ResourceOperation> operations(NSRESTResource node) {
		// A node without a resource, or a resource without operations, yields an empty list, so
		// the callers' loops skip it.
		List<ResourceOperation> ops = node.getResource() == null ? null : node.getResource().getOperations();
		return ops == null ? Collections.<ResourceOperation>emptyList() : ops;
	}

	protected String removeEndSlash(String url) {
		// The length test keeps a lone "/" as it is. "/pets/" becomes "/pets", and only one
		// trailing slash is removed.
		if (url != null && url.length() > 1 && url.endsWith("/")) {
			return url.substring(0, url.length() - 1);
		}
		return url;
	}

	/** A path segment with %-escapes decoded ("+" stays a plus); others are kept as they are. */
	protected String percentDecodeAsNeeded(String value) {
		// A value without a percent sign is returned unchanged, so a plain "+" never reaches the
		// decoder.
		if (value == null || value.indexOf('%') < 0) {
			return value;
		}
		try {
			// URLDecoder does form decoding, which turns "+" into a space. Escaping "+" as %2B
			// first keeps it, so "a+b%20c" decodes to "a+b c".
			return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8.name());
		} catch (IllegalArgumentException | IOException e) {
			return value;
		}
	}

	/** A document's fields go into the pipeline; any other value becomes "$rootValue". */
	protected void putData(Object obj, IDataCursor cursor) {
		if (obj instanceof IData) {
			IDataCursor c = ((IData) obj).getCursor();
			while (c.next()) {
				IDataUtil.put(cursor, c.getKey(), c.getValue());
			}
			c.destroy();
		} else if (obj != null) {
			IDataUtil.put(cursor, "$rootValue", obj);
		}
	}

	/** The request is a JSON:API one (its Accept or Content-Type is application/vnd.api+json). */
	protected boolean isJSONAPIRequestType(ProtocolState state) {
		String accept = state.getRequestFieldValue("Accept");
		// Accept is matched as a substring ignoring case, so a list of several types counts.
		// Content-Type must be exactly the media type, ignoring case.
		return (accept != null && accept.toLowerCase().contains(JSON_API_MEDIA_TYPE))
				|| JSON_API_MEDIA_TYPE.equalsIgnoreCase(state.getContentType());
	}

	/** A JSON:API response: the output is the document's "data" member. */
	protected Values buildJSONAPIResponse(ProtocolState state, Values out) {
		Values doc = new Values();
		doc.put("data", out == null ? new Values() : out);
		// Setting the response content type is a side effect on the state, not part of the
		// returned document.
		state.setResponseFieldValue("Content-Type", JSON_API_MEDIA_TYPE);
		return doc;
	}

	/** Only the fields of the service's output signature are kept. */
	protected Values extractOutputSigFromIpieline(NSName svcName, Values out) {
		// With no service name, service, signature or output record, the output is returned whole.
		BaseService svc = svcName == null ? null : Namespace.getService(svcName);
		NSRecord sig = svc == null || svc.getSignature() == null ? null : svc.getSignature().getOutput();
		if (sig == null || out == null) {
			return out;
		}
		Values kept = new Values();
		NSField[] fields = sig.getFields();
		// Only top-level signature fields are copied. A field whose value is null or absent is
		// left out, so the result can be smaller than the signature.
		for (NSField f : fields == null ? new NSField[0] : fields) {
			Object v = out.get(f.getName());
			if (v != null) {
				kept.put(f.getName(), v);
			}
		}
		return kept;
	}

	/** The client asks for JSON (Accept application/json). */
	protected boolean isJSONResponseType(ProtocolState state) {
		String accept = state.getRequestFieldValue("Accept");
		return accept != null && accept.toLowerCase().contains("application/json");
	}

	/** The client asks for XML (Accept application/xml or text/xml). */
	protected boolean isXMLResponseType(ProtocolState state) {
		String accept = state.getRequestFieldValue("Accept");
		return accept != null && (accept.toLowerCase().contains("application/xml") || accept.toLowerCase().contains("text/xml"));
	}

	/**
	 * The service's output is one document that only wraps the response (its output signature
	 * has a single document field), so the response is that document's content.
	 */
	public static boolean isRootElementAutoGenerated(NSName svcName) {
		BaseService svc = svcName == null ? null : Namespace.getService(svcName);
		NSRecord sig = svc == null || svc.getSignature() == null ? null : svc.getSignature().getOutput();
		NSField[] fields = sig == null ? null : sig.getFields();
		// An output signature of one document field gives true. Two fields, one string field or a
		// missing service give false.
		return fields != null && fields.length == 1 && fields[0] instanceof NSRecord;
	}

	/** Security definitions of descriptors (OAuth scopes and the like) are supported. */
	public static boolean isSecuritySupportAvailable() {
		return Config.getBooleanProperty(true, "watt.server.rest.securitySupport");
	}
}
