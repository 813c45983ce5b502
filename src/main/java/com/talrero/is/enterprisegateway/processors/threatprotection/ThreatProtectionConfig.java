/*
 * Holds the content-type patterns and numeric limits of one threat protection filter, keyed by the
 * limit enum L. setFrom fills the limits from a record by each limit's name, and putInto writes
 * them back under the same names. A round trip therefore keeps only the limits that were set.
 */
package com.talrero.is.enterprisegateway.processors.threatprotection;

import com.talrero.is.enterprisegateway.EnterpriseGatewayConstants.ThreatLimit;
import com.talrero.is.util.IDataMap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The content types a threat protection filter applies to and the limits it sets; a limit left
 * empty or negative is not checked.
 */
public class ThreatProtectionConfig<L extends Enum<L> & ThreatLimit>
{
    private String applicableContentTypes;

    /**
     * Keeps the limits in the order of the array given to setFrom, which is also the order in
     * which their protectors are built and run.
     */
    private final Map<L, Integer> limits = new LinkedHashMap<L, Integer>();

    public ThreatProtectionConfig(String applicableContentTypes)
    {
        this.applicableContentTypes = applicableContentTypes;
    }

    public String getApplicableContentTypes()
    {
        return applicableContentTypes;
    }

    public Map<L, Integer> getLimits()
    {
        // Returns the live map, not a copy.
        return limits;
    }

    /** Reads each limit from the key of its name. */
    public void setFrom(IDataMap map, L[] all)
    {
        // Earlier limits are cleared, so a key missing from the new record turns that check off.
        limits.clear();
        for (L limit : all)
        {
            Integer value = map.getAsInteger(limit.getLimitName());
            // Missing keys and negative values are dropped, so -1 turns a check off. A limit of 0
            // lets only a value of 0 through.
            if (value != null && value >= 0)
                limits.put(limit, value);
        }
    }

    public void putInto(IDataMap map)
    {
        for (Map.Entry<L, Integer> e : limits.entrySet())
            map.put(e.getKey().getLimitName(), e.getValue());
    }
}
