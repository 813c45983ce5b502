/*
 * Produces localized property-count failure text from the error node's "found" and "required"
 * members; the same class serves whichever code the caller passes.
 */
package com.talrero.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.talrero.is.json.resources.JSONValidatorBundle;
import com.talrero.is.json.validator.JSVCode;
import com.talrero.is.json.validator.MessageGenerator;
import com.wm.util.LocalizedMessage;

public class MinMaxPropertiesMessage implements MessageGenerator {
	private static final String KEY_FOUND = "found";
	private static final String KEY_REQUIRED = "required";
	
	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		// Both members are JSON text; a missing one throws NullPointerException before any bundle
		// lookup.
		String found = jsonNode.get(KEY_FOUND).toString();
		String required = jsonNode.get(KEY_REQUIRED).toString();

		// Arguments are {required, found}, so the expected count fills the first placeholder
		// regardless of the code.
		return new LocalizedMessage(JSONValidatorBundle.class.getName(), code.name().replaceAll("JSV", ""), new Object[] {required, found}, JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage();
	}
}
