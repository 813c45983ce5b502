/*
 * Builds a validator for a schema from a lazily created single factory instance. FGE selects
 * JSONValidatorImpl, while EVERIT and any other value select JsonValidatorEverit.
 */
package com.talrero.is.json.validator;

import com.talrero.is.json.JSONSchema;
import com.wm.app.b2b.server.ServiceException;

/**
 * This class acts as factory for creating the JSON Schema implementation
 * specific requirements.
 *
 */
public class JSONValidatorFactory {

	private JSONValidatorFactory() {
	}

	private static JSONValidatorFactory jsonValidatorFactory = null;

	/**
	 * The instance is created on the first call and reused afterwards.
	 */
	public static JSONValidatorFactory getInstance() {
		if(jsonValidatorFactory == null) {
			jsonValidatorFactory = new JSONValidatorFactory();
		}
		return jsonValidatorFactory;
	}

	/**
	 * Package-private, so only classes in this package, such as JSONValidatorFacade, obtain
	 * validators here.
	 */
	JSONValidator createValidator(JSONSchema schema, JSONValidator.parser type) throws ServiceException {
		switch(type) {
		case FGE:
			return new JSONValidatorImpl(schema);
		case EVERIT:
			return new JsonValidatorEverit(schema);
		default:
			return new JsonValidatorEverit(schema);
		}
	}
}
