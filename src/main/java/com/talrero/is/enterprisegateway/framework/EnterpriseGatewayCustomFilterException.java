/*
 * Exception type for failures raised while a custom filter processes a request. Each constructor
 * passes its arguments unchanged to EnterpriseGatewayException, so message-bundle lookup and
 * wrapping behave exactly as in the parent.
 */
package com.talrero.is.enterprisegateway.framework;

/**
 * Custom filters should throw this exception to reflect the failure in filter processing.
 */
public class EnterpriseGatewayCustomFilterException extends EnterpriseGatewayException {

	private static final long serialVersionUID = 1L;

	public EnterpriseGatewayCustomFilterException() {
	}

	public EnterpriseGatewayCustomFilterException(String msg) {
		super(msg);
	}

	public EnterpriseGatewayCustomFilterException(Class bundleClass, String bundleKey, String sourceId,
			String parameter) {
		super(bundleClass, bundleKey, sourceId, parameter);
	}

	public EnterpriseGatewayCustomFilterException(Class bundleClass, String bundleKey, String sourceId) {
		super(bundleClass, bundleKey, sourceId);
	}

	@SuppressWarnings("rawtypes")
	public EnterpriseGatewayCustomFilterException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
		super(bundleClass, bundleKey, sourceId, subs);
	}

	/**
	 * Wraps another exception so custom filter code can rethrow any failure it catches as a filter
	 * failure.
	 */
	public EnterpriseGatewayCustomFilterException(Exception e) {
		super(e);
	}
}
