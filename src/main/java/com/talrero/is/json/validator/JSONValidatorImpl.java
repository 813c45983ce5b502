/*
 * Validates a JSON payload against a schema using the fge json-schema-validator library. The
 * constructor parses and compiles the schema once. validate parses the payload and runs the
 * compiled schema. For every ERROR-level processing message, it picks a MessageGenerator by the
 * message's keyword to get the code and text, and takes the instance pointer as the path. Parse
 * and processing failures are rethrown as ServiceException.
 */
package com.talrero.is.json.validator;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.github.fge.jackson.JsonLoader;
import com.github.fge.jsonschema.core.exceptions.ProcessingException;
import com.github.fge.jsonschema.core.report.LogLevel;
import com.github.fge.jsonschema.core.report.ProcessingMessage;
import com.github.fge.jsonschema.core.report.ProcessingReport;
import com.github.fge.jsonschema.main.JsonSchema;
import com.github.fge.jsonschema.main.JsonSchemaFactory;
import com.talrero.is.json.JSONSchema;
import com.wm.app.b2b.server.ServiceException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Iterator;

/**
 * This class is the Implementation class of JSON Schema Validator.
 *
 */
public class JSONValidatorImpl implements JSONValidator {

	private static final String INSTANCE = "instance";
	private static final String POINTER = "pointer";
	private JsonSchema jsonSchema = null;
	/**
	 * Each validator holds its own default fge factory, used only to compile the schema in init.
	 */
	final JsonSchemaFactory factory = JsonSchemaFactory.byDefault();
	private static String KEYWORD = "keyword";
 	
	JSONValidatorImpl(JSONSchema schema) throws ServiceException {
		init(schema);
	}

	private void init(JSONSchema schemaInput) throws ServiceException {
		try {
			JsonNode schemaNode = JsonLoader.fromString(schemaInput.getSchema());
			jsonSchema = factory.getJsonSchema(schemaNode);
		} catch (IOException | ProcessingException e) {
			String errorMessage = e.getLocalizedMessage();
			if(e instanceof UnknownHostException) {
				errorMessage = "Unknown Host : " + e.getLocalizedMessage();
			}
			if(e instanceof FileNotFoundException) {
				errorMessage = "Invalid Location : " + e.getMessage();
			}
			throw new ServiceException(errorMessage);
		}
	}

	@Override
	public ValidationReport validate(JSONPayload payload) throws ServiceException {
		String jsonPayload = payload.getJSONString();
		ValidationReport vReport = new ValidationReport();
		try {
			
			MessageGeneratorFactory factory = MessageGeneratorFactory.getInstance();

			// The payload is reparsed on every call; the compiled schema is shared across calls.
			JsonNode instance = JsonLoader.fromString(jsonPayload);
			ProcessingReport pReport = jsonSchema.validate(instance);
			
			Iterator<ProcessingMessage> iterator = pReport.iterator();
			while(iterator.hasNext()) {
				ProcessingMessage pMessage = iterator.next();
				// Warning and info messages are skipped, so they never make the report invalid.
				if(pMessage != null && pMessage.getLogLevel().equals(LogLevel.ERROR)) {
					JsonNode messageNode = pMessage.asJson();
					
					// The message's "keyword" field names the failed schema keyword. For example,
					// "required" selects RequiredMessage, and the default getCode maps it to
					// JSV17.
					String keyword = messageNode.get(KEYWORD).asText();
					MessageGenerator messageGenerator = factory.createMessageGenerator(keyword);
					JSVCode code = messageGenerator.getCode(keyword, messageNode);
					// The path is the JSON Pointer into the payload where the error occurred, for
					// example "/address/zip", or "" for the root.
					String path = getPath(messageNode);
					ValidationMessage vMessage = new ValidationMessage(code.name(), messageGenerator.getMessage(code, messageNode), path);
					vReport.addValidationMessage(vMessage);
				}
			}
		} catch (IOException | ProcessingException e) {
			// A malformed payload gives the parser's message plus its position, for example "...
			// at Line Number : 3 and Column Number : 12". Without an original message, a fixed
			// text is used.
			if(e instanceof JsonParseException) {
				JsonParseException jpe = (JsonParseException) e;
				String origMessage = jpe.getOriginalMessage();
				String location = "";
				if(origMessage != null) {
					if(jpe.getLocation()!=null) {
						int colNumber = jpe.getLocation().getColumnNr();
						int lineNumber = jpe.getLocation().getLineNr();
						location = " at Line Number : " + lineNumber + " and Column Number : " + colNumber; 
					}
					throw new ServiceException(origMessage+location);
				}else {
					throw new ServiceException("Exception while parsing the json content.");
				}
			}
			// Any other IO or processing failure passes on only its message.
			throw new ServiceException(e.getMessage());
		} 

		return vReport;
	}

	private String getPath(JsonNode jsonNode) {
		// Reads instance.pointer from the fge message node.
		String path = jsonNode.get(INSTANCE).get(POINTER).asText();
		return path; 
	}
}
