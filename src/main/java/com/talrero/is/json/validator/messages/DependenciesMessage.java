/*
 * Produces localized dependency failure text from the error node's "property" and "missing"
 * members, formatted through JSONValidatorBundle.
 */
package com.talrero.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.talrero.is.json.resources.JSONValidatorBundle;
import com.talrero.is.json.validator.JSVCode;
import com.talrero.is.json.validator.MessageGenerator;
import com.wm.util.LocalizedMessage;

public class DependenciesMessage implements MessageGenerator {
	private static final String KEY_PROPERTY = "property";
	private static final String KEY_MISSING = "missing";
	
	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		// Both values are JSON text, so a property name appears quoted and a list of missing names
		// appears as a bracketed array.
		String property = jsonNode.get(KEY_PROPERTY).toString();
		String missing = jsonNode.get(KEY_MISSING).toString();

		// Arguments keep read order, {property, missing}; the key is the code name with all "JSV"
		// text removed.
		return new LocalizedMessage(JSONValidatorBundle.class.getName(), code.name().replaceAll("JSV", ""), new Object[] {property, missing}, JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage();
	}
}
