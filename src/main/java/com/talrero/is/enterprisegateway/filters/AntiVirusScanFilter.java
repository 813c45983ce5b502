/*
 * Carries the ICAP settings of a rule's antivirus filter, read from and written back to the rule's
 * IData under the same keys after the common filter settings. The filter always asks for the
 * request content to be processed, since a scan needs the body.
 */
package com.talrero.is.enterprisegateway.filters;

import com.talrero.is.enterprisegateway.EnterpriseGatewayConstants;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayRule;
import com.talrero.is.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;

/**
 * Has each request body scanned by an ICAP virus scanner.
 */
public class AntiVirusScanFilter extends EnterpriseGatewayFilter implements Cloneable
{
    private String icapEngineName;
    private String icapHost;
    /**
     * 1344 is the usual ICAP port and is also the default when the settings name none.
     */
    private int icapPort = 1344;
    private String icapService;

    public AntiVirusScanFilter(String filterName, EnterpriseGatewayRule parentRule)
    {
        super(filterName, parentRule);
    }

    public void setIData(IData idata) throws ValidationException
    {
        super.setIData(idata);
        IDataMap map = new IDataMap(idata);
        // A missing switch reads as false, which leaves the filter off.
        setEnabled(map.getAsBoolean(EnterpriseGatewayConstants.IS_ANTIVIRUS_SCAN_FILTER_ENABLED, Boolean.FALSE));
        icapEngineName = map.getAsString(EnterpriseGatewayConstants.ICAP_ENGINE_NAME);
        icapHost = map.getAsString(EnterpriseGatewayConstants.ICAP_HOST);
        icapPort = map.getAsInteger(EnterpriseGatewayConstants.ICAP_PORT, 1344);
        icapService = map.getAsString(EnterpriseGatewayConstants.ICAP_SERVICE);
        // Set on every load whatever the settings say, and not written back by getIData.
        setContentProcessRequired(true);
    }

    public IData getIData()
    {
        IDataMap map = new IDataMap(super.getIData());
        map.put(EnterpriseGatewayConstants.IS_ANTIVIRUS_SCAN_FILTER_ENABLED, Boolean.valueOf(isEnabled()));
        map.put(EnterpriseGatewayConstants.ICAP_ENGINE_NAME, icapEngineName);
        map.put(EnterpriseGatewayConstants.ICAP_HOST, icapHost);
        map.put(EnterpriseGatewayConstants.ICAP_PORT, Integer.valueOf(icapPort));
        map.put(EnterpriseGatewayConstants.ICAP_SERVICE, icapService);
        return map.getIData();
    }

    /**
     * Shallow copy; the fields are int and String, so nothing mutable is shared.
     */
    public AntiVirusScanFilter clone() throws CloneNotSupportedException
    {
        return (AntiVirusScanFilter) super.clone();
    }

    public String getIcapEngineName()
    {
        return icapEngineName;
    }

    public String getIcapHost()
    {
        return icapHost;
    }

    public int getIcapPort()
    {
        return icapPort;
    }

    public String getIcapService()
    {
        return icapService;
    }
}
