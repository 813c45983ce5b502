/*
 * Flags a message context as refused through a Boolean property and reads the flag back.
 */
package com.wm.app.b2b.server.wss.auth;

import org.apache.axis2.context.MessageContext;

/**
 * Marks a SOAP request whose caller was refused access, so that the transport answers it 401.
 */
public class AuthorizationHandler {

	private static final String ACCESS_DENIED = "wm.wss.accessDenied";

	public static void setAccessDenied(MessageContext msgContext) {
		msgContext.setProperty(ACCESS_DENIED, Boolean.TRUE);
	}

	public static boolean wasAccessDenied(MessageContext msgContext) {
		// An absent or non-Boolean property reads as not denied.
		return Boolean.TRUE.equals(msgContext.getProperty(ACCESS_DENIED));
	}
}
