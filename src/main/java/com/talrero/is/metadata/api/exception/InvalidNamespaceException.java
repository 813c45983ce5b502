/*
 * Logs an invalid-namespace error that names obj[1]. obj[0] chooses the portal or gateway message,
 * so obj needs two entries. The connection is not used.
 */
package com.talrero.is.metadata.api.exception;

import com.talrero.is.metadata.api.APIConnection;
import com.talrero.is.metadata.api.APIPortalConstants;
import com.talrero.is.metadata.resources.APMessageBundle;
import com.talrero.is.metadata.util.APLog;

public class InvalidNamespaceException extends AbstractException {

	private static final long serialVersionUID = 1L;

	public InvalidNamespaceException(APIConnection connection, String... obj) {
		super(connection, obj);
	}
	
	protected void log(APIConnection connection, String... obj){
		if(obj[0].equalsIgnoreCase(APIPortalConstants.TYPE_API_PORTAL)){
			APLog.error(APMessageBundle.API_PORTAL_INVALID_NAMESPACE, obj[1]);
		}else{
			APLog.error(APMessageBundle.API_GATEWAY_INVALID_NAMESPACE, obj[1]);
		}
	}

}
