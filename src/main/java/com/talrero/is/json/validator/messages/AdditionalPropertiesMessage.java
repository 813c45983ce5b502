/*
 * Formats a localized additional-properties error whose only argument is the node's "unwanted"
 * member.
 */
package com.talrero.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.talrero.is.json.resources.JSONValidatorBundle;
import com.talrero.is.json.validator.JSVCode;
import com.talrero.is.json.validator.MessageGenerator;
import com.wm.util.LocalizedMessage;

public class AdditionalPropertiesMessage implements MessageGenerator {
	private static final String KEY_UNWANTED = "unwanted";
	
	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		// The member is rendered as JSON text, so an array value stays in bracketed form such as
		// ["a","b"] rather than being joined.
		String unwanted = jsonNode.get(KEY_UNWANTED).toString();

		// The bundle key is the code name with every "JSV" occurrence removed by replaceAll, not
		// only a leading one.
		return new LocalizedMessage(JSONValidatorBundle.class.getName(), code.name().replaceAll("JSV", ""), unwanted, JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage();
	}
}
