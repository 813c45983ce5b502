package com.wm.app.b2b.server.dispatcher.trigger;

/**
 * Whether a trigger's documents are delivered to it and whether it runs their services.
 */
public class ProcessingState {

    private final boolean deliveryEnabled;
    private final boolean executeEnabled;

    public ProcessingState(boolean deliveryEnabled, boolean executeEnabled) {
        this.deliveryEnabled = deliveryEnabled;
        this.executeEnabled = executeEnabled;
    }

    public boolean isDeliveryEnabled() {
        return deliveryEnabled;
    }

    public boolean isExecuteEnabled() {
        return executeEnabled;
    }
}
