/*
 * Describes the step applied to a whole window and builds CollectConfig or CalculateConfig from
 * IData by its "type" entry.
 */
package com.wm.streamprocessing.operations;

import com.wm.data.IData;
import com.wm.streamprocessing.ConfigData;

/**
 * A step over the events of a window: collect them, or calculate over them.
 */
public interface TerminalConfig {

    enum OperationType { COLLECT, CALCULATE }

    OperationType getType();

    default IData getAsData() {
        return ConfigData.of("type", getType());
    }

    /** @throws IllegalArgumentException if a setting is missing */
    default void validate() {
    }

    /**
     * The label is passed only to CollectConfig; a calculate step never receives it, and a null
     * type makes the switch throw NullPointerException.
     */
    static TerminalConfig newInstance(IData data, String label) {
        return switch (ConfigData.constant(data, "type", OperationType.class, null)) {
            case COLLECT -> new CollectConfig(data, label);
            case CALCULATE -> new CalculateConfig(data);
        };
    }
}
