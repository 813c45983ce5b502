/*
 * Calls a configured service with the rule name, request URL and client address taken from the
 * alert. The request passes only when the service returns isSuccessful as "true", in any letter
 * case. Otherwise the failure text goes to processError. That text is the service's
 * failureMessage, or the service name when failureMessage is absent, or the message of any
 * exception the call throws.
 */
package com.talrero.is.enterprisegateway.processors;

import com.talrero.is.enterprisegateway.EnterpriseGatewayUtil;
import com.talrero.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.talrero.is.enterprisegateway.filters.CustomFilter;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayException;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayFilterProcessor;
import com.talrero.is.multipart.MultipartParsedContent;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.Service;
import com.wm.lang.ns.NSName;
import com.wm.net.HttpHeader;

import java.util.List;

/**
 * Hands the request to the filter's service (ruleName, requestURL, requestIP); the request
 * passes when the service answers isSuccessful "true", else the service's failureMessage is
 * the failure.
 */
public class CustomFilterProcessor implements EnterpriseGatewayFilterProcessor
{
    private static final CustomFilterProcessor instance = new CustomFilterProcessor();

    public static CustomFilterProcessor getInstance()
    {
        return instance;
    }

    public void processFilter(HTTPState httpState, EnterpriseGatewayFilter filter, EnterpriseGatewayAlert alertConfig,
            HttpHeader internalRequestHeader, List<MultipartParsedContent.PartContent> partContents) throws EnterpriseGatewayException
    {
        CustomFilter customFilter = (CustomFilter) filter;
        String failure;
        try
        {
            IDataMap out = new IDataMap(Service.doInvoke(NSName.create(customFilter.getCustomServiceName()),
                    IDataMap.of("ruleName", alertConfig.getRuleName(), "requestURL", alertConfig.getReqURL(),
                            "requestIP", alertConfig.getReqIP()).getIData()));
            // The return skips processError. Any other value, including a missing key, counts as a
            // failure.
            if ("true".equalsIgnoreCase(out.getAsString("isSuccessful")))
                return;
            failure = out.getAsString("failureMessage", customFilter.getCustomServiceName());
        }
        catch (Exception e)
        {
            // Any exception from building the name or from the call is reported the same way as a
            // refusal; its message may be null.
            failure = e.getMessage();
        }
        EnterpriseGatewayUtil.processError(filter, failure, alertConfig);
    }
}
