/*
 * Immutable record of one refused-version entry, built when a mobile-app filter loads its settings
 * and read back when the filter saves them.
 */
package com.talrero.is.enterprisegateway.filters;

/**
 * One refused version range of a mobile application on a device type: requests whose version
 * meets the condition (=, >, <, >=, <=, !=) against the version are refused.
 */
public class MobileAppProperties
{
    /**
     * All fields are final and set once, so entries can be shared between a filter and its clone.
     */
    private final String appName;
    private final String deviceType;
    private final String condition;
    private final String version;

    public MobileAppProperties(String appName, String deviceType, String condition, String version)
    {
        this.appName = appName;
        this.deviceType = deviceType;
        this.condition = condition;
        this.version = version;
    }

    public String getAppName()
    {
        return appName;
    }

    public String getDeviceType()
    {
        return deviceType;
    }

    public String getCondition()
    {
        return condition;
    }

    public String getVersion()
    {
        return version;
    }
}
