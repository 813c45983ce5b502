/*
 * Carries a cause as a TrustException with no message arguments.
 */
package com.wm.app.b2b.server.auth.saml;

import org.apache.rahas.TrustException;

/**
 * A failure of the server's SAML token issuer, in the form the security token service reports.
 */
public class ISTrustException extends TrustException {

    private static final long serialVersionUID = 1L;

    public ISTrustException(String message, Throwable cause) {
        super(message, new Object[0], cause);
    }

    public ISTrustException(Throwable cause) {
        // The message is the cause's string form, which is "null" when the cause is null.
        super(String.valueOf(cause), new Object[0], cause);
    }
}
