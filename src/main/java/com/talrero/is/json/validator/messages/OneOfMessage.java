/*
 * Produces localized oneOf failure text from the error node's "nrSchemas" and "matched" members,
 * formatted through JSONValidatorBundle.
 */
package com.talrero.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.talrero.is.json.resources.JSONValidatorBundle;
import com.talrero.is.json.validator.JSVCode;
import com.talrero.is.json.validator.MessageGenerator;
import com.wm.util.LocalizedMessage;

public class OneOfMessage implements MessageGenerator {
	private static final String KEY_NUM_SCHEMAS = "nrSchemas";
	private static final String KEY_MATCHED = "matched";
	
	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		// Both members must exist; a missing one makes get return null and toString throw
		// NullPointerException.
		String nrSchemas = jsonNode.get(KEY_NUM_SCHEMAS).toString();
		String matched = jsonNode.get(KEY_MATCHED).toString();

		// Arguments are {matched, nrSchemas}, so the matched value fills the first placeholder.
		return new LocalizedMessage(JSONValidatorBundle.class.getName(), code.name().replaceAll("JSV", ""), new Object[] {matched, nrSchemas}, JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage();
	}
}
