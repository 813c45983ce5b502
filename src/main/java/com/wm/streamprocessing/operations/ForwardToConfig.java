/*
 * Holds the two names a forward target needs. They are read from IData when the object is built
 * and written back with the type for storage. Both go through ConfigData, and validate checks that
 * they are set before the target is used.
 */
package com.wm.streamprocessing.operations;

import com.wm.data.IData;
import com.wm.streamprocessing.ConfigData;

/**
 * The target that forwards a document of the processed pipeline, as events, to an event
 * specification of the trigger's alias.
 */
public class ForwardToConfig implements TargetConfig {

    private String eventSourceName;
    private String documentToSend;

    public ForwardToConfig(IData data) {
        setFromData(data);
    }

    public OperationType getType() {
        return OperationType.FORWARD_TO;
    }

    public String getEventSourceName() {
        return eventSourceName;
    }

    public String getDocumentToSend() {
        return documentToSend;
    }

    public void setFromData(IData data) {
        eventSourceName = ConfigData.string(data, "eventSourceName");
        documentToSend = ConfigData.string(data, "documentToSend");
    }

    public IData getAsData() {
        return ConfigData.of("type", getType(), "eventSourceName", eventSourceName, "documentToSend", documentToSend);
    }

    /**
     * Null and empty both count as missing. The event source is checked first, so data lacking
     * both names reports only that one.
     */
    public void validate() {
        if (eventSourceName == null || eventSourceName.isEmpty()) {
            throw new IllegalArgumentException("Forward step names no event specification.");
        }
        if (documentToSend == null || documentToSend.isEmpty()) {
            throw new IllegalArgumentException("Forward step names no document to send.");
        }
    }
}
