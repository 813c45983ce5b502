/*
 * Builds the input pipeline for a service from an HTTP request, one section at a time: headers,
 * URL query, path template values and cookies go under params, and the body goes under
 * requestBody. Each parameter method reads raw values from the ProtocolState or the URL and finds
 * the matching sub-record of params in the service input signature. For every declared Parameter
 * it calls the section's serialize method when the parameter has a schema, or serializeContent
 * otherwise, and merges each non-null result into one IData. addParameters wraps whatever
 * buildParameterPipeline gathers under params.
 */
package com.talrero.is.rest.openapi;

import com.talrero.is.rest.RequestUtil;
import com.talrero.is.rest.openapi.exception.InvalidDataFormatException;
import com.talrero.is.rest.openapi.exception.InvalidPayloadException;
import com.talrero.is.rest.openapi.exception.UnsupportedMediatypeException;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.CGIBinCoder;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.openapi.TemplateTree;
import com.wm.lang.ns.openapi.models.Content;
import com.wm.lang.ns.openapi.models.Operation;
import com.wm.lang.ns.openapi.models.Parameter;
import com.wm.lang.ns.openapi.models.RequestBody;
import com.wm.util.EncUtil;
import com.wm.util.Values;
import com.wm.util.coder.InvalidDatatypeException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * This class will be responsible to create pipeline required to invoke the
 * service for GENERATED STRUCTURE implementation type.
 */

public class GeneratedStructurePipeline extends PipelineTemplate {

	/**
	 * Message bundle for the error texts raised here: key 166.123 reports an unsupported media
	 * type together with a header name, and 166.122 reports an invalid payload.
	 */
	private static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");

	
	// Generic constants
	
	private static final String PARAM_KEY = "params";
	/**
	 * Names of the sub-records under params in the service input signature; the same names become
	 * the pipeline keys for each section, while requestBody names a top-level input record.
	 */
	private static final String HEADER_KEY = "header";
	private static final String QUERY_KEY = "query";
	private static final String PATH_KEY = "path";
	private static final String COOKIE_KEY = "cookie";
	private static final String REQUESTBODY_KEY = "requestBody";

	/**
	 * This method will add the header parameters to the pipeline.
	 * 
	 * 
	 * @param state Protocol State
	 * @param headerParameters List of header parameters
	 * @param service Invoked Service
	 */
	@Override
	protected IData addHeaderParams(ProtocolState state, List<Parameter> headerParameters, NSService service)
			throws ServiceException {
		// Stays empty when the request carries no headers, so the caller then gets no header key
		// at all, unlike query and cookie, which always add theirs.
		IData headerParams = IDataFactory.create();
		Values headerValues = state.getRequestHeaderAsValues();

		if (headerValues != null) {
			IData params = IDataFactory.create();
			NSRecord inputSig = service.getSignature().getInput();
			// The casts require the input signature to hold params, and params/header, as records.
			NSRecord param = (NSRecord) inputSig.getFieldByName(PARAM_KEY);
			NSRecord headerParam = (NSRecord) param.getFieldByName(HEADER_KEY);

			for (Parameter parameter : headerParameters) {
				if (parameter.getSchema() != null) {
					// The signature field is looked up by the schema's field name, not by the
					// parameter's name.
					NSField headerField = headerParam.getFieldByName(parameter.getSchema().getFieldName());
					IData serializedHeader = serializeHeaderParameter(headerValues, parameter, headerField);

					if (serializedHeader != null) {
						// Results of all parameters are merged into one IData; a null result adds
						// nothing.
						IDataUtil.copy(serializedHeader, params);
					}
				}

				else {

					// A parameter without a schema goes to serializeContent, which receives the
					// whole header record instead of one field.
					IData serializeContent = serializeContent(headerParam, parameter, headerValues);
					if (serializeContent != null) {
						IDataUtil.copy(serializeContent, params);
					}
				}

			}
			IDataUtil.put(headerParams.getCursor(), HEADER_KEY, params);
		}
		return headerParams;
	}

	/**
	 * This method will add the query parameters to the pipeline.
	 * 
	 * 
	 * @param state Protocol State
	 * @param queryParameters List of query parameters
	 * @param service Invoked Service
	 */
	@Override
	protected IData addQueryParams(ProtocolState state, List<Parameter> queryParameters, NSService service)
			throws ServiceException {
		IData queryParams = IDataFactory.create();
		// Starts empty so that the declared parameters are still serialized when the URL has no
		// query string.
		Values queryValues = new Values();

		try {
			if (state.getHttpRequestUrlQuery() != null) {
				// CGIBinCoder decodes the raw query into key/value pairs; decoding failures
				// surface as a ServiceException.
				queryValues = new CGIBinCoder()
						.decode(new ByteArrayInputStream(EncUtil.getNetBytes(state.getHttpRequestUrlQuery())));
			}
		} catch (InvalidDatatypeException | IOException e) {
			throw new ServiceException(e);
		}

		IData params = IDataFactory.create();
		NSRecord inputSig = service.getSignature().getInput();
		NSRecord param = (NSRecord) inputSig.getFieldByName(PARAM_KEY);
		NSRecord queryParam = (NSRecord) param.getFieldByName(QUERY_KEY);

		for (Parameter parameter : queryParameters) {
			if (parameter.getSchema() != null) {
				NSField queryField = queryParam.getFieldByName(parameter.getSchema().getFieldName());

				IData serializedData = serializeQueryParameter(queryValues, parameter, queryField);
				if (serializedData != null) {
					IDataUtil.copy(serializedData, params);
				}
			} else {
				IData serializeContent = serializeContent(queryParam, parameter, queryValues);

				if (serializeContent != null) {
					IDataUtil.copy(serializeContent, params);
				}
			}
		}
		// Added even when no parameter produced a value, so the result always has a query record.
		IDataUtil.put(queryParams.getCursor(), QUERY_KEY, params);

		return queryParams;
	}

