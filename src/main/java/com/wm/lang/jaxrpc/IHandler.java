/*
 * Defines the callbacks a handler chain calls on a handler: init with its handler info first, then
 * one call for each request, response or fault context, and destroy at the end.
 */
package com.wm.lang.jaxrpc;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.HandlerInfo;

/**
 * A JAX-RPC handler of a web service descriptor's handler chain: set up from its handler info,
 * it sees each request, response and fault message context and answers whether the chain goes on.
 */
public interface IHandler {

    void init(HandlerInfo info);

    QName[] getHeaders();

    boolean handleRequest(Object context);

    boolean handleResponse(Object context);

    boolean handleFault(Object context);

    void destroy();
}
