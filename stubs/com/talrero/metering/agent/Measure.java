// Stands in for the maker's metering agent: one kind of usage measured per call.
package com.talrero.metering.agent;

public interface Measure {

    String getName();

    void start(String tenant, String... context);

    /** The amount measured since start. */
    long complete(String tenant, String... context);
}
