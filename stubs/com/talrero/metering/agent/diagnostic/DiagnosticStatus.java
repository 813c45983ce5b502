// Stands in for the maker's metering agent: the outcome of a diagnosis with its trace.
package com.talrero.metering.agent.diagnostic;

import java.util.ArrayList;
import java.util.List;

public class DiagnosticStatus {

    private final DiagnosticType type;
    private final boolean status;
    private final List<String> trace;

    public DiagnosticStatus(DiagnosticType type, boolean status, List<String> trace) {
        this.type = type;
        this.status = status;
        this.trace = trace == null ? new ArrayList<>() : trace;
    }

    public DiagnosticType getDiagnosticType() {
        return type;
    }

    public boolean getStatus() {
        return status;
    }

    public List<String> getTraceMessages() {
        return trace;
    }
}
