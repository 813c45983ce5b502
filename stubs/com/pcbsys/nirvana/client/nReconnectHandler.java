// Stand-in for the messaging realm's client API (com.pcbsys.nirvana.client): an in-memory realm in this JVM, told when a session loses and regains its realm.
package com.pcbsys.nirvana.client;

public interface nReconnectHandler {

    void disconnected(nSession session);

    void reconnected(nSession session);

    boolean tryAgain(nSession session);
}
