/*
 * Logs a publish failure. The layout of obj depends on its first entry.
 */
package com.talrero.is.metadata.api.exception;

import com.talrero.is.metadata.api.APIConnection;
import com.talrero.is.metadata.api.APIGatewayConstants;
import com.talrero.is.metadata.api.APIPortalConstants;
import com.talrero.is.metadata.resources.APMessageBundle;
import com.talrero.is.metadata.util.APLog;

public class PublishException extends AbstractException {

	private static final long serialVersionUID = 1L;

	public PublishException(APIConnection connection, String... obj) {
		super(connection, obj);
	}

	/**
	 * Portal logs host, obj[1] and obj[2]. CLOUD_API logs only obj[1]. Any other tag is treated as
	 * gateway: if obj[1] is exactly PUBLISH it logs host, obj[2] and obj[3], which needs four
	 * entries; otherwise it logs the update error with obj[2].
	 */
	public void log(APIConnection connection, String... obj) {
		if (obj[0].equalsIgnoreCase(APIPortalConstants.TYPE_API_PORTAL)) {
			APLog.error(APMessageBundle.API_PORTAL_PUBLISH_ERROR, connection.getHost(), obj[1], obj[2]);
		} else if (obj[0].equalsIgnoreCase(APIGatewayConstants.TYPE_CLOUD_API)) {
			APLog.error(APMessageBundle.API_GATEWAY_WRONG_APIID, obj[1]);
		} else {
			if (obj[1].equals(APIGatewayConstants.PUBLISH)) {
				APLog.error(APMessageBundle.API_GATEWAY_PUBLISH_ERROR, connection.getHost(), obj[2], obj[3]);
			} else {
				APLog.error(APMessageBundle.API_GATEWAY_UPDATE_ERROR, obj[2]);
			}
		}
	}
}
