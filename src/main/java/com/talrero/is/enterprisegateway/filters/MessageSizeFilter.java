/*
 * Holds a rule's body-size limit in megabytes, loaded from the rule's IData after the shared
 * filter fields and written back under the same keys. Whether the body is processed follows the
 * payload-clone setting, which is also stored back.
 */
package com.talrero.is.enterprisegateway.filters;

import com.talrero.is.enterprisegateway.EnterpriseGatewayConstants;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayRule;
import com.talrero.is.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;

/**
 * Refuses request bodies larger than a number of megabytes.
 */
public class MessageSizeFilter extends EnterpriseGatewayFilter implements Cloneable
{
    private int maxMessageSize = EnterpriseGatewayConstants.DEFAULT_MAX_MESSAGE_SIZE;

    public MessageSizeFilter(String filterName, EnterpriseGatewayRule parentRule)
    {
        super(filterName, parentRule);
    }

    public void setIData(IData idata) throws ValidationException
    {
        super.setIData(idata);
        IDataMap map = new IDataMap(idata);
        // A missing switch reads as false, which leaves the filter off.
        setEnabled(map.getAsBoolean(EnterpriseGatewayConstants.IS_MESSAGE_SIZE_ENABLED, Boolean.FALSE));
        maxMessageSize = map.getAsInteger(EnterpriseGatewayConstants.MAX_MESSAGE_SIZE, EnterpriseGatewayConstants.DEFAULT_MAX_MESSAGE_SIZE);
        // Off unless the settings turn it on, unlike the antivirus filter, which always needs the
        // body.
        setContentProcessRequired(map.getAsBoolean(EnterpriseGatewayConstants.IS_PAYLOAD_CLONE, Boolean.FALSE));
    }

    public IData getIData()
    {
        IDataMap map = new IDataMap(super.getIData());
        map.put(EnterpriseGatewayConstants.IS_MESSAGE_SIZE_ENABLED, Boolean.valueOf(isEnabled()));
        map.put(EnterpriseGatewayConstants.MAX_MESSAGE_SIZE, Integer.valueOf(maxMessageSize));
        map.put(EnterpriseGatewayConstants.IS_PAYLOAD_CLONE, Boolean.valueOf(isContentProcessRequired()));
        return map.getIData();
    }

    public MessageSizeFilter clone() throws CloneNotSupportedException
    {
        return (MessageSizeFilter) super.clone();
    }

    /** The largest request body allowed, in megabytes. */
    public int getMaxMessageSize()
    {
        return maxMessageSize;
    }

    public long getMessageSizeInBytes()
    {
        // The long factors keep the product from overflowing int: 10 MB gives 10,485,760 bytes,
        // and 2048 MB gives 2,147,483,648, which is one more than an int can hold.
        return maxMessageSize * 1024L * 1024L;
    }
}
