/*
 * Builds localized pattern failure text from the error node's "regex" and the checked "string".
 */
package com.talrero.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.talrero.is.json.resources.JSONValidatorBundle;
import com.talrero.is.json.validator.JSVCode;
import com.talrero.is.json.validator.MessageGenerator;
import com.wm.util.LocalizedMessage;

public class PatternMessage implements MessageGenerator {
	private static final String KEY_REGEX = "regex";
	private static final String KEY_STRING = "string";
	
	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		// toString keeps JSON form, so both values appear in quotes and backslashes in the regex
		// appear escaped, for example "\\d+".
		String regex = jsonNode.get(KEY_REGEX).toString();
		String string = jsonNode.get(KEY_STRING).toString();

		// Arguments are {string, regex}, the reverse of read order, so the checked string fills
		// the first placeholder.
		return new LocalizedMessage(JSONValidatorBundle.class.getName(), code.name().replaceAll("JSV", ""), new Object[] {string, regex}, JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage();
	}
}
