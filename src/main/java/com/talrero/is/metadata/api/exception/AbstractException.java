/*
 * Base class for the publishing exceptions. Each one logs its error when it is constructed instead
 * of when it is caught. One constructor wraps a cause and logs an internal error itself. The other
 * passes the connection and arguments to the overridable log method.
 */
package com.talrero.is.metadata.api.exception;

import com.talrero.is.metadata.api.APIConnection;
import com.talrero.is.metadata.api.APIPortalConstants;
import com.talrero.is.metadata.resources.APMessageBundle;
import com.talrero.is.metadata.util.APLog;

public abstract class AbstractException extends Exception {
	
	private static final long serialVersionUID = 1L;

	/**
	 * obj needs at least two entries, or indexing throws. Any obj[0] other than the portal tag
	 * logs the gateway message.
	 */
	public AbstractException(Exception e, String... obj){
		if(obj[0].equalsIgnoreCase(APIPortalConstants.TYPE_API_PORTAL)){
			APLog.error(APMessageBundle.API_PORTAL_INTERNAL_ERROR, obj[1], e.getMessage());
		}else{
			APLog.error(APMessageBundle.API_GATEWAY_INTERNAL_ERROR, obj[1], e.getMessage());
		}
	}
	
	public AbstractException(APIConnection connection, String... obj){
		// log runs inside the superclass constructor, before any subclass fields are set up, so
		// overrides must use only their arguments.
		log(connection, obj);
	}
	
	/**
	 * This default does nothing.
	 */
	protected void log(APIConnection connection, String... arg){
		//Subclasses log the specific error
	}

}
