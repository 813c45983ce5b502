/*
 * Builds the steps of one label from IData and writes them back. The constructor reads the label
 * first because each terminal step is created with it. It then creates each step through the
 * IntermediateConfig and TerminalConfig factories, in the order the arrays list them. getAsData
 * and validate walk the same two lists.
 */
package com.wm.streamprocessing;

import com.wm.data.IData;
import com.wm.streamprocessing.operations.IntermediateConfig;
import com.wm.streamprocessing.operations.TerminalConfig;
import com.wm.streamprocessing.windowing.WindowConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The processing of the events of one label: the intermediate steps (filter, transform) each
 * event goes through, then the terminal steps (collect, calculate) over a window.
 */
public class ProcessDefinition {

    private final String label;
    private final List<IntermediateConfig> intermediateOperations = new ArrayList<>();
    private final List<TerminalConfig> terminalOperations = new ArrayList<>();

    public ProcessDefinition(IData data) {
        label = ConfigData.string(data, "label");
        IData[] ops = ConfigData.array(data, "intermediate");
        // An absent array leaves the list empty rather than null, so the getters and getAsData can
        // iterate without checks.
        if (ops != null) {
            for (IData op : ops) {
                intermediateOperations.add(IntermediateConfig.newInstance(op));
            }
        }
        ops = ConfigData.array(data, "terminal");
        if (ops != null) {
            for (IData op : ops) {
                terminalOperations.add(TerminalConfig.newInstance(op, label));
            }
        }
    }

    public String getLabel() {
        return label;
    }

    public List<IntermediateConfig> getIntermediateOperations() {
        return intermediateOperations;
    }

    public List<TerminalConfig> getTerminalOperations() {
        return terminalOperations;
    }

    public IData getAsData() {
        // Empty step lists are written as empty arrays rather than skipped, since of() leaves out
        // only null values.
        return ConfigData.of("label", label,
                "intermediate", intermediateOperations.stream().map(IntermediateConfig::getAsData).toArray(IData[]::new),
                "terminal", terminalOperations.stream().map(TerminalConfig::getAsData).toArray(IData[]::new));
    }

    /** @throws IllegalArgumentException if a step is invalid */
    public void validate(WindowConfig window) {
        // Intermediate steps are checked before terminal ones, and the first invalid step throws,
        // so later errors go unreported.
        for (IntermediateConfig op : intermediateOperations) {
            op.validate();
        }
        for (TerminalConfig op : terminalOperations) {
            op.validate();
        }
    }
}
