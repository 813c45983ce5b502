/*
 * Gives each JAAS login module the shared login flow, so a subclass only supplies authenticate.
 * login() gathers the credentials once per login context and keeps them in the shared state, where
 * every later module in the stack finds them. logout() and abort() take out exactly the principal
 * that commit() added. Modules signal success to each other through shared-state flags, which
 * continueWithAuthentication reads.
 */
package com.wm.app.b2b.server.auth.jaas;

import com.talrero.sin.common.jaas.login.WebmethodsCallbackHandler;
import com.talrero.sin.common.jaas.login.WebmethodsCredentials;
import com.talrero.sin.common.jaas.principals.WebmethodsUserPrincipal;
import com.wm.app.b2b.server.auth.AuthnResult;
import com.wm.app.b2b.server.auth.ISUserPrincipal;

import java.io.IOException;
import java.security.Principal;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Base of the server's JAAS login modules. login() hands the presented credentials to
 * authenticate(); a module that succeeds sets userId (and authnResult when it resolved the
 * user itself), and commit() puts the user principal into the subject.
 */
public abstract class AbstractLoginModule implements LoginModule {

    /** shared-state key under which the presented credentials are kept */
    public static final String SAG_CREDENTIALS = "com.talrero.sin.jaas.sagcredentials";

    protected Subject subject;
    protected CallbackHandler callbackHandler;
    /**
     * The map the LoginContext shares among all modules of one login; credentials and success
     * flags travel through it.
     */
    protected Map sharedState;
    protected Map options;

    protected String userId;
    protected AuthnResult authnResult;
    protected boolean succeeded;

    /**
     * The exact principal this module added, so that logout removes only its own.
     */
    private Principal principal;

    @SuppressWarnings("unchecked")
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        // The options are copied, while the shared state is kept as the same map so that writes
        // reach the other modules.
        this.options = new java.util.HashMap(options);
        // Called last so that a subclass override sees the subject, handler, shared state and
        // options already set.
        initConfiguration();
    }

    /** Reads the module options; nothing by default. */
    public void initConfiguration() {
    }

    protected abstract boolean authenticate(WebmethodsCredentials userCreds) throws LoginException;

    @SuppressWarnings("unchecked")
    public boolean login() throws LoginException {
        // Cleared first so that values from an earlier login on this instance cannot reach commit.
        userId = null;
        authnResult = null;
        WebmethodsCredentials creds = getCredentials();
        // Stored even when they already came from the shared state, so every later module works on
        // this same credentials object.
        sharedState.put(SAG_CREDENTIALS, creds);
        succeeded = authenticate(creds);
        return succeeded;
    }

    /** The credentials of the callback handler, or a name and password asked for by callbacks. */
    protected WebmethodsCredentials getCredentials() throws LoginException {
        WebmethodsCredentials creds = (WebmethodsCredentials) sharedState.get(SAG_CREDENTIALS);
        if (creds != null) return creds;
        // Lookup order is the shared state, then a WebmethodsCallbackHandler's own credentials,
        // then name and password callbacks. With no handler at all, the result is empty
        // credentials rather than an error.
        if (callbackHandler instanceof WebmethodsCallbackHandler) {
            creds = ((WebmethodsCallbackHandler) callbackHandler).getCredentials();
            if (creds != null) return creds;
        }
        creds = new WebmethodsCredentials();
        if (callbackHandler == null) return creds;
        NameCallback nc = new NameCallback("name");
        PasswordCallback pc = new PasswordCallback("password", false);
        try {
            callbackHandler.handle(new Callback[] {nc, pc});
        } catch (IOException | UnsupportedCallbackException e) {
            // Both failures become a LoginException that carries only the message.
            throw new LoginException(e.getMessage());
        }
        creds.setUserName(nc.getName());
        creds.setPassword(pc.getPassword());
        return creds;
    }

    /** Adds the user principal of a successful login to the subject. */
    public boolean commit() throws LoginException {
        // Both a successful login and a user id are needed; a module that returned true without
        // setting userId adds nothing.
        if (!succeeded || userId == null) {
            return false;
        }
        WebmethodsUserPrincipal up = new WebmethodsUserPrincipal(userId);
        up.setAuthenticated(true);
        // When the module resolved the user itself, the principal also carries that AuthnResult.
        principal = (authnResult != null) ? new ISUserPrincipal(authnResult, up) : up;
        subject.getPrincipals().add(principal);
        return true;
    }

    public boolean abort() throws LoginException {
        return logout();
    }

    public boolean logout() throws LoginException {
        // A read-only subject keeps the principal, but the module's own state is still reset.
        if (principal != null && subject != null && !subject.isReadOnly()) {
            subject.getPrincipals().remove(principal);
        }
        principal = null;
        succeeded = false;
        return true;
    }

    /** False when one of the modules named by the flags has already succeeded. */
    protected boolean continueWithAuthentication(String[] successFlags) {
        for (String flag : successFlags) {
            // Any non-null value counts as success, for example BasicLoginModule's "true" under
            // IS_BasicLoginModule_Success.
            if (sharedState.get(flag) != null) return false;
        }
        return true;
    }
}
