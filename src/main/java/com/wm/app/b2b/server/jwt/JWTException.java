/*
 * Reports a JWT issuer configuration error through ServerException, with the bundle class, key,
 * source id and optional substitutions passed through unchanged.
 */
package com.wm.app.b2b.server.jwt;

import com.wm.util.ServerException;

/**
 * An error of the JWT issuer configuration, with its message from JWTExceptionBundle.
 */
public class JWTException extends ServerException
{
    private static final long serialVersionUID = 1L;

    public JWTException(Class bundleClass, String bundleKey, String sourceId)
    {
        super(bundleClass, bundleKey, sourceId);
    }

    public JWTException(Class bundleClass, String bundleKey, String sourceId, Object[] subs)
    {
        super(bundleClass, bundleKey, sourceId, subs);
    }
}
