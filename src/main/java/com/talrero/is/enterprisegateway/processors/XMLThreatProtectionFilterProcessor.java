/*
 * Applies XML threat-protection limits to the request body, or to each multipart part, when its
 * content type is in the filter's applicable content types. Each call builds a new internal
 * processor from the filter's configuration, and every checked part in that request goes through
 * that one processor. A detected threat arrives as ThreatDetectedRuntimeException and, like a read
 * failure, is reported through processError using the exception's message.
 */
package com.talrero.is.enterprisegateway.processors;

import com.talrero.is.enterprisegateway.EnterpriseGatewayUtil;
import com.talrero.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.talrero.is.enterprisegateway.filters.XMLThreatProtectionFilter;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayException;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayFilterProcessor;
import com.talrero.is.enterprisegateway.processors.threatprotection.ContentTypeMatcher;
import com.talrero.is.enterprisegateway.processors.threatprotection.exception.ThreatDetectedRuntimeException;
import com.talrero.is.enterprisegateway.processors.threatprotection.xml.XMLThreatProtectionFilterProcessorInternal;
import com.talrero.is.multipart.MultipartParsedContent;
import com.wm.app.b2b.server.HTTPState;
import com.wm.net.HttpHeader;
import com.wm.util.JournalLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Processor to ensure malicious XML content does not consume resources of
 * webMethods IS or back end application
 */
public class XMLThreatProtectionFilterProcessor implements EnterpriseGatewayFilterProcessor {

    /**
     * Created eagerly; the private constructor keeps this the only instance, and it holds no
     * per-request state.
     */
    private static XMLThreatProtectionFilterProcessor instance = new XMLThreatProtectionFilterProcessor();

    private XMLThreatProtectionFilterProcessor() {
        // Singleton
    }

    public static XMLThreatProtectionFilterProcessor getInstance() {
        return instance;
    }

    @Override
    public void processFilter(HTTPState httpState,
            EnterpriseGatewayFilter filter,
            EnterpriseGatewayAlert alertConfig,
            HttpHeader internalRequestHeader,
            List<MultipartParsedContent.PartContent> multiPartsPayload)
                    throws EnterpriseGatewayException {
        // The filter must be an XMLThreatProtectionFilter, or this cast throws ClassCastException.
        XMLThreatProtectionFilter protectionFilter = (XMLThreatProtectionFilter) filter;
        // Built afresh on each call from the filter's threat-protection configuration.
        XMLThreatProtectionFilterProcessorInternal processor = new XMLThreatProtectionFilterProcessorInternal(protectionFilter.getThreatProtectionConfig());
        // Used only on the single-body path; multipart parts use their own content types.
        String contentType = httpState.getRequestHeader().getFieldValue("Content-Type");

        try {
            if (multiPartsPayload != null) {
                processMultipartPayload(protectionFilter, processor, multiPartsPayload);
            } else {
                if (JournalLogger.isLogEnabled(149, 5)) {
                    JournalLogger.logDebugPlus(4, 149,
                            new Object[] { filter.getName() });
                }

                // A body whose Content-Type is not among the applicable types is not inspected at
                // all.
                if (ContentTypeMatcher.matches(contentType,
                        protectionFilter.getThreatProtectionConfig().getApplicableContentTypes())) {
                    processor.process(httpState.getInStream().getClonedStream(-1L));
                }
            }
        } catch (ThreatDetectedRuntimeException | IOException e) {
            // Processing stops at the first threat or read error, so later parts are not examined;
            // other runtime exceptions propagate unreported.
            EnterpriseGatewayUtil.processError(protectionFilter, e.getMessage(), alertConfig);
        }
    }

    /**
     * Checks only parts whose own content type matches, skips parts without a stream, and lets
     * IOException and threat exceptions escape to the caller.
     */
    private void processMultipartPayload(XMLThreatProtectionFilter protectionFilter,
            XMLThreatProtectionFilterProcessorInternal processor,
            List<MultipartParsedContent.PartContent> multiPartsPayload) throws IOException {
        if (multiPartsPayload != null) {
            for (MultipartParsedContent.PartContent partContent : multiPartsPayload) {
                if (JournalLogger.isLogEnabled(149, 5)) {
                    JournalLogger.logDebugPlus(4, 149, new Object[] {
                            protectionFilter.getName() + " Multipart payload [" + partContent + "]" });
                }
                String contentType = partContent.getContentType();
                if (ContentTypeMatcher.matches(contentType,
                        protectionFilter.getThreatProtectionConfig().getApplicableContentTypes())) {
                    InputStream contentStream = partContent.getPartContent();
                    if (contentStream != null) {
                        processor.process(contentStream);
                    }
                }
            }
        }
    }
}
