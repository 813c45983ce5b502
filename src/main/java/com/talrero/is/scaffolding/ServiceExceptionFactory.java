package com.talrero.is.scaffolding;

import com.talrero.is.scaffolding.util.MessageFactory;
import com.wm.app.b2b.server.ServiceException;

import java.util.function.Function;

/**
 * A factory for ServiceException implementations
 *
 */
public final class ServiceExceptionFactory {

	private ServiceExceptionFactory() {
	}

	/**
	 * Generic exception creator method
	 * @param supplier serviceException supplier
	 * @param key message key
	 * @param args message arguments
	 * @return a service exception
	 */
	public static <X extends Exception> X create(Function<String, X> supplier, int key, Object... args) {
		// The key must exist in MessageFactory's catalogue. The arguments are passed through
		// unchanged to fill that message's placeholders.
		String msg = MessageFactory.formatMessage(key, args);
		return supplier.apply(msg);
	}

	/**
	 * Creates WM ServiceException.
	 * @param key message key
	 * @param args message arguments
	 * @return ServiceException
	 */
	public static ServiceException create(int key, Object... args) {
		// This uses ServiceException's constructor that takes a String message, so the formatted
		// text becomes the exception message.
		return create(ServiceException::new, key, args);
	}

	/**
	 * Creates a ServiceException for missing parameters
	 * @param paramName name of missing parameter
	 * @return ServiceException
	 */
	public static ServiceException missingParam(Object paramName) {
		// 39: missing parameter message key
		return create(39, paramName);
	}
}
