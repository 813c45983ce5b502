/*
 * Builds localized anyOf failure text with a single argument, the error node's "nrSchemas" member
 * serialized as JSON.
 */
package com.talrero.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.talrero.is.json.resources.JSONValidatorBundle;
import com.talrero.is.json.validator.JSVCode;
import com.talrero.is.json.validator.MessageGenerator;
import com.wm.util.LocalizedMessage;

public class AnyOfMessage implements MessageGenerator {
	private static final String KEY_NUM_SCHEMAS = "nrSchemas";
	
	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		String nrSchemas = jsonNode.get(KEY_NUM_SCHEMAS).toString();
		
		// A lone String is passed here where most generators pass an Object array; the key is the
		// code name stripped of each "JSV".
		return new LocalizedMessage(JSONValidatorBundle.class.getName(), code.name().replaceAll("JSV", ""), nrSchemas, JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage();
	}
}
