/*
 * Carries the settings of a rule's custom filter: the service to call and the user to run it as.
 * It loads them from the rule's IData after the shared filter fields and writes them back under
 * the same keys. Unlike the antivirus filter, it does not touch the content-processing flag.
 */
package com.talrero.is.enterprisegateway.filters;

import com.talrero.is.enterprisegateway.EnterpriseGatewayConstants;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayRule;
import com.talrero.is.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;

/**
 * Lets a service of the user's own judge each request.
 */
public class CustomFilter extends EnterpriseGatewayFilter implements Cloneable
{
    private String customServiceName;
    private String runAsUser;

    public CustomFilter(String filterName, EnterpriseGatewayRule parentRule)
    {
        super(filterName, parentRule);
    }

    public void setIData(IData idata) throws ValidationException
    {
        super.setIData(idata);
        IDataMap map = new IDataMap(idata);
        // A missing switch reads as false, which leaves the filter off.
        setEnabled(map.getAsBoolean(EnterpriseGatewayConstants.IS_CUSTOM_FILTER_ENABLED, Boolean.FALSE));
        customServiceName = map.getAsString(EnterpriseGatewayConstants.CUSTOM_SERVICE_NAME);
        runAsUser = map.getAsString(EnterpriseGatewayConstants.RUN_AS_USER);
    }

    public IData getIData()
    {
        IDataMap map = new IDataMap(super.getIData());
        map.put(EnterpriseGatewayConstants.IS_CUSTOM_FILTER_ENABLED, Boolean.valueOf(isEnabled()));
        map.put(EnterpriseGatewayConstants.CUSTOM_SERVICE_NAME, customServiceName);
        map.put(EnterpriseGatewayConstants.RUN_AS_USER, runAsUser);
        return map.getIData();
    }

    /**
     * Shallow copy; both fields are Strings.
     */
    public CustomFilter clone() throws CloneNotSupportedException
    {
        return (CustomFilter) super.clone();
    }

    /** The service that judges the request; it follows pub.security.enterpriseGateway:customFilterSpec. */
    public String getCustomServiceName()
    {
        return customServiceName;
    }

    /**
     * The user the custom service runs as, kept as a name.
     */
    public String getRunAsUser()
    {
        return runAsUser;
    }
}
