/*
 * Template for turning an HTTP request for an OpenAPI operation into the input pipeline of its
 * service. buildPipeline asks the subclass for the parameters, then merges in the request body
 * when one is declared. buildParameterPipeline sorts the operation's parameters by source and
 * calls the abstract add method of each non-empty group, merging the results into one record. The
 * serialize helpers undo a parameter's OpenAPI style and toField shapes the value for the target
 * field. Static helpers choose content by media type, URL-decode values and raise format errors.
 */
package com.talrero.is.rest.openapi;

import com.talrero.is.rest.openapi.exception.InvalidDataFormatException;
import com.talrero.is.rest.RequestUtil;
import com.talrero.is.rest.openapi.exception.UnsupportedMediatypeException;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.openapi.APIDescriptor;
import com.wm.lang.ns.openapi.models.Content;
import com.wm.lang.ns.openapi.models.Operation;
import com.wm.lang.ns.openapi.models.Parameter;
import com.wm.lang.ns.rsd.RESTParamSourceType;
import com.wm.util.Values;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Builds the input pipeline of the service an OpenAPI operation runs: the parameters of the
 * request (header, query, path, cookie) serialized by their style, then the request body.
 * Subclasses say where each kind of parameter goes.
 */
public abstract class PipelineTemplate {

	protected abstract IData addHeaderParams(ProtocolState state, List<Parameter> headerParameters, NSService service)
			throws ServiceException;

	protected abstract IData addQueryParams(ProtocolState state, List<Parameter> queryParameters, NSService service)
			throws ServiceException;

	protected abstract IData addPathParams(String url, String path, List<Parameter> pathParameters, NSService service)
			throws ServiceException;

	protected abstract IData addCookieParams(ProtocolState state, List<Parameter> cookieParameters, NSService service)
			throws ServiceException;

	protected abstract IData addRequestBody(ProtocolState state, Operation operation, Values originalPipeline,
			NSName svcName) throws ServiceException;

	/**
	 * buildPipeline calls this first, so its result is the record the body is merged into.
	 */
	public abstract IData addParameters(ProtocolState state, Operation operation) throws ServiceException;

	/** The service input: the parameters, then the request body when the operation has one. */
	public IData buildPipeline(ProtocolState state, Operation operation, Values in, NSName svcName)
			throws ServiceException {
		IData pipeline = addParameters(state, operation);
		if (operation.getRequestBody() != null) {
			// The original input pipeline and the service name are passed on to the body handler.
			IDataUtil.copy(addRequestBody(state, operation, in, svcName), pipeline);
		}
		return pipeline;
	}

	/** The parameter groups (header, query, path, cookie) of the operation, merged in one record. */
	protected IData buildParameterPipeline(ProtocolState state, Operation operation) throws ServiceException {
		List<Parameter> header = new ArrayList<>();
		List<Parameter> query = new ArrayList<>();
		List<Parameter> path = new ArrayList<>();
		List<Parameter> cookie = new ArrayList<>();
		if (operation.getParameters() != null) {
			for (Parameter p : operation.getParameters()) {
				// Parameters of any other source type match no branch and are left out.
				RESTParamSourceType in = p.getSourceType();
				if (in == RESTParamSourceType.HEADER) {
					header.add(p);
				} else if (in == RESTParamSourceType.QUERY) {
					query.add(p);
				} else if (in == RESTParamSourceType.PATH) {
					path.add(p);
				} else if (in == RESTParamSourceType.COOKIE) {
					cookie.add(p);
				}
			}
		}
		// The service is looked up once and handed to every group handler.
		NSService service = Namespace.getService(operation.getServiceNSName());
		IData params = IDataFactory.create();
		// A group with no parameters skips its handler, so subclasses never get an empty list.
		if (!header.isEmpty()) {
			IDataUtil.copy(addHeaderParams(state, header, service), params);
		}
		if (!query.isEmpty()) {
			IDataUtil.copy(addQueryParams(state, query, service), params);
		}
		if (!path.isEmpty()) {
			// Path parameters get the raw request URL and the operation's path template instead of
			// the state.
			IDataUtil.copy(addPathParams(state.getReqUrl(), getPathTemplate(state, operation), path, service), params);
		}
		if (!cookie.isEmpty()) {
			IDataUtil.copy(addCookieParams(state, cookie, service), params);
		}
		return params;
	}

	/** The path of the descriptor under which the operation stands, e.g. "/items/{id}". */
	private static String getPathTemplate(ProtocolState state, Operation operation) {
		// The descriptor is found by the RAD name in the request URL, the same lookup
		// isOpenAPIRequest makes.
		NSNode node = Namespace.current().getNode(RequestUtil.getRADName(state.getReqUrl()));
		if (node instanceof APIDescriptor && ((APIDescriptor) node).getPaths() != null) {
			for (Map.Entry<String, Map<String, Operation>> e : ((APIDescriptor) node).getPaths().entrySet()) {
				// The operation is matched by containsValue; the first path holding it wins, and
				// none gives "".
				if (e.getValue().containsValue(operation)) {
					return e.getKey();
				}
			}
		}
		return "";
	}

	/** A header parameter: style simple, arrays comma separated. */
	protected IData serializeHeaderParameter(Values headers, Parameter parameter, NSField field) {
		Object value = headers.get(parameter.getName());
		if (value == null) {
			// A header name is tried as given, then lower-cased, e.g. "X-Rate" then "x-rate".
			value = headers.get(parameter.getName().toLowerCase());
		}
		return toField(value, field, ",");
	}

