/*
 * Defines an AccessException subtype in which each of the six constructors hands its arguments to
 * the matching AccessException constructor and then sets severity 1.
 */
package com.wm.app.b2b.server;

public class AuthorizationException
	extends AccessException
{
	private static final long serialVersionUID = 1L;
	
	public AuthorizationException()
	{
		super();
		// The severity is set only after the super constructor returns, so it replaces any
		// severity that constructor may have set.
		setSeverity(1);
	}

	public AuthorizationException(Throwable t)
	{
		super(t);
		setSeverity(1);
	}

public AuthorizationException(String msg) {
	super(msg);
	setSeverity(1);
}
public AuthorizationException( Class bundleClass, String bundleKey, String sourceId, String parameter) {
	super(bundleClass, bundleKey, sourceId, parameter);
	setSeverity(1);
}
public AuthorizationException( Class bundleClass, String bundleKey, String sourceId) {
       super(bundleClass, bundleKey, sourceId);
       setSeverity(1);
}
public AuthorizationException( Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
   super(bundleClass, bundleKey, sourceId, subs);
   setSeverity(1);
}
}
