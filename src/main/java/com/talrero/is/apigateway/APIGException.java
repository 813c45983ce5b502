package com.talrero.is.apigateway;

import com.wm.app.b2b.server.AccessException;

/**
 * AccessException for the API gateway. Each constructor only passes its arguments to the matching
 * AccessException constructor.
 */
public class APIGException extends AccessException{

	/**
	 * Version of the serialized form. Change it if the fields of this class change incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	/**
     * Default constructor.
     */
    public APIGException() {
        super();
    }

    /**
     * Constructor taking a cause.
     *
     * @param            cause      the cause of the exception being thrown
     */
    public APIGException(Exception cause) {
        super(cause);
    }

    /**
     * Constructor taking explicit information about the exception to be thrown.
     *
     * @param msg  The exception description.
     */
    public APIGException(String msg) {
        super(msg);
    }

    /**
     * Constructor taking explicit information about the exception to be thrown.
     *
     * @param bundleClass The Class of the MessageBundle
     * @param bundleKey The unique message key (from the resource bundle).
     * @param sourceId The message string id.
     * @param parameter The message parameter substitution string (see message format for details).
     */
    public APIGException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        // The parameter is substituted into the message that bundleKey looks up in bundleClass.
        super(bundleClass, bundleKey, sourceId, parameter);
    }

    /**
     * Constructor taking explicit information about the exception to be thrown.
     *
     * @param bundleClass The Class of the MessageBundle
     * @param bundleKey The unique message key (from the resource bundle).
     * @param sourceId The message string id.
     */
    public APIGException(Class bundleClass, String bundleKey, String sourceId) {
        super(bundleClass, bundleKey, sourceId);
    }

    /**
     * Constructor taking explicit information about the exception to be thrown.
     *
     * @param bundleClass The Class of the MessageBundle
     * @param bundleKey The unique message key (from the resource bundle).
     * @param sourceId The message string id.
     * @param subs The message substitution values array
     */
    public APIGException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
        // The subs array gives several substitution values, where the other constructor takes a
        // single parameter string.
        super(bundleClass, bundleKey, sourceId, subs);
    }
}
