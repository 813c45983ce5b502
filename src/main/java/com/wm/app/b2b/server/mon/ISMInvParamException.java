/*
 * Failure for a parameter that cannot be taken, still caught as ISMException. Its message is the
 * rejected parameter.
 */
package com.wm.app.b2b.server.mon;

/**
 * A monitoring call was given a parameter it cannot take.
 */
public class ISMInvParamException extends ISMException {

    private static final long serialVersionUID = 1L;

    public ISMInvParamException(String msg) {
        super(msg);
    }
}
