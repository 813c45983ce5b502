/*
 * Reads the IntegrationServer component of the key: a session count and five yes/no feature flags,
 * each flag resolved by the shared feature lookup on the same settings map.
 */
package com.wm.app.b2b.server.lic;

/**
 * The licence key's IntegrationServer component: the sessions and the features licensed.
 */
public final class ISComponentInfo extends FeatureComponentInfo {

    public static final String COMPONENT = "IntegrationServer";
    public static final String SESSIONS = "Sessions";
    public static final String MICROSERVICES = "Microservices";
    public static final String ENTERPRISE_GATEWAY = "EnterpriseGateway";
    public static final String PUBSUB = "PubSub";
    public static final String REMOTE_INVOKE = "RemoteInvoke";
    public static final String GUARANTEED_DELIVERY = "GuaranteedDelivery";

    public ISComponentInfo() {
        super(COMPONENT);
    }

    /**
     * The number of concurrent sessions licensed ("Unlimited" for no limit); 0 without a key.
     */
    public int getSessions() {
        String s = LicUtil.getData(compInfo, SESSIONS);
        if (s == null) {
            return 0;
        }
        // Unlimited, in any case and with spaces trimmed, maps to Integer.MAX_VALUE so callers can
        // compare counts without a special case.
        if (LicUtil.UNLIMITED.equalsIgnoreCase(s.trim())) {
            return Integer.MAX_VALUE;
        }
        // " 25 " gives 25. A value that is no integer, such as "ten", or one beyond the int range
        // gives 0, the same as having no key.
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean isMicroservicesLicensed() {
        return feature(MICROSERVICES);
    }

    public boolean isEnterpriseGatewayLicensed() {
        return feature(ENTERPRISE_GATEWAY);
    }

    public boolean isPubSubLicensed() {
        return feature(PUBSUB);
    }

    public boolean isRemoteInvokeLicensed() {
        return feature(REMOTE_INVOKE);
    }

    public boolean isGuaranteedDeliveryLicensed() {
        return feature(GUARANTEED_DELIVERY);
    }
}
