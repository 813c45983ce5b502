/*
 * A JAAS login failure that can also carry a system claim set, so code that catches it can read
 * claims gathered before the login failed.
 */
package com.talrero.is.oauth;

import com.wm.app.b2b.server.auth.jaas.SystemClaimSet;

import javax.security.auth.login.LoginException;

public class ClaimsLoginException extends LoginException
{
	/**
	 * Neither constructor sets this, so it stays null until setSystemClaimsSet is called.
	 */
	SystemClaimSet systemClaimSet;

	public ClaimsLoginException ()
	{
		super ();
	}

	public ClaimsLoginException (String msg)
	{
		super (msg);
	}

	public SystemClaimSet getSystemClaimsSet ()
	{
		return this.systemClaimSet;
	}

	public void setSystemClaimsSet (SystemClaimSet systemClaimSet)
	{
		this.systemClaimSet = systemClaimSet;
	}

}