	/**
	 * This method will add the path parameters to the pipeline.
	 * 
	 * @param url Request URL
	 * @param path Contains path template
	 * @param pathParameters List of path parameters
	 * @param service Invoked Service
	 */
	@Override
	protected IData addPathParams(String url, String path, List<Parameter> pathParameters, NSService service)
			throws ServiceException {
		String requestPath = RequestUtil.getRequestPathFromUrl(url);
		requestPath = RequestUtil.removeTrailingSlashFromUrl(requestPath);
		IData pathParams = IDataFactory.create();
		Values pathValues = new Values();
		// One regex built from the template is matched against both the template and the request
		// path. Capture group i of the template then holds the i-th placeholder text, and group i
		// of the URL holds its value: for groups "{id}" and "42", pathValues gets id = 42, with
		// the name taken between the first '{' and the last '}'. If either side fails to match,
		// pathValues stays empty.
		Pattern pattern = Pattern.compile(TemplateTree.getRegularizedTemplate(path));
		Matcher urlMatcher = pattern.matcher(requestPath);
		Matcher pathMatcher = pattern.matcher(path);
		if (pathMatcher.matches() && urlMatcher.matches()) {
			for (int i = 1; i <= urlMatcher.groupCount(); i++) {
				String param = pathMatcher.group(i);
				pathValues.put(param.substring(param.indexOf('{') + 1, param.lastIndexOf('}')), urlMatcher.group(i));
			}
		}

		// With no matched values, the path parameters are not serialized and no path key is added.
		if (!pathValues.isEmpty()) {
			IData params = IDataFactory.create();
			NSRecord inputSig = service.getSignature().getInput();
			NSRecord param = (NSRecord) inputSig.getFieldByName(PARAM_KEY);
			NSRecord pathParam = (NSRecord) param.getFieldByName(PATH_KEY);

			for (Parameter parameter : pathParameters) {

				if (parameter.getSchema() != null) {
					NSField pathField = pathParam.getFieldByName(parameter.getSchema().getFieldName());
					IData serializeData = serializePathParameter(pathValues, parameter, pathField);
					if (serializeData != null) {
						IDataUtil.copy(serializeData, params);
					}
				} else {
					IData serializeContent = serializeContent(pathParam, parameter, pathValues);
					if (serializeContent != null) {
						IDataUtil.copy(serializeContent, params);
					}
				}

			}
			IDataUtil.put(pathParams.getCursor(), PATH_KEY, params);
		}
		return pathParams;
	}

