/*
 * Holds shared security token key names; the container key is the base key with "_iLiveContainer"
 * appended.
 */
package com.wm.app.b2b.server.auth.jaas;

/**
 * This interface is meant to be implemented by those classes which want to define some common constants.
 */
public interface LoginModuleConstants {
	public  static final String SAG_SECURITY_TOKEN = "WebmethodsSecurityToken";
	
	public  static final String SAG_SECURITY_TOKEN_ILIVE_CONTAINER = SAG_SECURITY_TOKEN+ "_iLiveContainer";
}
