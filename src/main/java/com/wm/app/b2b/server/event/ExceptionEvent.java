/*
 * Reports a service that ended in an exception, keyed by service name for filtering.
 */
package com.wm.app.b2b.server.event;

import com.wm.app.b2b.server.ErrorInfo;

/**
 * Sent when a service ends with an exception.
 */
public class ExceptionEvent extends DataEvent {

    private static final long serialVersionUID = 1L;

    public ExceptionEvent() {
        super();
    }

    public ExceptionEvent(ErrorInfo error, String service) {
        // A null error still makes an event, with null "error" and "errorType" fields and a null
        // source.
        super(error, "service", service, "error", error == null ? null : error.getErrorMsg(),
                "errorType", error == null ? null : error.getErrorType());
    }

    @Override
    public String getSignature() {
        return field("service");
    }
}
