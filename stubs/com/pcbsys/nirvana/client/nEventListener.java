// Stand-in for the messaging realm's client API (com.pcbsys.nirvana.client): an in-memory realm in this JVM, the subscriber an event is pushed to.
package com.pcbsys.nirvana.client;

public interface nEventListener {

    void go(nConsumeEvent event);
}
