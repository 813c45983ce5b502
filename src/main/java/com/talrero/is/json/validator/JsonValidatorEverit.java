/*
 * Validates payloads with a schema loaded through the jsonschema package's SchemaLoader, whose
 * Schema reports failures by throwing a ValidationException tree. The constructor rejects a blank
 * schema, parses it with JSONSchema's object mapper and loads it. validate parses the payload with
 * IDataJSONCoder's mapper. On ValidationException, it flattens up to two levels of causing
 * exceptions into ValidationMessages: the code comes from JSVCode.getCode on the keyword, and the
 * path is the schema location, or the violation pointer when that is null. Schema and payload
 * parse errors are rethrown as ServiceException with localized journal messages.
 */
package com.talrero.is.json.validator;

import com.fasterxml.jackson.core.JsonParseException;
import com.talrero.is.json.JSONSchema;
import com.talrero.is.json.resources.JSONValidatorBundle;
import com.talrero.is.jsonschema.JsonSchemaUtil;
import com.talrero.is.jsonschema.Schema;
import com.talrero.is.jsonschema.SchemaException;
import com.talrero.is.jsonschema.ValidationException;
import com.talrero.is.jsonschema.loader.JsonValue;
import com.talrero.is.jsonschema.loader.SchemaLoader;
import com.wm.app.b2b.server.ServiceException;
import com.wm.resources.B2BCoreMsgBundle;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedMessage;
import com.wm.util.coder.IDataJSONCoder;

import java.io.UncheckedIOException;
import java.util.List;
import java.util.ResourceBundle;

/**
 * This class is the custom implementation of JSON Schema Validator to handle
 * meta validations.
 *
 */
public class JsonValidatorEverit implements JSONValidator {
	/**
	 * Bundle used with the CORSVC message ids below to build localized error strings through
	 * JournalLogger.
	 */
	private final static ResourceBundle _bundle = new B2BCoreMsgBundle();
	public static final String VALIDATION_FAILED_CODE = "30";
	public static final int CORSVC0039 = 39;
	public static final int CORSVC0040 = 40;
	public static final int CORSVC0042 = 42;

	/**
	 * Loaded once in the constructor and reused by every validate call.
	 */
	Schema jSchema;

	public JsonValidatorEverit(JSONSchema schema) throws ServiceException {
		try {

			String jsonString = schema.getSchema();

			// Checked before parsing, so an empty or whitespace-only schema gets its own message
			// instead of a parse error.
			if (jsonString == null || jsonString.trim().isEmpty()) {
				// This is thrown inside the try, so the final catch of Exception rewraps it as a
				// new ServiceException that carries only its message.
				throw new ServiceException(JournalLogger.getString(_bundle, 62, CORSVC0039, null));
			}

			JsonValue schemaJson = JsonValue
					.ofSchema(JsonSchemaUtil.stringToNode(schema.getSchema(), JSONSchema.createObjectMapper()));

			jSchema = SchemaLoader.load(schemaJson);
		} catch (UncheckedIOException ucioe) {
			// Parse failures arrive as an UncheckedIOException wrapping a JsonParseException. The
			// cause's own message, which includes the parser's position, is used in preference to
			// the wrapper's.
			if (ucioe.getCause() instanceof JsonParseException) {
				throw new ServiceException(getMessage(CORSVC0040, ucioe.getCause().getMessage()));
			}
			throw new ServiceException(getMessage(CORSVC0040, ucioe.getMessage()));
		} catch (SchemaException invalidSchemaException) {
			throw new ServiceException(getMessage(CORSVC0040, invalidSchemaException.getMessage()));

		} catch (Exception e) {
			throw new ServiceException(e.getMessage());
		}
	}

	@Override
	public ValidationReport validate(JSONPayload payload) throws ServiceException {
		ValidationReport vReport = new ValidationReport();
		try {
			// A valid payload returns normally and leaves the report empty, which isValid reports
			// as valid.
			jSchema.validate(JsonValue.of(JsonSchemaUtil.stringToNode(payload.getJSONString(), IDataJSONCoder.createObjectMapper())));
		} catch (ValidationException ve) {
			// Flattening: each direct cause that has its own causes contributes those children
			// instead of itself, and deeper levels are not expanded. For example, a root with
			// causes A (leaf) and B (children B1, B2) gives three messages: A, B1 and B2.
			if (!ve.getCausingExceptions().isEmpty()) {
				ValidationMessage vMessage = null;
				String schemaLocation = null;
				List<ValidationException> allExceptions = ve.getCausingExceptions();
				for (ValidationException ex : allExceptions) {
					if (!ex.getCausingExceptions().isEmpty()) {
						for (ValidationException e : ex.getCausingExceptions()) {
							// The schema location is preferred; the pointer into the payload is
							// used only when no schema location is set.
							if (e.getSchemaLocation() != null) {
								schemaLocation = e.getSchemaLocation();
							} else {
								schemaLocation = e.getPointerToViolation();
							}
							vMessage = new ValidationMessage(JSVCode.getCode(e.getKeyword()).name(), getValidationMessage(e.getErrorMessage()),
									schemaLocation);
							vReport.addValidationMessage(vMessage);
						}
					} else {

						if (ex.getSchemaLocation() != null) {
							schemaLocation = ex.getSchemaLocation();
						} else {
							schemaLocation = ex.getPointerToViolation();
						}
						vMessage = new ValidationMessage(JSVCode.getCode(ex.getKeyword()).name(), getValidationMessage(ex.getErrorMessage()), schemaLocation);

						vReport.addValidationMessage(vMessage);
					}
				}
			} else {
				// With no causing exceptions, the root exception itself becomes the single
				// message.
				String schemaLocation = null;
				if (ve.getSchemaLocation() != null) {
					schemaLocation = ve.getSchemaLocation();
				} else {
					schemaLocation = ve.getPointerToViolation();
				}
				vReport.addValidationMessage(new ValidationMessage(JSVCode.getCode(ve.getKeyword()).name(), getValidationMessage(ve.getErrorMessage()),
						schemaLocation));
			}
		} catch (UncheckedIOException ucioe) {
			// Payload parse errors use id CORSVC0042, while schema parse errors in the constructor
			// use CORSVC0040.
			if (ucioe.getCause() instanceof JsonParseException) {
				throw new ServiceException(getMessage(CORSVC0042, ucioe.getCause().getMessage()));
			}
			throw new ServiceException(getMessage(CORSVC0042, ucioe.getMessage()));
		} catch (Exception e) {
			throw new ServiceException(e.getMessage());
		}

		return vReport;

	}

	/**
	 * Formats a journal message from the bundle, inserting the given text as its single argument.
	 */
	private String getMessage(int code, String message) {
		return JournalLogger.getString(_bundle, 62, code, new Object[] { message });
	}

	/**
	 * Wraps the validator's text in the localized "validation failed" message, code "30", from
	 * JSONValidatorBundle.
	 */
	private String getValidationMessage(String message) {
		return new LocalizedMessage(JSONValidatorBundle.class.getName(), VALIDATION_FAILED_CODE, new Object[] { message },
				JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage();
	}

	/**
	 * Passes all texts as one array argument to the same localized message.
	 */
	private String getValidationMessage(List<String> messageList) {
		String[] messages = messageList.toArray(new String[0]);
		return new LocalizedMessage(JSONValidatorBundle.class.getName(), VALIDATION_FAILED_CODE, new Object[] { messages },
				JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage();
	}

}
