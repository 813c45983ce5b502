/*
 * Passes a bundle class, a bundle key and a source id to ServerException for the message; the
 * second constructor adds substitution values.
 */
package com.wm.app.b2b.server.globalvariables;

import com.wm.util.ServerException;

/**
 * A global variable request that breaks a rule (unknown key, bad characters, ...), with its
 * message from GlobalVariablesExceptionBundle.
 */
public class GlobalVariablesException extends ServerException
{
    private static final long serialVersionUID = 1L;

    public GlobalVariablesException(Class bundleClass, String bundleKey, String sourceId)
    {
        super(bundleClass, bundleKey, sourceId);
    }

    public GlobalVariablesException(Class bundleClass, String bundleKey, String sourceId, Object[] subs)
    {
        super(bundleClass, bundleKey, sourceId, subs);
    }
}
