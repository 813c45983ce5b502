/*
 * Runs every loaded rule against each incoming request, and answers lookups about the enabled
 * mobile application filters. On its first call, getInstance loads the rule manager and starts the
 * unblock task on a daemon thread. Every public method fetches a fresh copy of the rules from the
 * manager, so a reload takes effect on the next call.
 */
package com.talrero.is.enterprisegateway.framework;

import com.talrero.is.enterprisegateway.EnterpriseGatewayUnblockIP;
import com.talrero.is.enterprisegateway.EnterpriseGatewayUtil;
import com.talrero.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.talrero.is.enterprisegateway.filters.MobileAppFilter;
import com.talrero.is.enterprisegateway.filters.MobileAppProperties;
import com.wm.app.b2b.server.HTTPState;
import com.wm.net.HttpHeader;

import java.util.Date;
import java.util.List;

/**
 * The gateway rules in force. Every request the gateway receives goes through each enabled
 * rule in order; a rule whose filter fails with the action DENY stops the request.
 */
public class EnterpriseGatewayRuleSet
{
    private static EnterpriseGatewayRuleSet instance = null;

    private EnterpriseGatewayRuleSet()
    {
    }

    /** The rule set; the first call loads the rules and starts the thread that lifts blocks. */
    public static synchronized EnterpriseGatewayRuleSet getInstance()
    {
        if (instance == null)
        {
            // Makes sure the rules are read before any request is processed.
            EnterpriseGatewayRuleManager.getInstance();
            Thread unblock = new Thread(EnterpriseGatewayUnblockIP.getInstance(), "Enterprise Gateway Unblock IP");
            // As a daemon thread, the unblock task does not keep the JVM running at shutdown.
            unblock.setDaemon(true);
            unblock.start();
            instance = new EnterpriseGatewayRuleSet();
        }
        return instance;
    }

    /**
     * Nothing is cached here; each call asks the manager, which returns a copy.
     */
    private List<EnterpriseGatewayRule> rules()
    {
        return EnterpriseGatewayRuleManager.getInstance().getRules();
    }

    public boolean isRulesConfigured()
    {
        for (EnterpriseGatewayRule rule : rules())
        {
            if (rule.isEnabled())
                return true;
        }
        return false;
    }

    /**
     * Runs the rules on a request; alerts carry the client address, the URL and the time.
     */
    public void process(HTTPState httpState, HttpHeader internalRequestHeader) throws EnterpriseGatewayException
    {
        // Rules run in list order. If processRule throws, the loop ends and the later rules do not
        // run for this request.
        for (EnterpriseGatewayRule rule : rules())
        {
            // A new alert is built for each rule before that rule runs, so it carries the rule's
            // name and the time the rule started.
            EnterpriseGatewayAlert alert = new EnterpriseGatewayAlert(rule.getName(), EnterpriseGatewayUtil.getHostAddr(httpState),
                    httpState.getRequestUrl(), EnterpriseGatewayUtil.formatDate(new Date()));
            rule.processRule(httpState, alert, internalRequestHeader);
        }
    }

    /** Whether a mobile application filter of an enabled rule names the application. */
    public boolean isMobileAppExists(String appName)
    {
        for (MobileAppProperties p : mobileApps())
        {
            // appName is the receiver of equals, so it must not be null.
            if (appName.equals(p.getAppName()))
                return true;
        }
        return false;
    }

    /** Whether a mobile application filter of an enabled rule names the device type. */
    public boolean isDeviceTypeExist(String deviceType)
    {
        for (MobileAppProperties p : mobileApps())
        {
            if (deviceType.equals(p.getDeviceType()))
                return true;
        }
        return false;
    }

    private List<MobileAppProperties> mobileApps()
    {
        List<MobileAppProperties> apps = new java.util.ArrayList<MobileAppProperties>();
        for (EnterpriseGatewayRule rule : rules())
        {
            for (EnterpriseGatewayFilter filter : rule.getFilters())
            {
                // Both the rule and the filter must be enabled, or the filter's properties are not
                // collected.
                if (rule.isEnabled() && filter.isEnabled() && filter instanceof MobileAppFilter)
                    apps.addAll(((MobileAppFilter) filter).getProperties());
            }
        }
        return apps;
    }
}
