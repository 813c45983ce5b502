/*
 * Describes the end of a trigger's pipeline and builds InvokeServiceConfig or ForwardToConfig from
 * IData by its "type" entry. Each subclass then reads its own settings in its constructor.
 */
package com.wm.streamprocessing.operations;

import com.wm.data.IData;
import com.wm.streamprocessing.ConfigData;

/**
 * Where a trigger hands its processed events: a service it invokes, or an event specification
 * it forwards them to.
 */
public interface TargetConfig {

    enum OperationType { INVOKE_SERVICE, FORWARD_TO }

    OperationType getType();

    /** @throws IllegalArgumentException if a setting is missing */
    void validate();

    default IData getAsData() {
        return ConfigData.of("type", getType());
    }

    static TargetConfig newInstance(IData data) {
        // A null result from ConfigData.constant makes this switch throw NullPointerException.
        return switch (ConfigData.constant(data, "type", OperationType.class, null)) {
            case INVOKE_SERVICE -> new InvokeServiceConfig(data);
            case FORWARD_TO -> new ForwardToConfig(data);
        };
    }
}
