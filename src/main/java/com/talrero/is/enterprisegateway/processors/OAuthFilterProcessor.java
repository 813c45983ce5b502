/*
 * Lets a request through when it carries a bearer token in the Authorization header or an
 * access_token in the URL query, marking it with the internal $$$WebmallowOAuthAccess header set
 * to true. Only the token's presence is checked here, not its value. Otherwise the failure is
 * reported, and for rules whose action is ALERT the internal header is set to false.
 */
package com.talrero.is.enterprisegateway.processors;

import com.talrero.is.enterprisegateway.EnterpriseGatewayUtil;
import com.talrero.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayException;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayFilterProcessor;
import com.talrero.is.multipart.MultipartParsedContent;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.net.HttpHeader;
import com.wm.util.i18n.MessageFormatter;

import java.util.List;

/**
 * OAuthFilterProcessor class for checking the required authentication token details in the request 
 *
 */
public class OAuthFilterProcessor implements EnterpriseGatewayFilterProcessor {

	private static OAuthFilterProcessor instance = new OAuthFilterProcessor();
	
	private OAuthFilterProcessor(){
		//made private to disable from instantiating from other classes
	}
	/**
	 * Returns the singleton instance of OAuthFilterProcessor
	 */
	public static OAuthFilterProcessor getInstance() {
		return instance;
	}
	
	/**
	 * API to validate the oAuth details in the incoming request
	 */
	@Override
	public void processFilter(HTTPState httpState,
			EnterpriseGatewayFilter filter, EnterpriseGatewayAlert alertConfig,
			HttpHeader internalRequestHeader,
			List<MultipartParsedContent.PartContent> multiPartsPayload) throws EnterpriseGatewayException {
		
		HttpHeader requestHeader = httpState.getReqHdr();
		String authorization = requestHeader.getFieldValue("Authorization");
		boolean isFilterFailed = true;
			if (authorization != null) {
				// Split on single spaces, so "Bearer abc" gives two parts and passes, while
				// "Bearer  abc" with two spaces, or a bare "Bearer", does not.
				String[] tokenArray = authorization.split(" ");
				if (tokenArray != null &&  tokenArray.length == 2) {	
					if("Bearer".equalsIgnoreCase(tokenArray[0])) {
						internalRequestHeader.addField("$$$WebmallowOAuthAccess", "true");
						isFilterFailed = false;
					}
				}
			} 
			
			//no bearer token in the header, look for an access token in the query
			if(isFilterFailed) {
				String urlQuery = httpState.getHttpRequestUrlQuery();
				// Case-insensitive substring test over the whole query, so "Access_Token=abc"
				// matches, as would any parameter whose name or value contains that text.
				if(urlQuery != null && urlQuery.toLowerCase().contains("access_token")) {
					internalRequestHeader.addField("$$$WebmallowOAuthAccess", "true");
					isFilterFailed = false;
				}
			}
			
			if(isFilterFailed) {
				String failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.16"));				
		    	EnterpriseGatewayUtil.processError(filter, failureMessage, alertConfig);
		    	if("ALERT".equals(filter.getParentRule().getAction())) {//If alert is configured; then set the OAuth access header as false
		    		internalRequestHeader.addField("$$$WebmallowOAuthAccess", "false");
		    	}
			}
	}

}
