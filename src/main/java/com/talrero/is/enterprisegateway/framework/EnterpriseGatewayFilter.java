/*
 * Base class for one gateway filter definition that belongs to an EnterpriseGatewayRule. It holds
 * the filter name, an enabled flag and whether the filter must read request content. Subclasses
 * are built by EnterpriseGatewayFilterFactory, and their state is loaded from and saved to IData
 * through setIData and getIData, which subclasses can extend with extra fields.
 */
package com.talrero.is.enterprisegateway.framework;

import com.talrero.is.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;

/**
 * Filter usecase object class.
 *
 */
public abstract class EnterpriseGatewayFilter {

    private String name;
    private EnterpriseGatewayRule parentRule;
    /**
     * Starts as false, so a new filter counts as default (see isDefault) until setEnabled(true) is
     * called.
     */
    private boolean isEnabled;

    public EnterpriseGatewayRule getParentRule() {
        return parentRule;
    }

    /** Says if this filter needs to access the incoming message/ request data */
    private boolean contentProcessRequired;

    public EnterpriseGatewayFilter(String filterName, EnterpriseGatewayRule parentRule) {
        this.name = filterName;
        this.parentRule = parentRule;
    }

    public EnterpriseGatewayFilter(String filterName, EnterpriseGatewayRule parentRule,
                                   boolean contentProcessRequired) {
        this(filterName, parentRule);
        this.contentProcessRequired = contentProcessRequired;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // Filter definitions can have other fields if required. Pls implement accordingly.
    public void setIData(IData idata) throws ValidationException {
        IDataMap iDataMap = new IDataMap(idata);
        name = iDataMap.getAsString("filterName", name);
    }

    public IData getIData() {
        IDataMap iDataMap = new IDataMap();
        iDataMap.put("filterName", name);
        return iDataMap.getIData();
    }

    public boolean isDefault() {
        // A filter is treated as default exactly when it is disabled; there is no separate default
        // flag.
        return !isEnabled;
    }

    public boolean isContentProcessRequired() {
        return contentProcessRequired;
    }

    public void setContentProcessRequired(boolean contentProcessRequired) {
        this.contentProcessRequired = contentProcessRequired;
    }
}
