/*
 * Base for key components whose settings are yes/no feature flags. setComponentInfo fills compInfo
 * from the parsed key, or leaves it null when there is no key file. The subclasses' checks all go
 * through feature, which reads one setting from compInfo. The expiry methods always throw.
 */
package com.wm.app.b2b.server.lic;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Date;

/**
 * A licence key component that lists licensed features ("Yes"/"true") and has no expiry of its
 * own.
 */
abstract class FeatureComponentInfo implements ComponentInfo {

    private final String component;
    IData compInfo;

    FeatureComponentInfo(String component) {
        this.component = component;
    }

    /**
     * Trims and ignores case: " Yes " and "TRUE" count, while "1", "no" and null do not.
     */
    static boolean isYes(String v) {
        return v != null && ("yes".equalsIgnoreCase(v.trim()) || "true".equalsIgnoreCase(v.trim()));
    }

    public boolean isComponentPresent() {
        return compInfo != null;
    }

    public void clearComponentInfo() {
        compInfo = null;
    }

    public String getComponentName() {
        return component;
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
        // Cleared first so that a key which was removed, or no longer holds this component, leaves
        // it absent instead of keeping the old settings.
        clearComponentInfo();
        if (LicUtil.getLicenseKeyFile() == null) {
            return;
        }
        compInfo = LicUtil.getComponentInfo(component);
    }

    public IData getComponentInfo() {
        IData out = IDataFactory.create();
        if (compInfo != null) {
            // Nests the settings under the component's display name, which is the component name
            // itself, so KeyInfo can merge several components into one result.
            IDataUtil.put(out.getCursor(), LicMessage.getMessage(component), compInfo);
        }
        return out;
    }

    boolean feature(String name) {
        return isYes(LicUtil.getData(compInfo, name));
    }
}
