/*
 * Failure raised while a namespace node is being prepared. It has the same message, cause and
 * resource-bundle constructor forms as other server exceptions, but no status code and no
 * no-argument constructor.
 */
package com.wm.app.b2b.server;

import com.wm.util.ServerException;

/**
 * Thrown when a service or other namespace node cannot be set up: registered,
 * loaded, validated or saved.
 */
public class ServiceSetupException extends ServerException {

    private static final long serialVersionUID = 1L;

    public ServiceSetupException(String msg) {
        super(msg);
    }

    public ServiceSetupException(Throwable t) {
        super(t);
    }

    public ServiceSetupException(Class bundleClass, String bundleKey, String sourceId) {
        // The bundle forms pass the key and source id straight to ServerException; substitutions
        // come as one parameter or as an array.
        super(bundleClass, bundleKey, sourceId);
    }

    public ServiceSetupException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        super(bundleClass, bundleKey, sourceId, parameter);
    }

    public ServiceSetupException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
        super(bundleClass, bundleKey, sourceId, subs);
    }
}
