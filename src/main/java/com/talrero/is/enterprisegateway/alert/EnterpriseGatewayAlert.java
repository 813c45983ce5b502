/*
 * Holds one gateway alert. The rule and the request details are fixed at construction, and the
 * failed filter's name and message are set afterwards. toString gives the e-mail body, getIData
 * gives the flow-service input, and clone lets a queued alert be detached from the instance a
 * caller keeps changing.
 */
package com.talrero.is.enterprisegateway.alert;

import com.talrero.is.util.IDataMap;
import com.wm.data.IData;

/**
 * What a gateway alert tells: the rule, the client address, the URL and time of the request,
 * and the filter that failed with its message.
 */
public class EnterpriseGatewayAlert implements Cloneable
{
    /**
     * Set once in the constructor; the request fields are kept as given, with no check for null.
     */
    private final String ruleName;
    private final String reqIP;
    private final String reqURL;
    private final String reqTime;
    /**
     * Mutable so the failed filter can be filled in after construction; null until a setter runs.
     */
    private String failedFilterName;
    private String failedFilterMessage;

    public EnterpriseGatewayAlert(String ruleName, String reqIP, String reqURL, String reqTime)
    {
        this.ruleName = ruleName;
        this.reqIP = reqIP;
        this.reqURL = reqURL;
        this.reqTime = reqTime;
    }

    public String getRuleName()
    {
        return ruleName;
    }

    public String getReqIP()
    {
        return reqIP;
    }

    public String getReqURL()
    {
        return reqURL;
    }

    public String getReqTime()
    {
        return reqTime;
    }

    public String getFailedFilterName()
    {
        return failedFilterName;
    }

    public void setFailedFilterName(String failedFilterName)
    {
        this.failedFilterName = failedFilterName;
    }

    public String getFailedFilterMessage()
    {
        return failedFilterMessage;
    }

    public void setFailedFilterMessage(String failedFilterMessage)
    {
        this.failedFilterMessage = failedFilterMessage;
    }

    /**
     * Shallow copy; every field is a String, so the copy shares nothing that can change.
     */
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    /** The alert as the input of an alert service. */
    public IData getIData()
    {
        return IDataMap.of("ruleName", ruleName, "requestIP", reqIP, "requestURL", reqURL, "requestTime", reqTime,
                "filterName", failedFilterName, "failureMessage", failedFilterMessage).getIData();
    }

    /**
     * A null filter name or message prints as empty text, while the other fields print as null
     * when they are null.
     */
    public String toString()
    {
        return "Rule: " + ruleName + "\nFilter: " + (failedFilterName == null ? "" : failedFilterName)
                + "\nMessage: " + (failedFilterMessage == null ? "" : failedFilterMessage)
                + "\nClient: " + reqIP + "\nURL: " + reqURL + "\nTime: " + reqTime + "\n";
    }
}
