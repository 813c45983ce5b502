/*
 * Holds a rule's list of refused mobile application versions. The list is read from the rule's
 * IData as an array of records, one per application, and written back the same way after the
 * shared filter fields. Each load builds a new list, and clone gives the copy a list of its own so
 * the two can be edited separately.
 */
package com.talrero.is.enterprisegateway.filters;

import com.talrero.is.enterprisegateway.EnterpriseGatewayConstants;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayRule;
import com.talrero.is.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;

import java.util.ArrayList;
import java.util.List;

/**
 * Refuses requests from versions of mobile applications, by application, device type and
 * version condition.
 */
public class MobileAppFilter extends EnterpriseGatewayFilter implements Cloneable
{
    private List<MobileAppProperties> properties = new ArrayList<MobileAppProperties>();

    public MobileAppFilter(String filterName, EnterpriseGatewayRule parentRule)
    {
        super(filterName, parentRule);
    }

    /**
     * Returns the live list, not a copy; changes to it show up in the next getIData.
     */
    public List<MobileAppProperties> getProperties()
    {
        return properties;
    }

    public void setIData(IData idata) throws ValidationException
    {
        super.setIData(idata);
        IDataMap map = new IDataMap(idata);
        // A missing switch reads as false, which leaves the filter off.
        setEnabled(map.getAsBoolean(EnterpriseGatewayConstants.IS_MOBILE_APP_PROTECTION_ENABLED, Boolean.FALSE));
        // The list is replaced rather than appended to, so earlier entries never survive a reload.
        properties = new ArrayList<MobileAppProperties>();
        IData[] apps = map.getAsIDataArray(EnterpriseGatewayConstants.MOBILE_APPLICATIONS);
        // A missing array leaves the list empty.
        if (apps != null)
        {
            for (IData app : apps)
            {
                IDataMap a = new IDataMap(app);
                properties.add(new MobileAppProperties(a.getAsString(EnterpriseGatewayConstants.MOBILE_APP_NAME),
                        a.getAsString(EnterpriseGatewayConstants.MOBILE_DEVICE_TYPE),
                        a.getAsString(EnterpriseGatewayConstants.CONDITION),
                        a.getAsString(EnterpriseGatewayConstants.MOBILE_APP_VERSION)));
            }
        }
    }

    public IData getIData()
    {
        IDataMap map = new IDataMap(super.getIData());
        map.put(EnterpriseGatewayConstants.IS_MOBILE_APP_PROTECTION_ENABLED, Boolean.valueOf(isEnabled()));
        // Built in list order; an empty list writes an empty array.
        IData[] apps = new IData[properties.size()];
        for (int i = 0; i < apps.length; i++)
        {
            MobileAppProperties p = properties.get(i);
            apps[i] = IDataMap.of(EnterpriseGatewayConstants.MOBILE_APP_NAME, p.getAppName(),
                    EnterpriseGatewayConstants.MOBILE_DEVICE_TYPE, p.getDeviceType(),
                    EnterpriseGatewayConstants.CONDITION, p.getCondition(),
                    EnterpriseGatewayConstants.MOBILE_APP_VERSION, p.getVersion()).getIData();
        }
        map.put(EnterpriseGatewayConstants.MOBILE_APPLICATIONS, apps);
        return map.getIData();
    }

    public MobileAppFilter clone() throws CloneNotSupportedException
    {
        MobileAppFilter clone = (MobileAppFilter) super.clone();
        // The entries are shared, but MobileAppProperties has only final String fields, so they
        // cannot change.
        clone.properties = new ArrayList<MobileAppProperties>(properties);
        return clone;
    }
}
