// Stands in for the maker's metering agent diagnostics: no metering agent is installed here, so
// every check reports it missing.
package com.talrero.metering.agent.diagnostic;

import java.util.Collections;

public class Diagnoser {

    private Diagnoser() {
    }

    private static DiagnosticStatus missing(DiagnosticType type) {
        return new DiagnosticStatus(type, false, Collections.singletonList("No metering agent is installed."));
    }

    public static DiagnosticStatus checkAgentVersion() {
        return missing(DiagnosticType.AGENT_VERSION);
    }

    public static DiagnosticStatus checkAgentConfiguration() {
        return missing(DiagnosticType.CONFIGURATION);
    }

    public static DiagnosticStatus checkMeasurementLogFiles() {
        return missing(DiagnosticType.MEASUREMENT_LOG);
    }

    public static DiagnosticStatus dryRunCheck() {
        return missing(DiagnosticType.DRY_RUN);
    }
}
