package com.talrero.is.json.validator;

import com.talrero.is.json.JSONSchema;
import com.wm.app.b2b.server.ServiceException;

/**
 * This class acts as a wrapper for all the JSON processing.
 * @exclude
 */
public class JSONValidatorFacade {

	/**
	 * A new validator is built, and the schema parsed, on every call. Nothing is cached between
	 * validations.
	 */
	public ValidationReport validate(JSONSchema schema,JSONPayload payload, JSONValidator.parser type) throws ServiceException{
		JSONValidatorFactory factory = JSONValidatorFactory.getInstance();
		JSONValidator validator = factory.createValidator(schema, type);
		return validator.validate(payload);
	}
}
