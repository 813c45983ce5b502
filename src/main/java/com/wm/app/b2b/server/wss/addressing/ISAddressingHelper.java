/*
 * Marks an incoming message as server side and, when its descriptor is known, attaches the
 * descriptor and its stack service to the message. It also recognizes a reply by its RelatesTo
 * header.
 */
package com.wm.app.b2b.server.wss.addressing;

import com.wm.app.b2b.server.wss.WSStackUtils;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSDServiceName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;

/**
 * WS-Addressing on the provider side: a request is marked as served by the server and by its
 * descriptor, and a message that relates to an earlier one is an asynchronous response.
 */
public class ISAddressingHelper {

	/** Marks the request as served here, for the descriptor of its URL (whose service it is). */
	public static void setServerSideProperty(WSDServiceName uriDesc, NSWSDescriptor wsd, MessageContext msgContext) throws AxisFault {
		msgContext.setServerSide(true);
		if (wsd != null) {
			msgContext.setProperty(WSStackUtils.WSD_PROPERTY, wsd);
			// getAxisService returns null when the stack serves no service for the descriptor, and
			// the message is then left without one.
			msgContext.setAxisService(WSStackUtils.getAxisService(msgContext.getConfigurationContext(), wsd));
		}
	}

	/** Whether the message is the reply to a request this server sent (it has a wsa:RelatesTo). */
	public static boolean isHandlingAsynchronousResponse(MessageContext msgContext) {
		return msgContext.getRelatesTo() != null;
	}
}
