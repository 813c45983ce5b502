/*
 * Produces localized required-property failure text from the error node's "required" and "missing"
 * members.
 */
package com.talrero.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.talrero.is.json.resources.JSONValidatorBundle;
import com.talrero.is.json.validator.JSVCode;
import com.talrero.is.json.validator.MessageGenerator;
import com.wm.util.LocalizedMessage;

public class RequiredMessage implements MessageGenerator {
	private static String KEY_REQUIRED = "required";
	private static String KEY_MISSING = "missing";
	
	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		// Both members are serialized as JSON, so lists of property names appear as bracketed
		// arrays; an absent one throws NullPointerException.
		String required = jsonNode.get(KEY_REQUIRED).toString();
		String missing = jsonNode.get(KEY_MISSING).toString();

		// Arguments keep read order, {required, missing}; the key is the code name with each "JSV"
		// removed.
		return new LocalizedMessage(JSONValidatorBundle.class.getName(), code.name().replaceAll("JSV", ""), new Object[] {required, missing}, JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage();
	}
}
