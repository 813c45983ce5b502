/*
 * Carries a server error whose message LocalizedException builds from plain text, a cause, or a
 * bundle class and key with a source id and substitution values, plus a numeric severity. Each
 * constructor passes its bundle, key, source id, substitutions and cause on to LocalizedException.
 */
package com.wm.util;

/**
 * The server's checked exception with a localized message and a severity (1 = critical, raises
 * an alarm event when reported).
 */
public class ServerException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    /**
     * Starts at 3 whatever the constructor; only setSeverity changes it, and it takes any int.
     */
    private int severity = 3;

    public ServerException() {
        super();
    }

    public ServerException(String msg) {
        super(msg);
    }

    public ServerException(Throwable t) {
        super(t);
    }

    public ServerException(Class bundleClass, String bundleKey, String sourceId) {
        super(bundleClass, bundleKey, sourceId);
    }

    public ServerException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        super(bundleClass, bundleKey, sourceId, parameter);
    }

    public ServerException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
        super(bundleClass, bundleKey, sourceId, subs);
    }

    public ServerException(Class bundleClass, String bundleKey, String sourceId, Throwable t, Object[] subs) {
        super(bundleClass, bundleKey, sourceId, t, subs);
    }

    public ServerException(String statusCode, Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
        super(bundleClass, bundleKey, sourceId, subs);
    }

    public int getSeverity() {
        return severity;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }
}
