/*
 * Compares the JVM's free heap with a percentage of the heap it has currently allocated, and
 * reports up or down with the raw byte counts. A low-memory result also writes a warning to the
 * journal log.
 */
package com.talrero.is.health.indicators;

import com.talrero.is.health.SagHealthIndicator;
import com.talrero.is.health.SagHealthIndicatorException;
import com.wm.health.ISHealth;
import com.wm.util.JournalLogger;

import java.util.HashMap;
import java.util.Map;

public class MemoryHealthIndicator extends SagHealthIndicator {

    private static String threshold = "10";

    public MemoryHealthIndicator() {
        super("Memory");
        setProperty("threshold", threshold);
    }

    public boolean validateProperty(String propertyName, String propertyValue) throws SagHealthIndicatorException {
        return validatePercentPropertyValue(propertyValue);
    }

    @Override
    public void doHealthCheck(ISHealth.Builder builder) throws SagHealthIndicatorException {
        long freemem = Runtime.getRuntime().freeMemory();
        long maxmem = Runtime.getRuntime().maxMemory();
        long totalmem = Runtime.getRuntime().totalMemory();

        double thrshold = Double.parseDouble(getProperty("threshold")) / 100;
        // The limit is based on totalMemory, the allocated heap, not maxMemory. With the default
        // 10 and 400,000,000 bytes allocated, the limit is 40,000,000, and free memory must exceed
        // it for up.
        long limit = (long) (totalmem * thrshold);

        if (freemem > limit) {
            builder.up();
        } else {
            builder.down();
            // Logged in order: a false flag, free, max and total bytes, the threshold fraction,
            // and the limit.
            JournalLogger.logWarning(101, 67, new Object[] {
                    Boolean.FALSE, Long.valueOf(freemem), Long.valueOf(maxmem), Long.valueOf(totalmem), Double
                            .valueOf(thrshold), Long.valueOf(limit) });
        }
        Map<String, Object> memory = new HashMap<>();
        memory.put("freemem", Long.toString(freemem));
        memory.put("maxmem", Long.toString(maxmem));
        // "threshold" holds the computed limit in bytes, not the percentage.
        memory.put("threshold", Long.toString(limit));
        memory.put("totalmem", Long.toString(totalmem));

        builder.withDetail(getName(), memory);
    }
}
