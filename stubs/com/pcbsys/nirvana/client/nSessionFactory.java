// Stand-in for the messaging realm's client API (com.pcbsys.nirvana.client): an in-memory realm in this JVM, makes sessions.
package com.pcbsys.nirvana.client;

public final class nSessionFactory {

    private nSessionFactory() {
    }

    public static nSession create(nSessionAttributes attributes, nReconnectHandler handler) {
        return new nSession(attributes, handler, null, null);
    }

    public static nSession create(nSessionAttributes attributes, nReconnectHandler handler, String user,
            String password) {
        return new nSession(attributes, handler, user, password);
    }
}
