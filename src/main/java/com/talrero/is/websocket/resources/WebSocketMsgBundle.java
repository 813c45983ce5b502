/*
 * Message texts for the WebSocket facility, keyed "198.1" and "198.2" by joining FACILITY and a
 * minor code with a dot.
 */
package com.talrero.is.websocket.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the WebSocket endpoints (facility 198).
 */
public class WebSocketMsgBundle extends B2BListResourceBundle {

    public static final int FACILITY = 198;

    /**
     * Args: {0} the callback service, {1} the session.
     */
    public static final int WEBSOCKET_CALLBACK_HANDLER = 1;
    /**
     * Args: {0} the callback service, {1} the failure text.
     */
    public static final int WEBSOCKET_SERVICE_INVOKE = 2;

    public String getProdComponent() {
        return "S";
    }

    public int getFacility() {
        return FACILITY;
    }

    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = {
        { FACILITY + "." + WEBSOCKET_CALLBACK_HANDLER, "WebSocket: running callback service {0} for session {1}" },
        { FACILITY + "." + WEBSOCKET_SERVICE_INVOKE, "WebSocket: callback service {0} failed: {1}" },
    };
}
