/*
 * Jetty drives this handler through onOpen, onFrame, onError and onClosed; each hands its event to
 * the listener through run, then completes the callback. Data frames collect in one buffer until
 * the final frame. demand is called after each handled frame to ask Jetty for the next one, so
 * frames arrive one at a time.
 */
package com.talrero.is.websocket.common;

import com.talrero.is.websocket.api.WmWebSocketListener;
import com.talrero.is.websocket.api.WmWebSocketSession;
import com.wm.app.b2b.server.InvokeState;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.util.BufferUtil;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.websocket.core.CloseStatus;
import org.eclipse.jetty.websocket.core.CoreSession;
import org.eclipse.jetty.websocket.core.Frame;
import org.eclipse.jetty.websocket.core.FrameHandler;
import org.eclipse.jetty.websocket.core.OpCode;

/**
 * A WebSocket session of a served endpoint: it joins the frames of each message and hands open,
 * whole text and binary messages, errors and close to the endpoint's listener, each under the
 * connection's own invoke state (its session and user), the thread's own put back after. A
 * ping is answered with a pong of its payload.
 */
public class WmWebSocketSessionImpl implements WmWebSocketSession, FrameHandler {

    private final String id = UUID.randomUUID().toString();
    private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
    private final WmWebSocketListener listener;
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();
    /**
     * The opcode of the message's first frame, TEXT or BINARY; continuation frames leave it as it
     * is.
     */
    private byte messageType;
    /**
     * Set in onOpen and used by onFrame to demand frames and send pongs.
     */
    private CoreSession coreSession;
    private final InvokeState invokeState;

    WmWebSocketSessionImpl(WmWebSocketListener listener, InvokeState invokeState) {
        this.listener = listener;
        this.invokeState = invokeState;
    }

    private void run(Runnable event) {
        // Remembering the thread's state and restoring it in finally keeps a listener exception
        // from leaving this connection's user on the thread.
        InvokeState thread = InvokeState.getCurrentState();
        InvokeState.setCurrentState(invokeState);
        try {
            event.run();
        } finally {
            InvokeState.setCurrentState(thread);
        }
    }

    public String getSessionId() {
        return id;
    }

    public String getUser() {
        return (String) attributes.get("$$$USER$$$");
    }

    public Object get(String key) {
        return attributes.get(key);
    }

    public void put(String key, Object value) {
        // ConcurrentHashMap accepts no null values, which is why a null value removes the key
        // instead.
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
    }

    public void onOpen(CoreSession session, Callback callback) {
        coreSession = session;
        run(() -> listener.onOpen(this));
        callback.succeeded();
        // The first demand comes only after the listener's onOpen call, so no frame reaches
        // onFrame before the listener has seen the open.
        session.demand();
    }

    public void onFrame(Frame frame, Callback callback) {
        byte op = frame.getOpCode();
        if (OpCode.isDataFrame(op)) {
            if (op != OpCode.CONTINUATION) {
                messageType = op;
                message.reset();
            }
            byte[] bytes = BufferUtil.toArray(frame.getPayload());
            // Example: a TEXT frame "Hel" without fin, then a CONTINUATION frame "lo" with fin,
            // yields one onText call with "Hello".
            message.write(bytes, 0, bytes.length);
            if (frame.isFin()) {
                if (messageType == OpCode.TEXT) {
                    // Decoding only the joined bytes keeps a UTF-8 character that is split across
                    // frames intact.
                    String text = new String(message.toByteArray(), StandardCharsets.UTF_8);
                    run(() -> listener.onText(this, text));
                } else {
                    ByteBuffer payload = ByteBuffer.wrap(message.toByteArray());
                    run(() -> listener.onBinary(this, payload));
                }
                message.reset();
            }
        } else if (op == OpCode.PING) {
            // a ping is answered with a pong that carries its payload
            coreSession.sendFrame(new Frame(OpCode.PONG, BufferUtil.copy(frame.getPayload())), Callback.NOOP, false);
        }
        callback.succeeded();
        // Other control frames such as PONG fall through to here unhandled; only CLOSE ends the
        // demand loop.
        if (op != OpCode.CLOSE) {
            coreSession.demand();
        }
    }

    public void onError(Throwable cause, Callback callback) {
        run(() -> listener.onError(this, cause));
        callback.succeeded();
    }

    public void onClosed(CloseStatus closeStatus, Callback callback) {
        run(() -> listener.onClosed(this, closeStatus));
        callback.succeeded();
    }
}