	/**
	 * This method will add the cookie parameters to the pipeline.
	 * 
	 * @param state Protocol state.
	 * 
	 * @param cookieParameters List of Cookie Parameters.
	 * 
	 * @param service The invoked service.
	 * 
	 * @return the pipeline with cookie parameters.
	 */
	@Override
	protected IData addCookieParams(ProtocolState state, List<Parameter> cookieParameters, NSService service)
			throws ServiceException {
		IData cookieParams = IDataFactory.create();
		String cookie = state.getRequestFieldValue("Cookie");
		IData params = IDataFactory.create();
		Values cookieValues = new Values();

		if (cookie != null) {
			// Pairs are split first on ';' and then on '&', and parts without '=' are skipped. A
			// part such as "a=" splits into one element, so it gets the empty string as its value.
			String[] paramArray = cookie.split(";");
			IData cookieArrayParams = IDataFactory.create();
			for (String param : paramArray) {
				String innerParams[] = param.split("&");
				for (String inParam : innerParams) {
					if (inParam.contains("=")) {
						String[] actualParams = inParam.split("=");
						String key = actualParams[0];
						String value = actualParams.length == 1 ? "" : actualParams[1];

						// Repeated keys are gathered in cookieArrayParams. The first value sits in
						// cookieValues as a string; the second moves into a two-element array
						// together with the first, and the string is removed; each further value
						// extends the array by one. For "id=1&id=2&id=3" this ends with id =
						// {"1","2","3"}.
						if (IDataUtil.getStringArray(cookieArrayParams.getCursor(), key) != null) {
							String[] data = IDataUtil.getStringArray(cookieArrayParams.getCursor(), key);
							String[] newArray = Arrays.copyOf(data, data.length + 1);
							newArray[newArray.length - 1] = value;
							IDataUtil.put(cookieArrayParams.getCursor(), key, newArray);
						} else if (IDataUtil.getString(cookieValues.getCursor(), key) != null) {
							String existingValue = IDataUtil.getString(cookieValues.getCursor(), key);
							String data[] = { existingValue, value };
							IDataUtil.put(cookieArrayParams.getCursor(), key, data);
							IDataUtil.remove(cookieValues.getCursor(), key);
						} else {
							IDataUtil.put(cookieValues.getCursor(), key, value);
						}

					}
				}
			}

			// Deserialize arrays values to the list
			IDataCursor cur = cookieArrayParams.getCursor();
			// Arrays go back into cookieValues under the key plus "List", so the repeated key id
			// appears as idList while single keys keep their names.
			while (cur.next()) {
				String key = cur.getKey();
				IDataUtil.put(cookieValues.getCursor(), key + "List", cur.getValue());
			}

		}

		// Parameters are serialized even without a Cookie header, against empty values, and the
		// cookie key is always added.
		NSRecord inputSig = service.getSignature().getInput();
		NSRecord param = (NSRecord) inputSig.getFieldByName(PARAM_KEY);
		NSRecord cookieParam = (NSRecord) param.getFieldByName(COOKIE_KEY);

		for (Parameter parameter : cookieParameters) {
			if (parameter.getSchema() != null) {
				NSField cookieField = cookieParam.getFieldByName(parameter.getSchema().getFieldName());
				IData serializeData = serializeCookieParameter(cookieValues, parameter, cookieField);

				if (serializeData != null) {
					IDataUtil.copy(serializeData, params);
				}
			} else {
				IData serializeContent = serializeContent(cookieParam, parameter, cookieValues);
				if (serializeContent != null) {
					IDataUtil.copy(serializeContent, params);
				}
			}
		}
		IDataUtil.put(cookieParams.getCursor(), COOKIE_KEY, params);
		return cookieParams;
	}

	/**
	 * This method will add request body to the pipeline.
	 * 
	 * @param state Protocol state
	 * 
	 * @param operation The operation related to HTTP request invocation.
	 * 
	 * @param originalPipeline Pipeline containing the request content
	 * 
	 * @param svcName Namespace name of the input Service
	 * 
	 * @return Request body data
	 */
	@Override
	protected IData addRequestBody(ProtocolState state, Operation operation, Values originalPipeline, NSName svcName)
			throws ServiceException {
		IData requestBodyData = IDataFactory.create();
		String mediaType = state.getContentType();

		RequestBody body = operation.getRequestBody();

		// The Content is chosen by the request's Content-Type, and its schema's field name picks
		// the field of the requestBody record.
		Content content = getContentByMedia(body.getContent(), mediaType, "Content-Type");

		NSService service = Namespace.getService(svcName);
		NSRecord inputSig = service.getSignature().getInput();
		NSRecord requestBody = (NSRecord) inputSig.getFieldByName(REQUESTBODY_KEY);
		NSField field = requestBody.getFieldByName(content.getSchema().getFieldName());

		// A mapper must exist for the media type even when the multipart or file-upload branch is
		// taken, because this check comes first.
		ContentMapper cMapper = ContentMapper.getContentMapper(mediaType);
		if (cMapper == null)
			throw new UnsupportedMediatypeException(BundleUtil.getString(bundle, "166.123", mediaType, "Content-Type"));
		IData bodyData = null;

		if (RequestUtil.isMultipartRequest(mediaType))
			bodyData = MultipartContentMapper.mapMultipartBodyToRecord(originalPipeline, content, field);
		else if (FileUploadUtil.isFileUpload(Optional.ofNullable(field))) {
			bodyData = FileUploadUtil.mapContentStreamToField(Optional.ofNullable(field), originalPipeline.getIData());
		} else {
			try {
				bodyData = cMapper.mapContentToField(originalPipeline, content.getSchema(), field);
			} catch (InvalidPayloadException e) {
				throw new InvalidDataFormatException(BundleUtil.getString(bundle, "166.122",
						new Object[] { "Request payload does not match the schema." }));
			}

		}

		// The requestBody key is only added when the mapped body holds at least one entry.
		if (IDataUtil.size(bodyData.getCursor()) > 0) {
			IDataUtil.put(requestBodyData.getCursor(), REQUESTBODY_KEY, bodyData);
		}

		return requestBodyData;
	}

	/**
	 * This method will add parameters to the pipeline.
	 * 
	 * @param state Protocol state
	 * 
	 * @param operation The operation related to HTTP request invocation.
	 * 
	 * @return IData pipeline containing all the extracted parameters
	 *
	 */
	@Override
	public IData addParameters(ProtocolState state, Operation operation) throws ServiceException {

		IData pipeline = IDataFactory.create();
		// params is only added when it holds at least one key, so a request without parameters
		// yields an empty pipeline.
		IData params = buildParameterPipeline(state, operation);

		if (IDataUtil.size(params.getCursor()) > 0) {
			IDataUtil.put(pipeline.getCursor(), PARAM_KEY, params);
		}
		return pipeline;
	}

}
