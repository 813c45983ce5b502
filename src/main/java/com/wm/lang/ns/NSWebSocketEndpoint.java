/*
 * Holds a WebSocket endpoint node and the five services it runs on connection events. The handler
 * services sit in one array in the order of HANDLERS, which also gives their data keys and
 * reference names. The getters' fixed indices, toData and fromData therefore all depend on that
 * order. getDependencies and nodeChanged use the array to report the services and to follow their
 * renames.
 */
package com.wm.lang.ns;

import java.util.ArrayList;
import java.util.List;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * A WebSocket endpoint node: its URI template, whether the server or a client end, and the
 * services run on connect, text and binary messages, close and error.
 */
public class NSWebSocketEndpoint extends NSNode {

    public static final NSType TYPE = NSType.create("websocketEndpoint");

    /** Which end of the connection the endpoint is. */
    public enum Behaviour { Server, Client }

    /**
     * The order fixes each handler's array slot, from index 0 for onConnect to index 4 for
     * onError.
     */
    private static final String[] HANDLERS = {"onConnect", "onText", "onBinary", "onClose", "onError"};

    private String uri;
    private Behaviour behaviour = Behaviour.Server;
    private final String[] handlers = new String[HANDLERS.length];

    public NSWebSocketEndpoint(Namespace ns) {
        super(ns, null, null, TYPE);
    }

    public static NSWebSocketEndpoint create(Namespace ns, IData data) {
        NSWebSocketEndpoint e = new NSWebSocketEndpoint(ns);
        e.setFromData(data);
        return e;
    }

    /** The services the endpoint runs. */
    public static NSReference[] getReferencedServices(NSWebSocketEndpoint endpoint) {
        List<NSReference> refs = new ArrayList<>();
        for (int i = 0; i < HANDLERS.length; i++) {
            String svc = endpoint.handlers[i];
            // Null or empty handlers are skipped; each reference is labelled with its handler key,
            // such as onText.
            if (svc != null && svc.length() > 0) {
                refs.add(new NSReference(NSName.create(svc), HANDLERS[i]));
            }
        }
        // With no handler set, the shared REFERENCE_NONE is returned instead of an empty array.
        return refs.isEmpty() ? NSReference.REFERENCE_NONE : refs.toArray(new NSReference[0]);
    }

    public String getUri() {
        return uri;
    }

    public Behaviour getBehaviour() {
        return behaviour;
    }

    public String getOnConnect() {
        return handlers[0];
    }

    public String getOnText() {
        return handlers[1];
    }

    public String getOnBinary() {
        return handlers[2];
    }

    public String getOnClose() {
        return handlers[3];
    }

    public String getOnError() {
        return handlers[4];
    }

    @Override
    public NSReference[] getDependencies() {
        return getReferencedServices(this);
    }

    /** A service the endpoint runs was renamed. */
    @Override
    public boolean nodeChanged(NSName oldName, NSName newName) {
        boolean changed = false;
        for (int i = 0; i < handlers.length; i++) {
            // Names are compared in full, and every slot holding the old name is updated, so a
            // service used for both text and binary messages changes in both slots.
            if (oldName.getFullName().equals(handlers[i])) {
                handlers[i] = newName.getFullName();
                changed = true;
            }
        }
        return changed;
    }

    @Override
    protected Values toData() {
        Values v = super.toData();
        putOpt(v, "uri", uri);
        putOpt(v, "behaviour", behaviour == null ? null : behaviour.name());
        for (int i = 0; i < HANDLERS.length; i++) {
            putOpt(v, HANDLERS[i], handlers[i]);
        }
        return v;
    }

    @Override
    protected void fromData(Values v) {
        super.fromData(v);
        uri = v.getString("uri");
        String b = v.getString("behaviour");
        // A missing behaviour reads as Server, the field's default; a name that is not in the enum
        // makes valueOf throw IllegalArgumentException.
        behaviour = b == null ? Behaviour.Server : Behaviour.valueOf(b);
        for (int i = 0; i < HANDLERS.length; i++) {
            handlers[i] = v.getString(HANDLERS[i]);
        }
    }
}
