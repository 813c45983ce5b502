/*
 * Fallback generator that returns the error node's "message" member as text, with no bundle lookup
 * and no use of the code.
 */
package com.talrero.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.talrero.is.json.validator.JSVCode;
import com.talrero.is.json.validator.MessageGenerator;

public class DefaultMessage implements MessageGenerator {
	private String KEY_MESSAGE = "message";

	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		// asText returns the raw string without JSON quotes; a missing "message" member throws
		// NullPointerException.
		return jsonNode.get(KEY_MESSAGE).asText();
	}
}
