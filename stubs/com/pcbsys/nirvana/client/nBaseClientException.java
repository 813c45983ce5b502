// Stand-in for the messaging realm's client API (com.pcbsys.nirvana.client): an in-memory realm in this JVM, a client error with its id.
package com.pcbsys.nirvana.client;

public class nBaseClientException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int id;

    public nBaseClientException(String message) {
        this(0, message);
    }

    public nBaseClientException(int id, String message) {
        super(message);
        this.id = id;
    }

    public int getID() {
        return id;
    }
}
