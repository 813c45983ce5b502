/*
 * Builds localized maxLength failure text from three error node members: the checked "value", the
 * "found" length and the "maxLength" limit.
 */
package com.talrero.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.talrero.is.json.resources.JSONValidatorBundle;
import com.talrero.is.json.validator.JSVCode;
import com.talrero.is.json.validator.MessageGenerator;
import com.wm.util.LocalizedMessage;

public class MaxLengthMessage implements MessageGenerator {
	private static final String KEY_FOUND = "found";
	private static final String KEY_MAXLENGTH = "maxLength";
	private static final String KEY_VALUE = "value";
	
	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		// All three members are required and serialized as JSON, so the string value keeps its
		// surrounding quotes.
		String maxLength = jsonNode.get(KEY_MAXLENGTH).toString();
		String found = jsonNode.get(KEY_FOUND).toString();
		String value = jsonNode.get(KEY_VALUE).toString();

		// Argument order is {value, found, maxLength}, which differs from read order; the bundle
		// pattern depends on these positions.
		return new LocalizedMessage(JSONValidatorBundle.class.getName(), code.name().replaceAll("JSV", ""), new Object[] {value, found, maxLength}, JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage();
	}
}
