/*
 * Base exception for gateway filter failures, the type that processFilter declares. It extends the
 * server's AccessException and only forwards each constructor's arguments to it, so callers that
 * catch AccessException also catch these failures.
 */
package com.talrero.is.enterprisegateway.framework;

import com.wm.app.b2b.server.AccessException;

public class EnterpriseGatewayException extends AccessException {

	/**
	 * A fixed serialization id keeps serialized instances compatible as long as the class's fields
	 * do not change.
	 */
	private static final long serialVersionUID = 3304920813468381143L;
	
	public EnterpriseGatewayException() {
	}

	public EnterpriseGatewayException(String msg) {
		super(msg);
	}

	public EnterpriseGatewayException(Class bundleClass, String bundleKey, String sourceId,
			String parameter) {
		super(bundleClass, bundleKey, sourceId, parameter);
	}

	public EnterpriseGatewayException(Class bundleClass, String bundleKey, String sourceId) {
		super(bundleClass, bundleKey, sourceId);
	}

	@SuppressWarnings("rawtypes")
	public EnterpriseGatewayException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
		super(bundleClass, bundleKey, sourceId, subs);
	}

	public EnterpriseGatewayException(Exception e) {
		super(e);
	}
}
