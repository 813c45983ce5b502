/*
 * Reports a service error. The service name is stored in the "service" field and is used as the
 * signature.
 */
package com.wm.app.b2b.server.event;

/**
 * Sent when a service error is written to the error audit log.
 */
public class ErrorEvent extends DataEvent {

    private static final long serialVersionUID = 1L;

    public ErrorEvent() {
        super();
    }

    public ErrorEvent(String stackTrace, String message, String nodeName) {
        // The node name is both the source and the "service" field.
        super(nodeName, "stackTrace", stackTrace, "message", message, "service", nodeName);
    }

    @Override
    public String getSignature() {
        // The sample has no fields, so its signature is null.
        return field("service");
    }
}
