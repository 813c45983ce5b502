/*
 * Base class for a single limit check. A subclass looks at the parser's current event in inspect
 * and calls check with the value it measured; check throws with the limit name, the limit and that
 * value.
 */
package com.talrero.is.enterprisegateway.processors.threatprotection;

import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayFilterProcessor;
import com.talrero.is.enterprisegateway.processors.threatprotection.exception.ThreatDetectedRuntimeException;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.util.i18n.MessageFormatter;

/**
 * Checks one limit on a streaming parser. inspect is called at every event the parser reaches
 * and throws ThreatDetectedRuntimeException when the payload breaks the limit.
 */
public abstract class ThreatProtector<T>
{
    /**
     * Unboxed from the Integer given; setFrom keeps this value at zero or above.
     */
    protected final int limit;

    private final String limitName;

    protected ThreatProtector(String limitName, Integer limit)
    {
        this.limitName = limitName;
        this.limit = limit;
    }

    public abstract void inspect(T parser) throws Exception;

    /** Throws when value is above the limit. */
    protected void check(int value)
    {
        // A value equal to the limit passes: limit 3 refuses 4 but not 3.
        if (value > limit)
            throw new ThreatDetectedRuntimeException(MessageFormatter.format(
                    BundleUtil.getString(EnterpriseGatewayFilterProcessor.bundle, "149.40"), new Object[] { limitName, limit, value }));
    }
}
