// Stand-in for the messaging realm's client API (com.pcbsys.nirvana.client): an in-memory realm in this JVM, told of errors that happen outside a call.
package com.pcbsys.nirvana.client;

public interface nAsyncExceptionListener {

    void handleException(nBaseClientException ex);
}
