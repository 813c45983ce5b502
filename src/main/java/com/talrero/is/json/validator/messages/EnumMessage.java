/*
 * Builds localized enum failure text from the rejected "value" and the allowed "enum" list of the
 * error node.
 */
package com.talrero.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.talrero.is.json.resources.JSONValidatorBundle;
import com.talrero.is.json.validator.JSVCode;
import com.talrero.is.json.validator.MessageGenerator;
import com.wm.util.LocalizedMessage;

public class EnumMessage implements MessageGenerator {
	private static final String KEY_VALUE = "value";
	private static final String KEY_ENUM = "enum";
	
	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		// toString keeps JSON form, so a string value shows in quotes and the allowed list as an
		// array like ["a","b"].
		String value = jsonNode.get(KEY_VALUE).toString();
		String enums = jsonNode.get(KEY_ENUM).toString();

		// Arguments go in as {value, enums}; a missing member throws NullPointerException before
		// formatting.
		return new LocalizedMessage(JSONValidatorBundle.class.getName(), code.name().replaceAll("JSV", ""), new Object[] {value, enums}, JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage();
	}
}
