/*
 * Builds localized type-mismatch text from the error node's "expected" and "found" members.
 */
package com.talrero.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.talrero.is.json.resources.JSONValidatorBundle;
import com.talrero.is.json.validator.JSVCode;
import com.talrero.is.json.validator.MessageGenerator;
import com.wm.util.LocalizedMessage;

public class TypeMessage implements MessageGenerator {
	private static final String KEY_FOUND = "found";
	private static final String KEY_EXPECTED = "expected";
	
	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		// Both values are JSON text, so a type name appears quoted and an expected list appears as
		// an array.
		String expected = jsonNode.get(KEY_EXPECTED).toString();
		String found = jsonNode.get(KEY_FOUND).toString();

		// Arguments are {found, expected}, the reverse of read order, so the actual type fills the
		// first placeholder.
		return new LocalizedMessage(JSONValidatorBundle.class.getName(), code.name().replaceAll("JSV", ""), new Object[] {found, expected}, JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage();
	}
}
