package com.talrero.is.enterprisegateway.filters;

import com.talrero.is.enterprisegateway.EnterpriseGatewayConstants;
import com.talrero.is.enterprisegateway.EnterpriseGatewayConstants.XMLThreatLimit;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayRule;

/**
 * Refuses XML bodies that break the configured size and nesting limits.
 */
public class XMLThreatProtectionFilter extends ThreatProtectionFilter<XMLThreatLimit>
{
    public XMLThreatProtectionFilter(String filterName, EnterpriseGatewayRule parentRule)
    {
        super(filterName, parentRule, EnterpriseGatewayConstants.IS_XML_THREAT_PROTECTION_ENABLED,
                EnterpriseGatewayConstants.APPLICABLE_CONTENT_TYPES_FOR_XML, "*/xml", XMLThreatLimit.values());
    }
}
