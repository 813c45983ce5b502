/*
 * Logs an invalid-credentials error when constructed. obj[0] chooses the portal or gateway message
 * and is the only entry read. The portal message includes host, user and tenant, and the gateway
 * message leaves out the tenant.
 */
package com.talrero.is.metadata.api.exception;

import com.talrero.is.metadata.api.APIConnection;
import com.talrero.is.metadata.api.APIPortalConstants;
import com.talrero.is.metadata.resources.APMessageBundle;
import com.talrero.is.metadata.util.APLog;

public class AuthorizationException extends AbstractException {

	public AuthorizationException(APIConnection connection, String... obj) {
		super(connection, obj);
	}

	private static final long serialVersionUID = 1L;
	
	protected void log(APIConnection connection, String... obj){
		if(obj[0].equalsIgnoreCase(APIPortalConstants.TYPE_API_PORTAL)){
			APLog.error(APMessageBundle.API_PORTAL_INVALID_AUTH, connection.getHost(), connection.getUserName(),connection.getTenant());
		}else{
			APLog.error(APMessageBundle.API_GATEWAY_INVALID_AUTH, connection.getHost(), connection.getUserName());
		}
	}

}
