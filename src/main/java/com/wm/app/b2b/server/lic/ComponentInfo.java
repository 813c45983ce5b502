/*
 * Defines what every licence key component does: it is read from the key with setComponentInfo,
 * can be emptied, and reports its presence and display settings. It may refuse expiry questions by
 * throwing OperationNotSupportedException.
 */
package com.wm.app.b2b.server.lic;

import com.wm.data.IData;

import java.util.Date;

/**
 * One component of the licence key (ProductInfo, LicenseInfo, SalesInfo, ...).
 */
public interface ComponentInfo {

    boolean isComponentPresent();

    void clearComponentInfo();

    String getComponentName();

    boolean isExpiryUnlimited() throws OperationNotSupportedException;

    boolean isExpired() throws OperationNotSupportedException;

    Date getExpiryDate() throws OperationNotSupportedException;

    /**
     * Read the component from the licence key.
     */
    void setComponentInfo();

    /**
     * The component's settings, for display.
     */
    IData getComponentInfo();
}
