/*
 * Reports a security audit record. Its type field is the signature that subscribers filter on.
 */
package com.wm.app.b2b.server.event;

/**
 * Sent when a security audit record (authentication, authorization, configuration) is written.
 */
public class SecurityEvent extends DataEvent {

    private static final long serialVersionUID = 1L;

    public SecurityEvent() {
        super();
    }

    public SecurityEvent(String time, String clientID, String serverID, String user, String type, String message, String result) {
        // The time the caller passes is stored as "eventTime", alongside the "time" field
        // DataEvent adds itself. The user is also the source.
        super(user, "eventTime", time, "clientID", clientID, "serverID", serverID, "user", user,
                "type", type, "message", message, "result", result);
    }

    @Override
    public String getSignature() {
        return field("type");
    }
}
