/*
 * Holds one alert delivery setting of a rule or of the server, read from and written back to an
 * IData under the same keys. setIData replaces every field, so an option reflects only the last
 * settings given. getIData returns the values after they are normalised, so a round trip keeps
 * them.
 */
package com.talrero.is.enterprisegateway.alert;

import com.talrero.is.enterprisegateway.EnterpriseGatewayConstants;
import com.talrero.is.util.IDataMap;
import com.wm.data.IData;

/**
 * How alerts of a rule are sent: by e-mail (alertType Email, to emailTo) or to a flow service
 * run as a user (alertType flowService); alertOnEvery sends one alert for that many failures.
 */
public class EnterpriseGatewayAlertOption implements Cloneable
{
    /**
     * Defaults to the None type until setIData runs; the factory drops options of that type.
     */
    private String alertType = EnterpriseGatewayConstants.NONE_ALERT_TYPE;
    private int alertOnEvery = 1;
    private String emailTo;
    private String flowServiceName;
    private String runAsUser;

    public void setIData(IData data)
    {
        IDataMap map = new IDataMap(data);
        alertType = map.getAsString(EnterpriseGatewayConstants.ALERT_TYPE, EnterpriseGatewayConstants.NONE_ALERT_TYPE);
        Integer every = map.getAsInteger(EnterpriseGatewayConstants.ALERT_ON_EVERY, 1);
        // Missing, zero or negative values become 1, so the modulo in the alert processor never
        // divides by zero; for example, -3 reads as 1 and an alert is sent on every failure.
        alertOnEvery = every == null || every < 1 ? 1 : every;
        emailTo = map.getAsString(EnterpriseGatewayConstants.ALERT_EMAIL_TO);
        flowServiceName = map.getAsString(EnterpriseGatewayConstants.FLOW_SERVICE_NAME);
        runAsUser = map.getAsString(EnterpriseGatewayConstants.USER_NAME);
    }

    public IData getIData()
    {
        return IDataMap.of(EnterpriseGatewayConstants.ALERT_TYPE, alertType,
                EnterpriseGatewayConstants.ALERT_ON_EVERY, Integer.valueOf(alertOnEvery),
                EnterpriseGatewayConstants.ALERT_EMAIL_TO, emailTo,
                EnterpriseGatewayConstants.FLOW_SERVICE_NAME, flowServiceName,
                EnterpriseGatewayConstants.USER_NAME, runAsUser).getIData();
    }

    public String getAlertType()
    {
        return alertType;
    }

    public int getAlertOnEvery()
    {
        return alertOnEvery;
    }

    public String getEmailTo()
    {
        return emailTo;
    }

    public String getFlowServiceName()
    {
        return flowServiceName;
    }

    public String getRunAsUser()
    {
        return runAsUser;
    }

    /**
     * Shallow copy; the fields are int and String, so the copy is independent.
     */
    public EnterpriseGatewayAlertOption clone() throws CloneNotSupportedException
    {
        return (EnterpriseGatewayAlertOption) super.clone();
    }
}
