/*
 * A checked exception for SFTP client failures, made from a message or wrapping a cause.
 */
package com.wm.app.b2b.server.sftp.client;

/**
 * An SFTP client alias or session could not be handled.
 */
public class SFTPClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public SFTPClientException(String message) {
        super(message);
    }

    public SFTPClientException(Throwable cause) {
        super(cause);
    }
}
