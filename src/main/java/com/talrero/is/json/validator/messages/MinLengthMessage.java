/*
 * Builds localized minLength failure text from three error node members: the checked "value", the
 * "found" length and the "minLength" limit.
 */
package com.talrero.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.talrero.is.json.resources.JSONValidatorBundle;
import com.talrero.is.json.validator.JSVCode;
import com.talrero.is.json.validator.MessageGenerator;
import com.wm.util.LocalizedMessage;

public class MinLengthMessage implements MessageGenerator {
	private static final String KEY_FOUND = "found";
	private static final String KEY_MINLENGTH = "minLength";
	private static final String KEY_VALUE = "value";
	
	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		// All three members are required and serialized as JSON, so the string value keeps its
		// surrounding quotes.
		String minLength = jsonNode.get(KEY_MINLENGTH).toString();
		String found = jsonNode.get(KEY_FOUND).toString();
		String value = jsonNode.get(KEY_VALUE).toString();

		// Argument order is {value, found, minLength}, which differs from read order; the bundle
		// pattern depends on these positions.
		return new LocalizedMessage(JSONValidatorBundle.class.getName(), code.name().replaceAll("JSV", ""), new Object[] {value, found, minLength}, JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage();
	}
}
