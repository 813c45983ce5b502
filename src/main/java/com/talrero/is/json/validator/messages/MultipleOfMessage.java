/*
 * Builds localized multipleOf failure text from the error node's "divisor" and the checked
 * "value".
 */
package com.talrero.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.talrero.is.json.resources.JSONValidatorBundle;
import com.talrero.is.json.validator.JSVCode;
import com.talrero.is.json.validator.MessageGenerator;
import com.wm.util.LocalizedMessage;

public class MultipleOfMessage implements MessageGenerator {
	private static final String KEY_DIVISOR = "divisor";
	private static final String KEY_VALUE = "value";
	
	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		// Both members are serialized as JSON text; an absent one makes get return null and throws
		// NullPointerException.
		String divisor = jsonNode.get(KEY_DIVISOR).toString();
		String value = jsonNode.get(KEY_VALUE).toString();

		// Arguments are {value, divisor}, the reverse of read order, so the checked value fills
		// the first placeholder.
		return new LocalizedMessage(JSONValidatorBundle.class.getName(), code.name().replaceAll("JSV", ""), new Object[] {value, divisor}, JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage();
	}
}
