/*
 * Logs the portal update error with obj[0], obj[1] and the host for any target, because there is
 * no type-tag check. obj needs two entries.
 */
package com.talrero.is.metadata.api.exception;

import com.talrero.is.metadata.api.APIConnection;
import com.talrero.is.metadata.resources.APMessageBundle;
import com.talrero.is.metadata.util.APLog;

public class UUIDException extends AbstractException{
	
	private static final long serialVersionUID = 1L;
	
	public UUIDException(APIConnection connection, String... obj) {
		super(connection, obj);
	}
	
	protected void log(APIConnection connection, String... obj){
		APLog.error(APMessageBundle.API_PORTAL_UDPATE_ERROR, obj[0], obj[1], connection.getHost());
	}

}
