/*
 * Keeps a window length and a grace period, each as an amount plus a TimeUnit that defaults to
 * seconds, and converts both to milliseconds. setFromData reads the amounts through longOf and the
 * units through unit. getAsData writes them back as text and unit names, and validate checks the
 * converted size.
 */
package com.wm.streamprocessing.windowing;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.concurrent.TimeUnit;

/**
 * A window of the events whose timestamps fall in one span of time, closed once the grace
 * period after the span has passed.
 */
public class TimeWindowConfig extends WindowConfig {

    private long windowSize;
    private TimeUnit windowSizeUnit = TimeUnit.SECONDS;
    private long gracePeriod;
    private TimeUnit gracePeriodUnit = TimeUnit.SECONDS;

    public TimeWindowConfig() {
        super(WindowType.TIME_BASED);
    }

    public long getWindowSizeMillis() {
        // For example, 5 with MINUTES gives 300000; TimeUnit.toMillis saturates at Long.MAX_VALUE
        // instead of overflowing.
        return windowSizeUnit.toMillis(windowSize);
    }

    public long getGracePeriodMillis() {
        return gracePeriodUnit.toMillis(gracePeriod);
    }

    @Override
    public void setFromData(IData data) {
        IDataCursor c = data.getCursor();
        windowSize = longOf(c, "windowSize", windowSize);
        windowSizeUnit = unit(IDataUtil.getString(c, "windowSizeUnit"), windowSizeUnit);
        gracePeriod = longOf(c, "gracePeriod", gracePeriod);
        gracePeriodUnit = unit(IDataUtil.getString(c, "gracePeriodUnit"), gracePeriodUnit);
        c.destroy();
    }

    static TimeUnit unit(String name, TimeUnit dflt) {
        // Missing or empty names keep the default. Other names are upper-cased, so "minutes" reads
        // as MINUTES, and an unknown name throws IllegalArgumentException.
        return name == null || name.isEmpty() ? dflt : TimeUnit.valueOf(name.toUpperCase());
    }

    @Override
    public IData getAsData() {
        IData data = super.getAsData();
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, "windowSize", String.valueOf(windowSize));
        IDataUtil.put(c, "windowSizeUnit", windowSizeUnit.name());
        IDataUtil.put(c, "gracePeriod", String.valueOf(gracePeriod));
        IDataUtil.put(c, "gracePeriodUnit", gracePeriodUnit.name());
        c.destroy();
        return data;
    }

    @Override
    public void validate() {
        // The check is made on milliseconds, so 500 MICROSECONDS converts to 0 and is rejected.
        if (getWindowSizeMillis() <= 0) {
            throw new IllegalArgumentException("Time window size must be greater than 0.");
        }
        // A grace period of zero is allowed.
        if (gracePeriod < 0) {
            throw new IllegalArgumentException("Time window grace period must not be negative.");
        }
    }
}
