// Stand-in for the messaging realm's client API (com.pcbsys.nirvana.client): an in-memory realm in this JVM, one kind of client error.
package com.pcbsys.nirvana.client;

public class nIllegalArgumentException extends nBaseClientException {

    private static final long serialVersionUID = 1L;

    public nIllegalArgumentException(String message) {
        super(message);
    }
}
