/*
 * Describes a per-event step and builds the matching subclass from its IData form by the "type"
 * entry; subclasses add their own settings to getAsData.
 */
package com.wm.streamprocessing.operations;

import com.wm.data.IData;
import com.wm.streamprocessing.ConfigData;

/**
 * A step each event goes through on its own: a filter or a transform.
 */
public interface IntermediateConfig {

    enum OperationType { FILTER, TRANSFORM }

    OperationType getType();

    default IData getAsData() {
        return ConfigData.of("type", getType());
    }

    /** @throws IllegalArgumentException if a setting is missing */
    default void validate() {
    }

    static IntermediateConfig newInstance(IData data) {
        // If ConfigData.constant yields null, the switch on it throws NullPointerException rather
        // than picking a case.
        return switch (ConfigData.constant(data, "type", OperationType.class, null)) {
            case FILTER -> new FilterConfig(data);
            case TRANSFORM -> new TransformConfig(data);
        };
    }
}
