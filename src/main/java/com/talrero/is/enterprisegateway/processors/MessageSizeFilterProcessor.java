/*
 * Rejects requests whose body is larger than the filter's configured maximum. A declared
 * Content-Length is compared directly. Without one, a chunked body is cloned, bounded by the limit
 * unless the rule only raises alerts, and the total chunk length of the clone is compared
 * afterwards. Requests with neither header, or with a non-numeric Content-Length, pass without a
 * size check.
 */
package com.talrero.is.enterprisegateway.processors;

import com.talrero.is.enterprisegateway.EnterpriseGatewayUtil;
import com.talrero.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.talrero.is.enterprisegateway.filters.MessageSizeFilter;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayException;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayFilterProcessor;
import com.talrero.is.multipart.MultipartParsedContent;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.net.HttpHeader;
import com.wm.util.JournalLogger;
import com.wm.util.i18n.MessageFormatter;

import java.io.IOException;
import java.util.List;

/**
 * MessageSizeFilterProcessor class for validating the message payload against the defined maxMessageSize configuration in the MessageSizeFilter
 *
 */
public class MessageSizeFilterProcessor implements EnterpriseGatewayFilterProcessor{
	
	/**
	 * Singleton instance to access the MessageSizeFilterProcessor
	 */
	private static MessageSizeFilterProcessor instance = new MessageSizeFilterProcessor();
	
	private MessageSizeFilterProcessor(){
		//made private to disable from instantiating from other classes
	}
	/**
	 * Returns the singleton instance of MessageSizeFilterProcessor
	 */
	public static MessageSizeFilterProcessor getInstance() {
		return instance;
	}
	/**
	 * API to validate the message payload against 'MaxMessageSize' filter property
	 */
	@Override
	public void processFilter(HTTPState httpState,
			EnterpriseGatewayFilter filter, EnterpriseGatewayAlert alertConfig,
			HttpHeader internalRequestHeader,
			List<MultipartParsedContent.PartContent> multiPartsPayload) throws EnterpriseGatewayException {
		
		if (JournalLogger.isLogEnabled(149, 5))
	        JournalLogger.logDebugPlus(4, 149, new Object[] {
	            filter.getName()});
		MessageSizeFilter msgFilter = (MessageSizeFilter)filter;
		
		HttpHeader requestHeader = httpState.getReqHdr();
		String contentLengthStr = requestHeader.getFieldValue("Content-Length");
		String chunked = requestHeader.getFieldValue("Transfer-Encoding");
		// Exact, case-sensitive comparison, so a header such as "gzip, chunked" is not treated as
		// chunked here.
		boolean isRequestChunked = "chunked".equals(chunked);

			// A Content-Length header takes priority, so the chunked branch is never reached when
			// both headers are present.
			if (contentLengthStr != null) {
				try {
					long contentLength = Long.parseLong(contentLengthStr);
					// Strictly greater: with a limit of 1024 bytes, a Content-Length of 1024
					// passes and 1025 fails.
					if (contentLength > msgFilter.getMessageSizeInBytes()) {
			        	String failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.1"), new Object[] {msgFilter.getMaxMessageSize()});				
			        	EnterpriseGatewayUtil.processError(filter, failureMessage, alertConfig);			
					}
				} catch (NumberFormatException e) {
					// Ignore
				}
			} else if (isRequestChunked && msgFilter.isContentProcessRequired()) {
				try {
					// For ALERT rules the clone stays unbounded, so an over-size body is caught by
					// validateChunkLength rather than failing during cloning.
					long maxSize = -1;
					//limit the cloned stream only when the rule does not just raise an alert
					if (! "ALERT".equals(filter.getParentRule().getAction())) {
						maxSize = msgFilter.getMessageSizeInBytes();
					}
					
					// The body is cloned only once per request; if an earlier filter already
					// cloned it, that clone's chunk length is what gets checked.
					if(!httpState.getInStream().isStreamIsCloned()) {
						httpState.getInStream().getClonedStream(maxSize);
					}
					validateChunkLength(httpState, alertConfig,msgFilter);
					
				} catch (IOException e) {
					String message = e.getMessage();
					// Only an IOException whose message is exactly "Size exceed." counts as an
					// over-size body; any other read error is dropped and the filter returns
					// without failing.
					if(message != null && message.equals("Size exceed.")) {
			        	String failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.1"), new Object[] {msgFilter.getMaxMessageSize()});				
			        	EnterpriseGatewayUtil.processError(msgFilter, failureMessage, alertConfig);
					}
				}
				
			}	
			
	}
	/**
	 * If chunked data length is available then validates against MaxMessageSize property of filter
	 */
	private void validateChunkLength(HTTPState httpState, EnterpriseGatewayAlert alertConfig, MessageSizeFilter msgFilter) throws EnterpriseGatewayException {
			//Once the message stream in cloned, check whether totalLength of the chunked data is greater than the configured threshold size
			Long totalChunkLength = httpState.getInStream().getClonedChunkLength();
			// A null length means none was recorded for the clone and the check is skipped; the
			// comparison is strict, as for Content-Length.
			if (totalChunkLength != null) {
				if (msgFilter.getMessageSizeInBytes() < totalChunkLength) {
					String failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.1"), new Object[] {msgFilter.getMaxMessageSize()});				
			        	EnterpriseGatewayUtil.processError(msgFilter, failureMessage, alertConfig);		
				}
			}
	}	
}
