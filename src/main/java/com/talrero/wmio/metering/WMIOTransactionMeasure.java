/*
 * Meters a transaction count for a completed invocation by dividing its elapsed time into
 * per-tenant periods. start only logs. complete reads the start and end timestamps from the invoke
 * state's private data, clears them and converts the difference into a count, using a period set
 * per tenant or a default of three seconds.
 */
package com.talrero.wmio.metering;

import com.talrero.metering.agent.Measure;
import com.talrero.metering.agent.logger.Logger;
import com.talrero.wmio.commons.util.CommonsUtil;
import com.wm.app.b2b.server.InvokeState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public class WMIOTransactionMeasure implements Measure {
    private static final Logger LOG = new Logger(WMIOTransactionMeasure.class);
    public static final long DEFAULT_TRANSACTION_PERIOD_IN_SECONDS = 3L;
    /**
     * Keyed by tenant id; a tenant with no entry uses the default period.
     */
    private final Map<String, Long> transactionPeriodInSecondsMap = new ConcurrentHashMap<>();

    public void setTransactionPeriodInSecondsForTenant(String tenantId, long transactionPeriodInSeconds) {
        this.transactionPeriodInSecondsMap.put(tenantId, transactionPeriodInSeconds);
    }

    public Long getTransactionPeriodInSecondsForTenant(String tenantId) {
        return this.transactionPeriodInSecondsMap.get(tenantId);
    }

    @Override
    public void start(String tenant, String... context) {
        LOG.debug("Starting '" + this.getName() + "' measurement for tenant: " + tenant);
    }

    @Override
    public long complete(String tenant, String... context) {
        LOG.debug("Completing '" + this.getName() + "' measurement for tenant: " + tenant);
        long finalMeasure = 0L;
        // A missing state or a missing timestamp leaves the result at 0.
        if (InvokeState.getCurrentState() != null && InvokeState.getCurrentState().getPrivateData("TRANSACTION_STARTTIMESTAMP") != null && InvokeState.getCurrentState().getPrivateData("TRANSACTION_ENDTIMESTAMP") != null) {
            long startTimeInMs = (Long)InvokeState.getCurrentState().getPrivateData("TRANSACTION_STARTTIMESTAMP");
            long endTimeInMs = (Long)InvokeState.getCurrentState().getPrivateData("TRANSACTION_ENDTIMESTAMP");
            long finalTimeInMs = endTimeInMs - startTimeInMs;
            // Clearing the timestamps means a second complete without a new start returns 0.
            InvokeState.getCurrentState().removePrivateData("TRANSACTION_STARTTIMESTAMP");
            InvokeState.getCurrentState().removePrivateData("TRANSACTION_ENDTIMESTAMP");
            // An invocation that finishes within the same millisecond still counts as one
            // transaction.
            if (finalTimeInMs == 0L) {
                return 1L;
            } else {

                InvokeState state = InvokeState.getCurrentState();
                String tenantId = state.getTenantID();
                if(StringUtils.isBlank(tenantId) && state.getService() != null && state.getService().getPackage() != null ) {
                    tenantId = CommonsUtil.getTenantIdFromTenantPackageName(state.getService().getPackage().getName());
                }

                // The period is looked up by the tenant id taken from the invoke state, not by the
                // tenant argument passed to complete.
                Long transactionPeriodInSeconds = this.transactionPeriodInSecondsMap.get(tenantId);
                finalMeasure = countNumberOfTransactions(finalTimeInMs, transactionPeriodInSeconds);
            }
        }
        LOG.debug("Completed '" + this.getName() + "' measurement with final value: '" + finalMeasure + "' for tenant: " + tenant);
        return finalMeasure;
    }

    public static long countNumberOfTransactions(long timeInMs, Long transactionPeriodInSeconds) {
        // A null period falls back to 3, the same value as DEFAULT_TRANSACTION_PERIOD_IN_SECONDS.
        transactionPeriodInSeconds = transactionPeriodInSeconds != null ? transactionPeriodInSeconds : 3L;
        // A zero or negative period makes every invocation count as one.
        if (transactionPeriodInSeconds <= 0L) {
            return 1L;
        } else {
            // Rounds up: 7500 ms with a 3-second period gives ceil(2.5) = 3, and 1 ms gives 1.
            return (long)Math.ceil(timeInMs / 1000.0 / transactionPeriodInSeconds);
        }
    }

    public String getName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ": [" + this.getName() + "]";
    }
}
