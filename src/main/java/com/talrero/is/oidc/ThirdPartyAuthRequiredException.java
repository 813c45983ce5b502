/*
 * An AccessException subtype with no behaviour of its own: each constructor hands its arguments
 * unchanged to the matching AccessException constructor, including the forms that take a resource
 * bundle class, a bundle key, a source id and optional substitution values. validateIDToken
 * declares it among the exceptions it may throw.
 */
package com.talrero.is.oidc;

import com.wm.app.b2b.server.AccessException;

/**
 * OpenIDRequest requires third party authentication
 */
public class ThirdPartyAuthRequiredException extends AccessException
{
    private static final long serialVersionUID = 1L;

    public ThirdPartyAuthRequiredException()
    {
        super();
    }

    public ThirdPartyAuthRequiredException(Throwable t)
    {
        super(t);
    }

    public ThirdPartyAuthRequiredException(String msg)
    {
        super(msg);
    }

    public ThirdPartyAuthRequiredException(Class bundleClass, String bundleKey, String sourceId, String parameter)
    {
        super(bundleClass, bundleKey, sourceId, parameter);
    }

    public ThirdPartyAuthRequiredException(Class bundleClass, String bundleKey, String sourceId)
    {
        super(bundleClass, bundleKey, sourceId);
    }

    public ThirdPartyAuthRequiredException(Class bundleClass, String bundleKey, String sourceId, Object[] subs)
    {
        super(bundleClass, bundleKey, sourceId, subs);
    }
}
