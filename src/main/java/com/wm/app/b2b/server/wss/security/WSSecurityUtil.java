/*
 * Turns parse failures and WS-Security failures into AxisFaults that carry a SOAP fault code.
 */
package com.wm.app.b2b.server.wss.security;

import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.ws.security.WSSecurityException;

/**
 * Faults for SOAP requests that failed before or in WS-Security processing.
 */
public class WSSecurityUtil {

	/** A request envelope that is not well formed: a fault with the given code and the parser's reason. */
	public static AxisFault createAxisFaultForOMException(AxisFault fault, QName faultCode) {
		// The new fault takes the original fault's message and cause, but does not wrap the
		// original fault itself.
		return new AxisFault(fault.getMessage(), faultCode, fault.getCause());
	}

	/**
	 * A fault raised by WS-Security processing keeps the security fault code (e.g.
	 * wsse:FailedAuthentication); any other fault is returned as it is, with the receiver code
	 * when it has none.
	 */
	public static AxisFault createAxisFaultForRampartException(AxisFault fault, QName receiverFaultCode) {
		// Walks the cause chain starting from the fault itself and stops at a self-caused
		// throwable; a security exception without a fault code is passed over.
		for (Throwable t = fault; t != null; t = t.getCause()) {
			if (t instanceof WSSecurityException && ((WSSecurityException) t).getFaultCode() != null) {
				return new AxisFault(t.getMessage(), ((WSSecurityException) t).getFaultCode(), t);
			}
			if (t.getCause() == t) {
				break;
			}
		}
		if (fault.getFaultCode() == null) {
			// The fallback sets the code on the given fault in place instead of building a new
			// fault.
			fault.setFaultCode(receiverFaultCode);
		}
		return fault;
	}
}
