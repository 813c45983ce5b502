/*
 * Produces localized maxItems failure text from the error node's "maxItems" limit and "found"
 * count.
 */
package com.talrero.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.talrero.is.json.resources.JSONValidatorBundle;
import com.talrero.is.json.validator.JSVCode;
import com.talrero.is.json.validator.MessageGenerator;
import com.wm.util.LocalizedMessage;

public class MaxItemsMessage implements MessageGenerator {
	private static final String KEY_MAX_ITEMS = "maxItems";
	private static final String KEY_FOUND = "found";
	
	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		// Each member is serialized as JSON text, so a numeric 3 becomes "3"; an absent member
		// throws NullPointerException.
		String found = jsonNode.get(KEY_FOUND).toString();
		String maxItems = jsonNode.get(KEY_MAX_ITEMS).toString();

		// Arguments are {maxItems, found}, the reverse of read order, so the limit fills the first
		// placeholder.
		return new LocalizedMessage(JSONValidatorBundle.class.getName(), code.name().replaceAll("JSV", ""), new Object[] {maxItems, found}, JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage();
	}
}
