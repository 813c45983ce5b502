package com.talrero.is.json.validator;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * This interface represents the generator of the validation message for a
 * JSON schema keyword.
 */
public interface MessageGenerator {

	/**
	 * This is the prefix shared by the JSVCode names.
	 */
	String JSV = "JSV";

	String getMessage(JSVCode code, JsonNode jsonNode);

	/**
	 * By default the code comes from the keyword alone. Implementations may inspect the node to
	 * refine it.
	 */
	default JSVCode getCode(String keyword, JsonNode jsonNode) {
		JSVCode code = JSVCode.getCode(keyword);
		return code;
	}
}
