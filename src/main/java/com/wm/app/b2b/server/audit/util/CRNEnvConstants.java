/*
 * Names of environment variables; callers pass name() to System.getenv to read CRN parts and audit
 * values.
 */
package com.wm.app.b2b.server.audit.util;

public enum CRNEnvConstants {
	 
	CLOUD_PROVIDER,	CTYPE, REGION, SCOPE, LOG_SOURCE_TYPE;
			
}
