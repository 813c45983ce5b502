package com.talrero.is.json.validator;

import com.wm.app.b2b.server.ServiceException;

/**
 * This interface represents the JSON Validator.
 *
 */
public interface JSONValidator {
	
	/**
	 * Implementations return a report of violations and throw only when the payload or schema
	 * cannot be processed.
	 */
	ValidationReport validate(JSONPayload payload) throws ServiceException;
	
	/**
	 * EVERIT selects JsonValidatorEverit and FGE selects JSONValidatorImpl.
	 */
	enum parser{
		EVERIT, FGE
	}
}
