// Stands in for the maker's metering agent: wall clock milliseconds of a call.
package com.talrero.metering.agent.measures;

import com.talrero.metering.agent.Measure;

public class TimeMeasure implements Measure {

    private final String name;
    private final ThreadLocal<Long> started = ThreadLocal.withInitial(System::currentTimeMillis);

    public TimeMeasure(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void start(String tenant, String... context) {
        started.set(System.currentTimeMillis());
    }

    public long complete(String tenant, String... context) {
        return System.currentTimeMillis() - started.get();
    }
}
