/*
 * Produces localized text for minimum violations and chooses between the inclusive and exclusive
 * error codes. getCode and getMessage apply the same exclusiveMinimum test to the error node, so
 * when the flag is true the code is looked up under the "exclusiveMinimum" keyword and the message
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

public class MinimumMessage implements MessageGenerator {
	private static final String KEY_FOUND = "found";
	private static final String KEY_MINIMUM = "minimum";
	private static final String KEY_EXCLUSIVE_MINIMUM = "exclusiveMinimum";
	
	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		// "minimum" is needed on both paths and is read as JSON text, so 5 becomes "5".
		String minimum = jsonNode.get(KEY_MINIMUM).toString();
		JsonNode exclusiveMinimum = jsonNode.get(KEY_EXCLUSIVE_MINIMUM);
		LocalizedMessage localizedMessage = null;
		
		// The flag is optional: when absent, the inclusive path runs; otherwise its text, such as
		// "true" for a JSON true, is judged by StringUtils.toBool.
		if (exclusiveMinimum != null && StringUtils.toBool(exclusiveMinimum.asText())) {
			localizedMessage = new LocalizedMessage(JSONValidatorBundle.class.getName(), code.name().replaceAll("JSV", ""), new Object[] {minimum}, JSONValidatorBundle.class.getClassLoader());
		} else {
			// "found" is read only on the inclusive path, so an exclusive error node need not
			// carry it.
			String found = jsonNode.get(KEY_FOUND).toString();
			localizedMessage = new LocalizedMessage(JSONValidatorBundle.class.getName(), code.name().replaceAll("JSV", ""), new Object[] {minimum, found}, JSONValidatorBundle.class.getClassLoader());
		}
		return localizedMessage.getLocalizedMessage();
	}
	
	/**
	 * Example: {"minimum":5,"exclusiveMinimum":true} gives the code for "exclusiveMinimum" and
	 * getMessage formats {"5"}; with the flag false or absent, the keyword's code and {minimum,
	 * found} are used.
	 */
	@Override
	public JSVCode getCode(String keyword, JsonNode jsonNode) {
		JsonNode exclusiveMinimum = jsonNode.get(KEY_EXCLUSIVE_MINIMUM);
		JSVCode code = JSVCode.getCode(keyword);
		if (exclusiveMinimum != null && StringUtils.toBool(exclusiveMinimum.asText())) {
			code = JSVCode.getCode(KEY_EXCLUSIVE_MINIMUM);
		}
		return code;
	}
}
