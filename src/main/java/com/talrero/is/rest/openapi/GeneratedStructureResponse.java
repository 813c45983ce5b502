package com.talrero.is.rest.openapi;

import com.talrero.is.rest.RequestUtil;
import com.talrero.is.rest.openapi.exception.UnsupportedMediatypeException;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.HTTPServerUtil;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.openapi.models.Content;
import com.wm.lang.ns.openapi.models.Response;
import com.wm.lang.ns.openapi.models.Schema;
import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;
import com.wm.util.Values;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 *
 * This class is used for building response with the services pipeline according
 * to the respective swagger document for GENERATED STRUCTURE implementation
 * type.
 * 
 */

public class GeneratedStructureResponse extends APIResponse {

	/**
	 * This method will build the response data.
	 * 
	 * @param state Protocol state.
	 * @param pipeline Values after service execution.
	 * @param response Response related to the request invocation.
	 * @param serviceOutput Service Output.
	 * 
	 * @return IData
	 * @throws ServiceException
	 * 
	 *
	 */
	@Override
	protected IData buildResponse(ProtocolState state, Values pipeline, Response response, NSField serviceOutput)
			throws ServiceException {
		String mediaType = RequestUtil.getAcceptType(state);
		String actualMediaType = mediaType;
		// Only for non-2xx codes may the media type fall back from the Accept value to one the
		// error response declares.
		if (!Integer.toString(state.getResponseCode()).startsWith("2")) {
			actualMediaType = ContentMapper.getActualMediaType(response, mediaType);
		}
		MediaContent mediaContent = getContentByMedia(response, actualMediaType);
		Schema schema = mediaContent.getContent().getSchema();

		Optional<NSRecord> responseRecord = getRecordForResponseCode((NSRecord) serviceOutput,
				String.valueOf(state.getResponseCode()));

		// The service output is looked up under the name of the matched response record, e.g.
		// "404" or "default".
		Optional<Values> dataForResponseCode = responseRecord
				.map(respRecord -> pipeline.getValues(respRecord.getName()));
		ContentMapper cMapper = ContentMapper.getContentMapper(mediaContent.getMatchedMediaType());
		if (cMapper == null)
			throw new UnsupportedMediatypeException(
					BundleUtil.getString(BundleUtil.getBundle("com.wm.resources.RESTMsgBundle"), "166.123",
							mediaType, "Accept"));
		IData responseData = responseRecord
				.map(respRecord -> cMapper.mapFieldToContent(schema, respRecord, dataForResponseCode))
				.orElse(IDataFactory.create());
		// For a file upload record the mapped data is sent as the raw response, bypassing the
		// normal content encoding.
		if (FileUploadUtil.isFileUpload(responseRecord.map(NSField.class::cast))) {
			handleBinaryResponse(responseData, mediaContent.getMatchedMediaType());
		}
		Optional<NSRecord> headerRecord = responseRecord.map(respRecord -> respRecord.getFieldByName("headers"))
				.map(NSRecord.class::cast);
		Optional<Values> headerPipeline = dataForResponseCode
				.map(dataForRespCode -> dataForRespCode.getValues("headers"));
		headerRecord.ifPresent(ThrowingConsumer.uncheck(hRecord -> addResponseHeaders(state, hRecord,
				headerPipeline.orElse(new Values()), response)));
		String headerContentType = state.getResponseHeader().getFieldValue("Content-Type");
		// A Content-Type already set by the service or headers is kept. Otherwise the matched
		// media type gets the server's network charset as its IANA name.
		if (headerContentType == null) {
			StringBuilder ct = new StringBuilder(mediaContent.getMatchedMediaType());
			ct.append("; charset=");
			ct.append(EncodingNames.getIANAName(EncUtil.getNetEncoding()));
			state.getResponseHeader().addField("Content-Type", ct.toString());
		}
		return responseData;
	}

