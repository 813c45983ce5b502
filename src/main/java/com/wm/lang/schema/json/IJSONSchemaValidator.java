package com.wm.lang.schema.json;

import com.wm.data.IData;
import com.wm.lang.ns.NSField;

/**
 * Validates documents against the JSON schema of a JSON document type.
 */
public interface IJSONSchemaValidator {

	/**
	 * @return the validation result (isValid, errors), null when it could not be had
	 */
	IData validate(IData pipe);

	/**
	 * @return true when the field names a JSON document type
	 */
	boolean isJson(NSField field);
}
