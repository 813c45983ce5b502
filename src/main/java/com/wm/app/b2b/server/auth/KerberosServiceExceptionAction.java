/*
 * Validates one Kerberos or SPNEGO token as the acceptor and maps it to the client's principal.
 * The action is built per token and run once. Afterwards the caller can read the delegated
 * credential it may have kept.
 */
package com.wm.app.b2b.server.auth;

import java.security.PrivilegedExceptionAction;

import javax.security.auth.kerberos.KerberosPrincipal;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Accepts a client's Kerberos (SPNEGO or raw krb5) ticket as the service, run as the service's
 * logged-in subject; yields the client principal and keeps a delegated credential if the
 * client sent one.
 */
public class KerberosServiceExceptionAction implements PrivilegedExceptionAction<KerberosPrincipal> {

    private static final String KRB5_OID = "1.2.840.113554.1.2.2";
    private static final String SPNEGO_OID = "1.3.6.1.5.5.2";

    private final byte[] token;
    private final String service;
    private final boolean usernameForm;
    private GSSCredential delegatedCredential;

    public KerberosServiceExceptionAction(byte[] token, String service, boolean usernameForm) {
        this.token = token;
        this.service = service;
        this.usernameForm = usernameForm;
    }

    public KerberosPrincipal run() throws Exception {
        GSSManager manager = GSSManager.getInstance();
        // A usernameForm service is taken as a user name; otherwise it is taken as a host-based
        // service name of the form service@host.
        GSSName name = manager.createName(service,
                usernameForm ? GSSName.NT_USER_NAME : GSSName.NT_HOSTBASED_SERVICE);
        // Accepting under both mechanisms lets the same credential take either kind of token.
        Oid[] mechs = {new Oid(KRB5_OID), new Oid(SPNEGO_OID)};
        GSSCredential cred = manager.createCredential(name, GSSCredential.INDEFINITE_LIFETIME, mechs,
                GSSCredential.ACCEPT_ONLY);
        GSSContext context = manager.createContext(cred);
        try {
            // Only the single token given is processed and any reply token is not kept, so an
            // exchange that needs another round returns null instead of a principal.
            context.acceptSecContext(token, 0, token.length);
            if (!context.isEstablished()) {
                return null;
            }
            if (context.getCredDelegState()) {
                // Set only on an established context that has delegation. Otherwise the field
                // keeps what it held, which is null for a fresh action.
                delegatedCredential = context.getDelegCred();
            }
            return new KerberosPrincipal(context.getSrcName().toString());
        } finally {
            // The context is disposed on every path, including a failed accept.
            context.dispose();
        }
    }

    public GSSCredential getDelegatedCredential() {
        return delegatedCredential;
    }
}
