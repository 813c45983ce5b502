/*
 * Returns the localized uniqueItems failure text, chosen only by the code name with every "JSV"
 * removed.
 */
package com.talrero.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.talrero.is.json.resources.JSONValidatorBundle;
import com.talrero.is.json.validator.JSVCode;
import com.talrero.is.json.validator.MessageGenerator;
import com.wm.util.LocalizedMessage;

public class UniqueItemsMessage implements MessageGenerator {
	
	/**
	 * No format arguments are supplied, so the bundle entry is returned as stored and the error
	 * node is never read or checked.
	 */
	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		// arguments are not needed
		return new LocalizedMessage(JSONValidatorBundle.class.getName(), code.name().replaceAll("JSV", ""), JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage();
	}
}
