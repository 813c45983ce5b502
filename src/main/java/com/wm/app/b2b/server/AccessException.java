/*
 * Carries a refusal as a ServiceException and adds no state of its own: each constructor hands its
 * arguments unchanged to the matching ServiceException constructor. The bundle forms name a
 * resource bundle class and key for the message, plus a source id and substitution values or a
 * cause; the two-argument bundle form passes a null source id.
 */
package com.wm.app.b2b.server;

/**
 * Thrown when a user or request is refused access (credentials, ACLs, sessions).
 */
public class AccessException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public AccessException() {
        super();
    }

    public AccessException(String msg) {
        super(msg);
    }

    public AccessException(Throwable t) {
        super(t);
    }

    public AccessException(Class bundleClass, String bundleKey) {
        super(bundleClass, bundleKey, null);
    }

    public AccessException(Class bundleClass, String bundleKey, String sourceId) {
        super(bundleClass, bundleKey, sourceId);
    }

    public AccessException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        super(bundleClass, bundleKey, sourceId, parameter);
    }

    public AccessException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
        super(bundleClass, bundleKey, sourceId, subs);
    }

    public AccessException(Class bundleClass, String bundleKey, String sourceId, Throwable t, Object[] subs) {
        super(bundleClass, bundleKey, sourceId, t, subs);
    }
}
