/*
 * Reports whether the key's APIGateway component licenses each policy management feature, by
 * reading that component's setting through the shared feature lookup. Each answer is false when
 * the key or the component is absent.
 */
package com.wm.app.b2b.server.lic;

/**
 * The licence key's API Gateway component: the policy management features licensed.
 */
public final class ApiGatewayComponentInfo extends FeatureComponentInfo {

    public static final String COMPONENT = "APIGateway";
    public static final String POLICY_MANAGEMENT_GATEWAY = "PolicyManagementGateway";
    public static final String POLICY_MANAGEMENT_THREAT_PROTECTION = "PolicyManagementThreatProtection";

    public ApiGatewayComponentInfo() {
        super(COMPONENT);
    }

    public boolean isPolicyManagementGatewayLicensed() {
        return feature(POLICY_MANAGEMENT_GATEWAY);
    }

    public boolean isPolicyManagementThreatProtectionLicensed() {
        return feature(POLICY_MANAGEMENT_THREAT_PROTECTION);
    }
}
