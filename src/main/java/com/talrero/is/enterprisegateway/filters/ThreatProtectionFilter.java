/*
 * Shares the loading and saving of the JSON and XML threat-protection filters. Subclasses pass
 * their own keys, default content types and limit constants. This class reads the switch, builds a
 * ThreatProtectionConfig from the content types, and has the config read or write the limits.
 * setIData replaces the config wholesale, so nothing carries over from the previous one.
 */
package com.talrero.is.enterprisegateway.filters;

import com.talrero.is.enterprisegateway.EnterpriseGatewayConstants.ThreatLimit;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayRule;
import com.talrero.is.enterprisegateway.processors.threatprotection.ThreatProtectionConfig;
import com.talrero.is.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;

/**
 * Refuses bodies of some content types that break the configured limits of one kind (JSON or
 * XML); the keys of its switch and of its content types are the kind's own.
 */
public abstract class ThreatProtectionFilter<L extends Enum<L> & ThreatLimit> extends EnterpriseGatewayFilter
{
    private final String enabledKey;
    private final String contentTypesKey;
    private final String defaultContentTypes;
    private final L[] limits;
    private ThreatProtectionConfig<L> config;

    protected ThreatProtectionFilter(String filterName, EnterpriseGatewayRule parentRule, String enabledKey,
            String contentTypesKey, String defaultContentTypes, L[] limits)
    {
        super(filterName, parentRule, true);
        this.enabledKey = enabledKey;
        this.contentTypesKey = contentTypesKey;
        this.defaultContentTypes = defaultContentTypes;
        this.limits = limits;
        // Built straight away from the default content types, so the getter never returns null,
        // even before any settings are loaded.
        this.config = new ThreatProtectionConfig<L>(defaultContentTypes);
    }

    public ThreatProtectionConfig<L> getThreatProtectionConfig()
    {
        return config;
    }

    public void setIData(IData idata) throws ValidationException
    {
        super.setIData(idata);
        IDataMap map = new IDataMap(idata);
        setEnabled(map.getAsBoolean(enabledKey, Boolean.FALSE));
        // A fresh config on each load; the content types fall back to the subclass default when
        // the key is missing.
        config = new ThreatProtectionConfig<L>(map.getAsString(contentTypesKey, defaultContentTypes));
        // Only the limit constants that the subclass passed are read.
        config.setFrom(map, limits);
    }

    public IData getIData()
    {
        IDataMap map = new IDataMap(super.getIData());
        map.put(enabledKey, Boolean.valueOf(isEnabled()));
        map.put(contentTypesKey, config.getApplicableContentTypes());
        config.putInto(map);
        return map.getIData();
    }
}
