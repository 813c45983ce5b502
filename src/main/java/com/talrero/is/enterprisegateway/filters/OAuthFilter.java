/*
 * Holds only the on-off switch of a rule's OAuth filter; loading reads it after the shared filter
 * fields, and saving writes it back under the same key.
 */
package com.talrero.is.enterprisegateway.filters;

import com.talrero.is.enterprisegateway.EnterpriseGatewayConstants;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayRule;
import com.talrero.is.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;

/**
 * Lets a request through only when it carries an OAuth access token.
 */
public class OAuthFilter extends EnterpriseGatewayFilter implements Cloneable
{

    public OAuthFilter(String filterName, EnterpriseGatewayRule parentRule)
    {
        super(filterName, parentRule);
    }

    public void setIData(IData idata) throws ValidationException
    {
        super.setIData(idata);
        IDataMap map = new IDataMap(idata);
        // A missing switch reads as false, so the filter stays off unless the settings turn it on.
        setEnabled(map.getAsBoolean(EnterpriseGatewayConstants.IS_OAUTH_ENABLED, Boolean.FALSE));

    }

    public IData getIData()
    {
        IDataMap map = new IDataMap(super.getIData());
        map.put(EnterpriseGatewayConstants.IS_OAUTH_ENABLED, Boolean.valueOf(isEnabled()));

        return map.getIData();
    }

    /**
     * Shallow copy; the class adds no fields of its own.
     */
    public OAuthFilter clone() throws CloneNotSupportedException
    {
        return (OAuthFilter) super.clone();
    }
}
