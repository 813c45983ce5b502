/*
 * Callbacks an endpoint receives for each of its sessions, from onOpen through whole text or
 * binary messages to onError and onClosed, each given the session it concerns.
 */
package com.talrero.is.websocket.api;

import java.nio.ByteBuffer;

import org.eclipse.jetty.websocket.core.CloseStatus;

/**
 * Receives the events of the WebSocket sessions of an endpoint.
 */
public interface WmWebSocketListener {

    void onOpen(WmWebSocketSession session);

    void onText(WmWebSocketSession session, String message);

    void onBinary(WmWebSocketSession session, ByteBuffer message);

    void onClosed(WmWebSocketSession session, CloseStatus closeStatus);

    void onError(WmWebSocketSession session, Throwable cause);
}
