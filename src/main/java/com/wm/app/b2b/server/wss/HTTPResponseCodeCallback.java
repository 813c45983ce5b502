/*
 * Lets other code choose the HTTP status of a SOAP response through a callback that returns a
 * fixed code and reason pair.
 */
package com.wm.app.b2b.server.wss;

import org.apache.axis2.context.MessageContext;

/**
 * Chooses the HTTP status of a SOAP response; set on the out message context under
 * "HTTP_RESPONSE_CODE_CALLBACK" by whoever wants a status other than the stack's own.
 */
public interface HTTPResponseCodeCallback {

	/** The status for the response, or null to keep the stack's. */
	ResponseCode getResponseCode(MessageContext outMessageContext);

	/** An HTTP status code with its reason phrase. */
	class ResponseCode {
		/**
		 * Both fields are final, so a ResponseCode never changes once made.
		 */
		private final int responseCode;
		private final String responseMessage;

		public ResponseCode(int responseCode, String responseMessage) {
			this.responseCode = responseCode;
			this.responseMessage = responseMessage;
		}

		public int getResponseCode() {
			return responseCode;
		}

		public String getResponseMessage() {
			return responseMessage;
		}
	}
}
