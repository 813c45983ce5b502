/*
 * Sets up the generic threat-protection filter for JSON. It supplies its own switch and
 * content-types keys, application/json as the default content type, and every JSONThreatLimit as
 * the limits that are read and written.
 */
package com.talrero.is.enterprisegateway.filters;

import com.talrero.is.enterprisegateway.EnterpriseGatewayConstants;
import com.talrero.is.enterprisegateway.EnterpriseGatewayConstants.JSONThreatLimit;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayRule;

/**
 * Refuses JSON bodies that break the configured size and nesting limits.
 */
public class JSONThreatProtectionFilter extends ThreatProtectionFilter<JSONThreatLimit>
{
    public JSONThreatProtectionFilter(String filterName, EnterpriseGatewayRule parentRule)
    {
        super(filterName, parentRule, EnterpriseGatewayConstants.IS_JSON_THREAT_PROTECTION_ENABLED,
                EnterpriseGatewayConstants.APPLICABLE_CONTENT_TYPES_FOR_JSON, "application/json", JSONThreatLimit.values());
    }
}