	/**
	 * Changes ProtocolState such that return value of the service is returned back
	 * in the actual response
	 * 
	 * @param responseData
	 * @param mediaType
	 */
	private void handleBinaryResponse(IData responseData, String mediaType) {
		IData binaryResponseData = IDataFactory.create();
		// A "$rootValue" is sent as a string with no content type; otherwise "$rootArray" is sent
		// as bytes with the matched media type.
		if (IDataUtil.get(responseData.getCursor(), "$rootValue") != null) {
			IDataUtil.put(binaryResponseData.getCursor(), "responseString",
					IDataUtil.get(responseData.getCursor(), "$rootValue"));
		} else {
			IDataUtil.put(binaryResponseData.getCursor(), "responseBytes",
					IDataUtil.get(responseData.getCursor(), "$rootArray"));
			IDataUtil.put(binaryResponseData.getCursor(), "contentType", mediaType);
		}
		HTTPServerUtil.setResponse2(binaryResponseData, false);
	}

	/**
	 * Maps response code to NSRecord. Compares response codes with actual status
	 * code if it matches return corresponding status code
	 * 
	 * @param serviceOutput
	 * @param responseCode
	 * @return the matching record, the "default" record, or empty
	 */
	private Optional<NSRecord> getRecordForResponseCode(NSRecord serviceOutput, String responseCode) {
		// An exact code name wins. Without one, names like "4XX" become regexes, e.g. "4(.*)(.*)"
		// matches "404". The last matching field wins, and "default" is used only when nothing
		// matches.
		NSRecord responseCodeRecord = (NSRecord) serviceOutput.getFieldByName(responseCode);
		if (responseCodeRecord == null) {
			for (NSField field : serviceOutput.getFields()) {
				String fieldCode = field.getName();
				// else use regex pattern to find the match
				fieldCode = fieldCode.replaceAll("[xX]", "(.*)");
				if (responseCode.matches(fieldCode)) {
					responseCodeRecord = (NSRecord) field;
				}
			}

		}

		if (responseCodeRecord == null) {
			// default match
			responseCodeRecord = (NSRecord) serviceOutput.getFieldByName("default");
		}

		return Optional.ofNullable(responseCodeRecord);
	}

	/**
	 * Helper method to obtain content for the media type from the response
	 * content. If there is no exact match, wildcards in the accepted media types
	 * and in the response media types are matched as patterns.
	 * 
	 * @param response
	 * @param mediaType
	 * @return MediaContent
	 * @throws ServiceException
	 */
	private MediaContent getContentByMedia(Response response, String mediaType) throws ServiceException {
		Map<String, Content> contentMap = response.getContent();
		Content content = null;
		MediaContent mediaContent = null;
		if (contentMap != null) {
			// An exact key match uses the whole Accept value, so this succeeds only for a single
			// type without parameters.
			content = contentMap.get(mediaType);
			if (content != null) {
				mediaContent = new MediaContent(content, mediaType);
			}
			if (content == null) {
				Set<String> medias = contentMap.keySet();
				boolean shouldBreak = false;
				for (String media : medias) {
					String contentTypePattern = media.replace("*", "(.*)");
					// Each Accept entry has its parameters after ";" removed. Response types are
					// checked in map order, and the first pair that matches either way wins.
					for (String singleAccept : mediaType.split(",")) {
						singleAccept = singleAccept.split(";")[0].trim();
						String acceptPattern = toWildcardPattern(singleAccept);
						if (Pattern.matches(acceptPattern, media)) {
							content = contentMap.get(media);
							mediaContent = new MediaContent(content, media);
							shouldBreak = true;
							break;
						} else if (Pattern.matches(contentTypePattern, singleAccept)) {
							content = contentMap.get(media);
							mediaContent = new MediaContent(content, singleAccept);
							shouldBreak = true;
							break;
						}
					}
					if (shouldBreak) {
						break;
					}
				}
			}
		}
		// No match at all is reported as unsupported media type 166.123 for the Accept header.
		if (content == null) {
			throw new UnsupportedMediatypeException(
					BundleUtil.getString(BundleUtil.getBundle("com.wm.resources.RESTMsgBundle"), "166.123",
							mediaType, "Accept"));
		}
		return mediaContent;
	}

	/**
	 * Builds a regular expression in which every '*' of the given media type
	 * matches any sequence and all other characters match literally.
	 * 
	 * @param value media type possibly containing wildcards
	 * @return regular expression for the media type
	 */
	private static String toWildcardPattern(String value) {
		String[] parts = value.split("\\*", -1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(".*");
			}
			if (!parts[i].isEmpty()) {
				sb.append(Pattern.quote(parts[i]));
			}
		}
		return sb.toString();
	}

}
