/*
 * Logs the portal invalid-swagger message with the host and obj[0] no matter which target is
 * meant, because there is no type-tag check. obj needs one entry.
 */
package com.talrero.is.metadata.api.exception;

import com.talrero.is.metadata.api.APIConnection;
import com.talrero.is.metadata.resources.APMessageBundle;
import com.talrero.is.metadata.util.APLog;

public class InvalidSwaggerException extends AbstractException {

	private static final long serialVersionUID = 1L;

	public InvalidSwaggerException(APIConnection connection, String... obj) {
		super(connection, obj);
	}
	
	protected void log(APIConnection connection, String... obj){
		APLog.error(APMessageBundle.API_PORTAL_INVALID_SWAGGER, connection.getHost(), obj[0]);
	}
}
