// Stand-in for the maker's fabric agent WS-Security JAX-RPC handler: it keeps its handler info and lets each message go on.
package com.talrero.fabric.agent.handler.jaxrpc;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;

public class JAXRPCFabricHandler implements Handler {

    private HandlerInfo info;

    public void init(HandlerInfo config) {
        info = config;
    }

    public QName[] getHeaders() {
        return info == null ? new QName[0] : info.getHeaders();
    }

    public boolean handleRequest(MessageContext context) {
        return true;
    }

    public boolean handleResponse(MessageContext context) {
        return true;
    }

    public boolean handleFault(MessageContext context) {
        return true;
    }

    public void destroy() {
        info = null;
    }
}
