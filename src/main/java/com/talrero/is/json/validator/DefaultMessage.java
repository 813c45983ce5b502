/*
 * Returns the "message" field of the given JSON node as the validation text, ignoring the code.
 */
package com.talrero.is.json.validator;

import com.fasterxml.jackson.databind.JsonNode;

public class DefaultMessage implements MessageGenerator{

	private String KEY_MESSAGE="message";
	
	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		return jsonNode.get(KEY_MESSAGE).asText();
	}
}
