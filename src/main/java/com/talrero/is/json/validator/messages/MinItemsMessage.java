/*
 * Produces localized minItems failure text from the error node's "minItems" limit and "found"
 * count.
 */
package com.talrero.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.talrero.is.json.resources.JSONValidatorBundle;
import com.talrero.is.json.validator.JSVCode;
import com.talrero.is.json.validator.MessageGenerator;
import com.wm.util.LocalizedMessage;

public class MinItemsMessage implements MessageGenerator {
	private static final String KEY_MIN_ITEMS = "minItems";
	private static final String KEY_FOUND = "found";
	
	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		// Both members are serialized as JSON text; an absent one makes get return null and throws
		// NullPointerException.
		String found = jsonNode.get(KEY_FOUND).toString();
		String minItems = jsonNode.get(KEY_MIN_ITEMS).toString();

		// Arguments are {minItems, found}, the reverse of read order, so the limit fills the first
		// placeholder.
		return new LocalizedMessage(JSONValidatorBundle.class.getName(), code.name().replaceAll("JSV", ""), new Object[] {minItems, found}, JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage();
	}
}
