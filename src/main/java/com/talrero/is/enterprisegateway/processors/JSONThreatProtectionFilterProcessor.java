/*
 * Scans JSON request content for threats using the limits in the filter's threat protection
 * configuration. processFilter examines each multipart part whose content type is listed as
 * applicable. Without a multipart payload, it examines the whole body when the request's
 * Content-Type is listed. Each stream goes to an internal processor built for the call, and a
 * detected threat or a read failure is reported through EnterpriseGatewayUtil.processError with
 * the exception's message.
 */
package com.talrero.is.enterprisegateway.processors;

import com.talrero.is.enterprisegateway.EnterpriseGatewayUtil;
import com.talrero.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.talrero.is.enterprisegateway.filters.JSONThreatProtectionFilter;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayException;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayFilterProcessor;
import com.talrero.is.enterprisegateway.processors.threatprotection.ContentTypeMatcher;
import com.talrero.is.enterprisegateway.processors.threatprotection.exception.ThreatDetectedRuntimeException;
import com.talrero.is.enterprisegateway.processors.threatprotection.json.JSONThreatProtectionFilterProcessorInternal;
import com.talrero.is.multipart.MultipartParsedContent;
import com.wm.app.b2b.server.HTTPState;
import com.wm.net.HttpHeader;
import com.wm.util.JournalLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * JSONThreatProtectionFilterProcessor looks for the Content-Type and content of the message.
 * 
 *
 */
public class JSONThreatProtectionFilterProcessor implements EnterpriseGatewayFilterProcessor {

	/**
	 * Created eagerly and holding no fields, so one instance serves every request while
	 * per-request parsing state lives in the internal processor built on each call.
	 */
	private static JSONThreatProtectionFilterProcessor instance = new JSONThreatProtectionFilterProcessor();
	
	private JSONThreatProtectionFilterProcessor(){
		//made private to disable from instantiating from other classes
	}
	
	/**
	 * Returns the singleton instance of JSONThreatProtectionFilterProcessor
	 */
	public static JSONThreatProtectionFilterProcessor getInstance() {
		return instance;
	}
	
	/**
	 * API to validate the content of the message against threat protection configuration
	 */
	@Override
	public void processFilter(HTTPState httpState,
			EnterpriseGatewayFilter filter,
			EnterpriseGatewayAlert alertConfig,
			HttpHeader internalRequestHeader,
			List<MultipartParsedContent.PartContent> multiPartsPayload)
			throws EnterpriseGatewayException {
		
		JSONThreatProtectionFilter protectionFilter = (JSONThreatProtectionFilter)filter;
		JSONThreatProtectionFilterProcessorInternal processor = new JSONThreatProtectionFilterProcessorInternal(protectionFilter.getThreatProtectionConfig());
		
		try {
			// When a multipart payload is given, only its parts are examined and the request's own
			// Content-Type is not consulted.
			if (multiPartsPayload != null) {
				processMultipartPayload(protectionFilter, processor, multiPartsPayload);
			} else {
				String contentType = httpState.getRequestHeader().getFieldValue(
						"Content-Type");
				if (JournalLogger.isLogEnabled(149, 5))
					JournalLogger.logDebugPlus(4, 149,
							new Object[] { filter.getName() });
				if (ContentTypeMatcher.matches(contentType, protectionFilter
						.getThreatProtectionConfig().getApplicableContentTypes())) {
					// Reads a cloned copy of the body; -1L is the value MessageSizeFilterProcessor
					// uses when it sets no size limit on the clone.
					processor.process(httpState.getInStream().getClonedStream(
							-1L));
				}
			}
		} catch (ThreatDetectedRuntimeException | IOException e) {
			EnterpriseGatewayUtil.processError(protectionFilter,
					e.getMessage(), alertConfig);
		}
	}
	private void processMultipartPayload(
			JSONThreatProtectionFilter protectionFilter,
			JSONThreatProtectionFilterProcessorInternal processor,
			List<MultipartParsedContent.PartContent> multiPartsPayload)
			throws IOException {
		if (multiPartsPayload != null) {
			// Each part is matched against the applicable types on its own, parts with no content
			// stream are skipped, and the first threat found ends the loop through its exception.
			for (MultipartParsedContent.PartContent partContent : multiPartsPayload) {
				if (JournalLogger.isLogEnabled(149, 5))
					JournalLogger.logDebugPlus(
							4,
							149,
							new Object[] { protectionFilter.getName()
									+ " Multipart payload [" + partContent + "]"});
				String contentType = partContent.getContentType();

				if (ContentTypeMatcher.matches(contentType, protectionFilter
						.getThreatProtectionConfig().getApplicableContentTypes())) {
					InputStream contentStream = partContent.getPartContent();
					if (contentStream != null)
						processor.process(contentStream);
				}
			}
		}
	}
}
