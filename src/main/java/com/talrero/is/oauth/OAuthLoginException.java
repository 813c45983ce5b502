/*
 * A LoginException subtype, built with or without a message and catchable as its parent.
 */
package com.talrero.is.oauth;

import javax.security.auth.login.LoginException;

public class OAuthLoginException extends LoginException {

	public OAuthLoginException( ) {}
	
	public OAuthLoginException(String msg){
		super(msg);
	}
	
}
