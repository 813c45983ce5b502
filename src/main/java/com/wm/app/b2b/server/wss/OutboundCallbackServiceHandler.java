/*
 * Invokes a named service synchronously and passes it the live message context, so the service can
 * read or change it. Any failure of the invocation reaches the caller as an AxisFault.
 */
package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;

/**
 * Runs the outbound callback service of a consumer descriptor with the message context of a
 * request it sends (or of the response it gets) in the pipeline as "messageContext".
 */
public class OutboundCallbackServiceHandler {

	public static void invokeCallbackService(String serviceName, MessageContext msgContext, boolean isRequest) throws AxisFault {
		// The pipeline holds only messageContext, so the callback gets no other input.
		IData pipeline = IDataFactory.create(new Object[][] {{"messageContext", msgContext}});
		try {
			Service.doInvoke(NSName.create(serviceName), pipeline);
		} catch (Exception e) {
			throw AxisFault.makeFault(e);
		}
	}
}
