// Stands in for the maker's metering agent: what a diagnosis checked.
package com.talrero.metering.agent.diagnostic;

public enum DiagnosticType {
    AGENT_VERSION("Agent version"),
    CONFIGURATION("Configuration"),
    MEASUREMENT_LOG("Measurement log files"),
    DRY_RUN("Dry run");

    private final String name;

    DiagnosticType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
