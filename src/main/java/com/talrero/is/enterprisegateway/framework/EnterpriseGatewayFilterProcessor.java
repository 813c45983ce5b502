package com.talrero.is.enterprisegateway.framework;

import com.talrero.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.talrero.is.multipart.MultipartParsedContent;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.net.HttpHeader;

import java.util.List;
import java.util.ResourceBundle;

public interface EnterpriseGatewayFilterProcessor {
	/**
	 * Interface fields are implicitly static and final, so this bundle is loaded once and shared
	 * by all processors for their messages.
	 */
	ResourceBundle bundle = BundleUtil.getBundle("com.talrero.is.enterprisegateway.resources.EnterpriseGatewayMsgBundle");

	/**
	 * Implementation should validate and accept the incoming request based on the
	 * filter. Filter may need to process the content( request data), if required (
	 * i.e filter.isContentProcessRequired() )
	 *
	 * @param httpState    - HTTP state of the request received.
	 * @param filter       - Filter implementation to be applied to this request.
	 * @param alert        - Alert to which the filter adds its message.
	 * @param httpHeader   - HTTP header of the request.
	 * @param partContents - Parsed multipart content of the request.
	 * @throws EnterpriseGatewayException - on any filter validation failure
	 */
	void processFilter(HTTPState httpState, EnterpriseGatewayFilter filter, EnterpriseGatewayAlert alert, HttpHeader httpHeader,
					   List<MultipartParsedContent.PartContent> partContents) throws EnterpriseGatewayException;
}
