/*
 * The per-connection view given to listeners: a session id plus a key-value attribute store, from
 * which getUser reads one attribute.
 */
package com.talrero.is.websocket.api;

/**
 * An open WebSocket connection: its id, the user it runs for and the attributes kept on it.
 */
public interface WmWebSocketSession {

    String getSessionId();

    /** The user the session's services run as: the "$$$USER$$$" attribute when set. */
    String getUser();

    Object get(String key);

    void put(String key, Object value);
}
