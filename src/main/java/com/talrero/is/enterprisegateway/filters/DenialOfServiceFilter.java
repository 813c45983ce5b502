/*
 * Holds the limits of a rule's denial-of-service filter, loaded from the rule's IData after the
 * shared filter fields and written back under the same keys. Every numeric setting falls back to a
 * constant of EnterpriseGatewayConstants when it is missing, and the action falls back to Deny, so
 * a filter loaded from sparse settings still has complete limits.
 */
package com.talrero.is.enterprisegateway.filters;

import com.talrero.is.enterprisegateway.EnterpriseGatewayConstants;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayRule;
import com.talrero.is.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;

/**
 * Limits the requests of a client address, or of all clients, in an interval and in progress.
 */
public class DenialOfServiceFilter extends EnterpriseGatewayFilter implements Cloneable
{
    /**
     * These defaults match the fallbacks in setIData, so a filter that was never loaded reports
     * the same limits as one loaded from empty settings.
     */
    private String limitBy = EnterpriseGatewayConstants.IP;
    private int maxRequestsInInterval = EnterpriseGatewayConstants.DEFAULT_NUM_REQUESTS;
    private int maxRequestInterval = EnterpriseGatewayConstants.DEFAULT_INTERVAL;
    private int maxRequestInProgress = EnterpriseGatewayConstants.DEFAULT_IN_PROGRESS_REQUESTS;
    private String action = "Deny";
    private int blockInterval = EnterpriseGatewayConstants.DEFAULT_INTERVAL;
    private String trustedIPRange;

    public DenialOfServiceFilter(String filterName, EnterpriseGatewayRule parentRule)
    {
        super(filterName, parentRule);
    }

    public void setIData(IData idata) throws ValidationException
    {
        super.setIData(idata);
        IDataMap map = new IDataMap(idata);
        // A missing switch reads as false, which leaves the filter off.
        setEnabled(map.getAsBoolean(EnterpriseGatewayConstants.IS_DOS_ENABLED, Boolean.FALSE));
        limitBy = map.getAsString(EnterpriseGatewayConstants.LIMIT_BY, EnterpriseGatewayConstants.IP);
        maxRequestsInInterval = map.getAsInteger(EnterpriseGatewayConstants.MAX_REQUESTS, EnterpriseGatewayConstants.DEFAULT_NUM_REQUESTS);
        // The counting interval is stored under the REQUESTS_PER_SECONDS key, so both setIData and
        // getIData must keep using that key for it.
        maxRequestInterval = map.getAsInteger(EnterpriseGatewayConstants.REQUESTS_PER_SECONDS, EnterpriseGatewayConstants.DEFAULT_INTERVAL);
        maxRequestInProgress = map.getAsInteger(EnterpriseGatewayConstants.IN_PROGRESS_REQUESTS, EnterpriseGatewayConstants.DEFAULT_IN_PROGRESS_REQUESTS);
        // Whatever text is stored is kept; nothing here checks it against Deny or Block.
        action = map.getAsString(EnterpriseGatewayConstants.WHEN_LIMIT_EXCEEDS, "Deny");
        blockInterval = map.getAsInteger(EnterpriseGatewayConstants.BLOCK_INTERVAL, EnterpriseGatewayConstants.DEFAULT_INTERVAL);
        // Kept as raw text and not split here.
        trustedIPRange = map.getAsString(EnterpriseGatewayConstants.TRUSTED_IP_RANGE);
    }

    public IData getIData()
    {
        // Writes every field, including the defaults that setIData filled in, so a save after a
        // load records complete limits.
        IDataMap map = new IDataMap(super.getIData());
        map.put(EnterpriseGatewayConstants.IS_DOS_ENABLED, Boolean.valueOf(isEnabled()));
        map.put(EnterpriseGatewayConstants.LIMIT_BY, limitBy);
        map.put(EnterpriseGatewayConstants.MAX_REQUESTS, Integer.valueOf(maxRequestsInInterval));
        map.put(EnterpriseGatewayConstants.REQUESTS_PER_SECONDS, Integer.valueOf(maxRequestInterval));
        map.put(EnterpriseGatewayConstants.IN_PROGRESS_REQUESTS, Integer.valueOf(maxRequestInProgress));
        map.put(EnterpriseGatewayConstants.WHEN_LIMIT_EXCEEDS, action);
        map.put(EnterpriseGatewayConstants.BLOCK_INTERVAL, Integer.valueOf(blockInterval));
        map.put(EnterpriseGatewayConstants.TRUSTED_IP_RANGE, trustedIPRange);
        return map.getIData();
    }

    /**
     * Shallow copy; the fields are int and String, so the copy is independent.
     */
    public DenialOfServiceFilter clone() throws CloneNotSupportedException
    {
        return (DenialOfServiceFilter) super.clone();
    }

    /** IP (each client address counted alone) or GLOBALIP (all clients together). */
    public String getLimitBy()
    {
        return limitBy;
    }

    public int getMaxRequestsInInterval()
    {
        return maxRequestsInInterval;
    }

    /** The interval the requests are counted in, in seconds. */
    public int getMaxRequestInterval()
    {
        return maxRequestInterval;
    }

    public int getMaxRequestInProgress()
    {
        return maxRequestInProgress;
    }

    /** Deny (the address is put on the denied list) or Block (for the block interval). */
    public String getAction()
    {
        return action;
    }

    /** Minutes an address stays blocked. */
    public int getBlockInterval()
    {
        return blockInterval;
    }

    /** Addresses never limited: one per line or comma, '*' matching any text. */
    public String getTrustedIPRange()
    {
        return trustedIPRange;
    }
}
