/*
 * Checks free space on the filesystem holding the root path against a percentage of that
 * filesystem's total size, and reports up or down along with the byte counts. The threshold
 * property is a percentage with a default of 10.
 */
package com.talrero.is.health.indicators;

import com.talrero.is.health.SagHealthIndicator;
import com.talrero.is.health.SagHealthIndicatorException;
import com.wm.health.ISHealth;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DiskspaceHealthIndicator extends SagHealthIndicator {

    private static String threshold = "10";

    public DiskspaceHealthIndicator() {
        super("Diskspace");
        setProperty("threshold", threshold);
    }

    public boolean validateProperty(String propertyName, String propertyValue) throws SagHealthIndicatorException {
        return validatePercentPropertyValue(propertyValue);
    }

    @Override
    public void doHealthCheck(ISHealth.Builder builder) throws SagHealthIndicatorException {

        File f = new File("/");

        long free = f.getFreeSpace();
        long total = f.getTotalSpace();
        long used = total - free;

        // The percent becomes a fraction. With "10" on a 500,000,000-byte disk, the limit is
        // 50,000,000, and the check is up only while free space exceeds it; free space exactly
        // equal to the limit is down.
        Double thrshold = Double.parseDouble(getProperty("threshold")) / 100;
        long limit = (long) (thrshold * total);

        if (free > limit) {
            builder.up();
        } else {
            builder.down();
        }

        Map<String, Object> diskspace = new HashMap<>();
        // Values are stored as byte counts in strings; "threshold" holds the computed limit in
        // bytes, not the percentage.
        diskspace.put("inUse", Long.toString(used));
        diskspace.put("free", Long.toString(free));
        diskspace.put("threshold", Long.toString(limit));
        diskspace.put("total", Long.toString(total));

        builder.withDetail(getName(), diskspace);
    }
}