	/** A query parameter: style form (repeated keys, or comma separated when not exploded). */
	protected IData serializeQueryParameter(Values query, Parameter parameter, NSField field) {
		// The pipe is escaped because split takes a regular expression. Example: "a|b" with
		// pipeDelimited and an array field gives a and b. An exploded parameter gets no separator,
		// so its value is not split.
		String sep = "spaceDelimited".equals(parameter.getStyle()) ? " "
				: "pipeDelimited".equals(parameter.getStyle()) ? "\\|" : ",";
		return toField(query.get(parameter.getName()), field, parameter.isExplode() ? null : sep);
	}

	/** A path parameter: style simple, label (".a.b") or matrix (";name=a,b"). */
	protected IData serializePathParameter(Values pathValues, Parameter parameter, NSField field) {
		Object value = pathValues.get(parameter.getName());
		if (value instanceof String) {
			String s = (String) value;
			// Label style: ".a.b" loses its dot and is split on "\\.", giving a and b for an array
			// field.
			if ("label".equals(parameter.getStyle()) && s.startsWith(".")) {
				return toField(s.substring(1), field, "\\.");
			}
			if ("matrix".equals(parameter.getStyle()) && s.startsWith(";" + parameter.getName() + "=")) {
				// Matrix style: ";id=5" loses ";id=" and gives "5". A value without that prefix is
				// used unchanged.
				value = s.substring(parameter.getName().length() + 2);
			}
		}
		return toField(value, field, ",");
	}

	/** A cookie parameter: style form. */
	protected IData serializeCookieParameter(Values cookies, Parameter parameter, NSField field) {
		// An exploded cookie is not split; otherwise a comma separates the values.
		return toField(cookies.get(parameter.getName()), field, parameter.isExplode() ? null : ",");
	}

	/**
	 * A parameter given as content (a media type map instead of a schema): its value parsed by the
	 * content mapper of the first media type into the content schema's field of the record.
	 */
	protected IData serializeContent(NSRecord record, Parameter parameter, Values values) throws ServiceException {
		Object value = values.get(parameter.getName());
		if (value == null || parameter.getContent() == null || parameter.getContent().isEmpty()) {
			return null;
		}
		// Only the first media type is used, and its key chooses the content mapper.
		Map.Entry<String, Content> media = parameter.getContent().entrySet().iterator().next();
		// The target field is found in the record by the content schema's field name.
		NSField field = record.getFieldByName(media.getValue().getSchema().getFieldName());
		return ContentMapper.getContentMapper(media.getKey()).mapStringContentToField(String.valueOf(value),
				media.getValue().getSchema(), field);
	}

	/**
	 * The content declared for the media type (parameters such as charset ignored), else for a
	 * matching wildcard ("type/*", "*&#47;*").
	 */
	public static Content getContentByMedia(Map<String, Content> contents, String mediaType, String headerName)
			throws ServiceException {
		String type = mediaType == null ? "" : mediaType.split(";")[0].trim().toLowerCase();
		if (contents != null) {
			if (contents.containsKey(type)) {
				return contents.get(type);
			}
			int slash = type.indexOf('/');
			if (slash > 0 && contents.containsKey(type.substring(0, slash) + "/*")) {
				return contents.get(type.substring(0, slash) + "/*");
			}
			if (contents.containsKey("*/*")) {
				return contents.get("*/*");
			}
		}
		// No match, or null contents, throws with the raw media type and the header name in the
		// message.
		throw new UnsupportedMediatypeException(BundleUtil.getString(
				BundleUtil.getBundle("com.wm.resources.RESTMsgBundle"), "166.123", mediaType, headerName));
	}

	/** A percent-encoded parameter value, decoded as UTF-8. */
	public static String decodeParameters(String value) {
		try {
			// URLDecoder turns "+" into a space and "%C3%A9" into "é". A malformed escape such as
			// "%zz" throws IllegalArgumentException, and the raw value is returned.
			return value == null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return value;
		}
	}

	/** The value decoded when decode is set, else as given. */
	public static String decodeParameters(String value, boolean decode) {
		return decode ? decodeParameters(value) : value;
	}

	/** A default value: a string decoded, any other value as it is; none gives null. */
	public static Object decodeParameters(Optional<Object> value) {
		// An empty Optional gives null; a string is decoded; any other value is returned as it is.
		return value.map(v -> v instanceof String ? decodeParameters((String) v) : v).orElse(null);
	}

	/** A parameter whose value does not have the form its style asks for. */
	public static void handlerFormatError(String name, String value) {
		// This method always throws, so it never returns normally to its caller.
		throw new InvalidDataFormatException(BundleUtil.getString(
				BundleUtil.getBundle("com.wm.resources.RESTMsgBundle"), "166.121", value, name));
	}

	/**
	 * The value under the field's name: split at the separator (none: as given) for an array
	 * field, the first value for a single one. No value gives null.
	 */
	private static IData toField(Object value, NSField field, String separator) {
		if (value == null || field == null) {
			return null;
		}
		Object out;
		// For an array field, a String[] is kept as it is. Any other value is split, e.g. "a,b"
		// with "," gives a and b. With no separator it gives a one-element array holding "a,b".
		if (field.getDimensions() > 0) {
			if (value instanceof String[]) {
				out = value;
			} else {
				String s = String.valueOf(value);
				out = separator == null ? new String[] { s } : s.split(separator);
			}
		} else {
			// For a single-value field, a String[] gives its first element, e.g. x from x and y.
			out = value instanceof String[] ? ((String[]) value)[0] : value;
		}
		IData data = IDataFactory.create();
		// The record holds one entry keyed by the field name, so callers can merge it with
		// IDataUtil.copy.
		IDataUtil.put(data.getCursor(), field.getName(), out);
		return data;
	}
}
