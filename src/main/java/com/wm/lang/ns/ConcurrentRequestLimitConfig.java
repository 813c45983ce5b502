/*
 * Holds a service's concurrent-request limit as two plain fields. It reads them from, and writes
 * them to, the IData pairs concurrentRequestLimitEnabled and maxConcurrentRequests as text.
 */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * A service's limit on requests running at once.
 */
public class ConcurrentRequestLimitConfig {

    private boolean enabled;
    private long maxConcurrentRequests;

    public static ConcurrentRequestLimitConfig create(IData data) {
        Values v = Values.use(data);
        ConcurrentRequestLimitConfig c = new ConcurrentRequestLimitConfig();
        // Only the exact text "true" enables the limit. An absent maximum reads as 0, and
        // non-numeric text throws NumberFormatException.
        c.enabled = "true".equals(v.getString("concurrentRequestLimitEnabled"));
        String max = v.getString("maxConcurrentRequests");
        c.maxConcurrentRequests = max == null ? 0 : Long.parseLong(max);
        return c;
    }

    public IData getAsData() {
        Values v = new Values();
        v.put("concurrentRequestLimitEnabled", String.valueOf(enabled));
        v.put("maxConcurrentRequests", String.valueOf(maxConcurrentRequests));
        return v;
    }

    public boolean isConcurrentRequestLimitEnabled() {
        return enabled;
    }

    public void setConcurrentRequestLimitEnabled(Boolean enabled) {
        // The setters take boxed values so that null can be passed; null means disabled, and a
        // maximum of 0.
        this.enabled = enabled != null && enabled;
    }

    public long getMaxConcurrentRequests() {
        return maxConcurrentRequests;
    }

    public void setMaxConcurrentRequests(Long max) {
        this.maxConcurrentRequests = max == null ? 0 : max;
    }
}
