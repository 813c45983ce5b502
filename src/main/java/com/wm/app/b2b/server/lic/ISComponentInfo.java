package com.wm.app.b2b.server.lic;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Date;

/**
 * The licence key's IntegrationServer component: the sessions and the features licensed.
 */
public final class ISComponentInfo implements ComponentInfo {

    public static final String COMPONENT = "IntegrationServer";
    public static final String SESSIONS = "Sessions";
    public static final String MICROSERVICES = "Microservices";
    public static final String ENTERPRISE_GATEWAY = "EnterpriseGateway";
    public static final String PUBSUB = "PubSub";
    public static final String REMOTE_INVOKE = "RemoteInvoke";
    public static final String GUARANTEED_DELIVERY = "GuaranteedDelivery";

    private IData isCompInfo;

    public ISComponentInfo() {
        clearComponentInfo();
    }

    static boolean isYes(String v) {
        return v != null && ("yes".equalsIgnoreCase(v.trim()) || "true".equalsIgnoreCase(v.trim()));
    }

    public boolean isComponentPresent() {
        return isCompInfo != null;
    }

    public void clearComponentInfo() {
        isCompInfo = null;
    }

    public String getComponentName() {
        return COMPONENT;
    }

    public boolean isExpiryUnlimited() throws OperationNotSupportedException {
        throw new OperationNotSupportedException();
    }

    public boolean isExpired() throws OperationNotSupportedException {
        throw new OperationNotSupportedException();
    }

    public Date getExpiryDate() throws OperationNotSupportedException {
        throw new OperationNotSupportedException();
    }

    public void setComponentInfo() {
        clearComponentInfo();
        if (LicUtil.getLicenseKeyFile() == null) {
            return;
        }
        isCompInfo = LicUtil.getComponentInfo(COMPONENT);
    }

    public IData getComponentInfo() {
        IData out = IDataFactory.create();
        if (isCompInfo != null) {
            IDataUtil.put(out.getCursor(), LicMessage.getMessage(COMPONENT), isCompInfo);
        }
        return out;
    }

    /**
     * The number of concurrent sessions licensed ("Unlimited" for no limit); 0 without a key.
     */
    public int getSessions() {
        String s = LicUtil.getData(isCompInfo, SESSIONS);
        if (s == null) {
            return 0;
        }
        if (LicUtil.UNLIMITED.equalsIgnoreCase(s.trim())) {
            return Integer.MAX_VALUE;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private boolean feature(String name) {
        return isYes(LicUtil.getData(isCompInfo, name));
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
