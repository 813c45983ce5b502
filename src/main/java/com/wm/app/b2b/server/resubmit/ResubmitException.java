/*
 * Carries Resubmission's joined failure text, one line per failed service, as a ServerException
 * message.
 */
package com.wm.app.b2b.server.resubmit;

import com.wm.util.ServerException;

/**
 * A resubmitted service run failed.
 */
public class ResubmitException extends ServerException {
	private static final long serialVersionUID = 1L;

	public ResubmitException(String msg) {
		super(msg);
	}
}
