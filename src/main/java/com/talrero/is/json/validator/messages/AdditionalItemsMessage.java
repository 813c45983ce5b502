/*
 * Turns an additional-items error node into localized text by reading its "found" and "allowed"
 * members and formatting them with the JSONValidatorBundle resources.
 */
package com.talrero.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.talrero.is.json.resources.JSONValidatorBundle;
import com.talrero.is.json.validator.JSVCode;
import com.talrero.is.json.validator.MessageGenerator;
import com.wm.util.LocalizedMessage;

public class AdditionalItemsMessage implements MessageGenerator {
	private static final String KEY_ALLOWED = "allowed";
	private static final String KEY_FOUND = "found";
	
	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		// JsonNode.toString yields JSON text, so string values keep their quotes; if a member is
		// absent, get returns null and this throws NullPointerException.
		String found = jsonNode.get(KEY_FOUND).toString();
		String allowed = jsonNode.get(KEY_ALLOWED).toString();

		// Arguments go in as {allowed, found}, the reverse of read order, so the bundle pattern's
		// first placeholder receives the allowed value.
		return new LocalizedMessage(JSONValidatorBundle.class.getName(), code.name().replaceAll("JSV", ""), new Object[] {allowed, found}, JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage();
	}
}
