/*
 * Static helpers around Jackson parsing; the class cannot be instantiated.
 */
package com.talrero.is.jsonschema;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Helpers for reading JSON text into Jackson trees for schema loading and validation.
 */
public final class JsonSchemaUtil {

	private JsonSchemaUtil() {
	}

	/**
	 * Parses the text with the given mapper; a parse failure comes out as UncheckedIOException
	 * whose cause is the parser's exception.
	 */
	public static JsonNode stringToNode(String json, ObjectMapper mapper) {
		try {
			// Uses the caller's mapper, so its parsing settings apply. The unchecked wrapper lets
			// this be called where checked exceptions are not allowed, such as inside lambdas.
			return mapper.readTree(json);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
