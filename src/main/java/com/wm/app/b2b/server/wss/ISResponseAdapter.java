/*
 * Logs the failure of an asynchronous response to the journal and to the server error log, and
 * rethrows it when the caller asks.
 */
package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.Server;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.util.JournalLogger;

import org.apache.axis2.context.MessageContext;

/**
 * Asynchronous (WS-Addressing) responses that reach the server for a request it sent.
 */
public class ISResponseAdapter {

	/**
	 * An asynchronous response that could not be handled: the failure is logged, since no caller
	 * waits for it; rethrow hands it on as well.
	 */
	public static void handleResponseException(MessageContext msgContext, NSWSDescriptor wsd, Exception e, boolean rethrow) throws Exception {
		// A null descriptor drops the name prefix, so the journal entry holds only the exception's
		// message.
		JournalLogger.logError(9998, 88, (wsd == null ? "" : wsd.getNSName() + ": ") + e.getMessage());
		Server.logError(e);
		if (rethrow) {
			throw e;
		}
	}
}
