package com.wm.app.b2b.server.lic;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Date;

/**
 * The licence key's API Gateway component: the policy management features licensed.
 */
public final class ApiGatewayComponentInfo implements ComponentInfo {

    public static final String COMPONENT = "APIGateway";
    public static final String POLICY_MANAGEMENT_GATEWAY = "PolicyManagementGateway";
    public static final String POLICY_MANAGEMENT_THREAT_PROTECTION = "PolicyManagementThreatProtection";

    private IData gwCompInfo;

    public boolean isComponentPresent() {
        return gwCompInfo != null;
    }

    public void clearComponentInfo() {
        gwCompInfo = null;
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
        gwCompInfo = LicUtil.getComponentInfo(COMPONENT);
    }

    public IData getComponentInfo() {
        IData out = IDataFactory.create();
        if (gwCompInfo != null) {
            IDataUtil.put(out.getCursor(), LicMessage.getMessage(COMPONENT), gwCompInfo);
        }
        return out;
    }

    public boolean isPolicyManagementGatewayLicensed() {
        return ISComponentInfo.isYes(LicUtil.getData(gwCompInfo, POLICY_MANAGEMENT_GATEWAY));
    }

    public boolean isPolicyManagementThreatProtectionLicensed() {
        return ISComponentInfo.isYes(LicUtil.getData(gwCompInfo, POLICY_MANAGEMENT_THREAT_PROTECTION));
    }
}
