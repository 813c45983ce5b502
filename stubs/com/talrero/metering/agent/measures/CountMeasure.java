// Stands in for the maker's metering agent: counts calls.
package com.talrero.metering.agent.measures;

import com.talrero.metering.agent.Measure;

public class CountMeasure implements Measure {

    private final String name;

    public CountMeasure(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void start(String tenant, String... context) {
    }

    public long complete(String tenant, String... context) {
        return 1;
    }
}
