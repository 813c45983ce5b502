/*
 * Produces localized text for maximum violations and chooses between the inclusive and exclusive
 * error codes. getCode and getMessage apply the same exclusiveMaximum test to the error node, so
 * when the flag is true the code is looked up under the "exclusiveMaximum" keyword and the message
 * carries only the limit; otherwise the keyword's own code is used and the message carries the
 * limit and the found value.
 */
package com.talrero.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.talrero.is.json.resources.JSONValidatorBundle;
import com.talrero.is.json.validator.JSVCode;
import com.talrero.is.json.validator.MessageGenerator;
import com.talrero.sc.StringUtils;
import com.wm.util.LocalizedMessage;

public class MaximumMessage implements MessageGenerator {
	private static final String KEY_FOUND = "found";
	private static final String KEY_MAXIMUM = "maximum";
	private static final String KEY_EXCLUSIVE_MAXIMUM = "exclusiveMaximum";
	
	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		// "maximum" is needed on both paths and is read as JSON text, so 10 becomes "10".
		String maximum = jsonNode.get(KEY_MAXIMUM).toString();
		JsonNode exclusiveMaximum = jsonNode.get(KEY_EXCLUSIVE_MAXIMUM);
		LocalizedMessage localizedMessage = null;
		
		// The flag is optional: when absent, the inclusive path runs; otherwise its text, such as
		// "true" for a JSON true, is judged by StringUtils.toBool.
		if (exclusiveMaximum != null && StringUtils.toBool(exclusiveMaximum.asText())) {
			localizedMessage = new LocalizedMessage(JSONValidatorBundle.class.getName(), code.name().replaceAll("JSV", ""), new Object[] {maximum}, JSONValidatorBundle.class.getClassLoader());
		} else {
			// "found" is read only on the inclusive path, so an exclusive error node need not
			// carry it.
			String found = jsonNode.get(KEY_FOUND).toString();
			localizedMessage = new LocalizedMessage(JSONValidatorBundle.class.getName(), code.name().replaceAll("JSV", ""), new Object[] {maximum, found}, JSONValidatorBundle.class.getClassLoader());
		}
		return localizedMessage.getLocalizedMessage();
	}
	
	/**
	 * Example: {"maximum":10,"exclusiveMaximum":true} gives the code for "exclusiveMaximum" and
	 * getMessage formats {"10"}; with the flag false or absent, the keyword's code and {maximum,
	 * found} are used.
	 */
	@Override
	public JSVCode getCode(String keyword, JsonNode jsonNode) {
		JsonNode exclusiveMaximum = jsonNode.get(KEY_EXCLUSIVE_MAXIMUM);
		JSVCode code = JSVCode.getCode(keyword);
		if (exclusiveMaximum != null && StringUtils.toBool(exclusiveMaximum.asText())) {
			code = JSVCode.getCode(KEY_EXCLUSIVE_MAXIMUM);
		}
		return code;
	}
}
