/*
 * Turns alert settings into the list of delivery options that the alert processor walks; the list
 * holds at most one option.
 */
package com.talrero.is.enterprisegateway.alert;

import com.talrero.is.enterprisegateway.EnterpriseGatewayConstants;
import com.wm.data.IData;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the alert options of a rule's or the server's alert settings.
 */
public class EnterpriseGatewayAlertOptionFactory
{
    /** Null when there are no settings; no option for the alert type None. */
    public static List<EnterpriseGatewayAlertOption> createAlertOption(IData data)
    {
        // The alert processor treats null and an empty list alike and falls back to the server's
        // options.
        if (data == null)
            return null;
        List<EnterpriseGatewayAlertOption> options = new ArrayList<EnterpriseGatewayAlertOption>();
        EnterpriseGatewayAlertOption option = new EnterpriseGatewayAlertOption();
        option.setIData(data);
        if (!EnterpriseGatewayConstants.NONE_ALERT_TYPE.equalsIgnoreCase(option.getAlertType()))
            options.add(option);
        return options;
    }
}
