/*
 * Keeps one process-wide registry, reached through current(), that holds named JAX-RPC handlers in
 * two concurrent maps: one for the server side and one for the client side. register calls a
 * handler's init before storing it, so getHandler only ever returns a handler whose init has
 * returned.
 */
package com.wm.lang.jaxrpc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerInfo;

/**
 * The server's registered JAX-RPC handlers by name, one set for the server side (provider web
 * services) and one for the client side (consumer calls); a handler is set up from its handler
 * info when it is registered.
 */
public class JAXHandlerRegistry {

    private static final JAXHandlerRegistry current = new JAXHandlerRegistry();

    private final Map<String, Handler> serverHandlers = new ConcurrentHashMap<String, Handler>();
    private final Map<String, Handler> clientHandlers = new ConcurrentHashMap<String, Handler>();

    public static JAXHandlerRegistry current() {
        return current;
    }

    /**
     * A second registration under the same name on the same side replaces the first. A name may be
     * used once on each side.
     */
    public void register(String name, Handler handler, HandlerInfo info, boolean server) throws JAXRPCException {
        if (name == null || handler == null) {
            throw new JAXRPCException("A handler needs a name and an implementation");
        }
        try {
            // Only a RuntimeException from init is wrapped, with the handler's name in the
            // message. When init fails, nothing is stored.
            handler.init(info);
        } catch (RuntimeException e) {
            throw new JAXRPCException("Handler " + name + " could not be initialized", e);
        }
        (server ? serverHandlers : clientHandlers).put(name, handler);
    }

    /** The handler registered under the name for the server or the client side, or null. */
    public Handler getHandler(String name, boolean server) {
        return (server ? serverHandlers : clientHandlers).get(name);
    }
}
