/*
 * Converts a Jackson tree into the org.json object model by printing it as JSON text and parsing
 * that text again, and holds the result for the schema loader to pass on.
 */
package com.talrero.is.jsonschema.loader;

import com.fasterxml.jackson.databind.JsonNode;

import org.json.JSONTokener;

/**
 * A JSON value (a schema or an instance) read from a Jackson tree, in the form the validator
 * works on.
 */
public class JsonValue {

	private final Object value;

	private JsonValue(Object value) {
		this.value = value;
	}

	/**
	 * An instance to validate.
	 */
	public static JsonValue of(JsonNode node) {
		// nextValue yields a JSONObject, JSONArray, String, Number, Boolean or JSONObject.NULL, so
		// a true or false schema arrives as a Boolean.
		return new JsonValue(new JSONTokener(node.toString()).nextValue());
	}

	/**
	 * A schema document: an object, or true/false for the schema that allows everything or
	 * nothing.
	 */
	public static JsonValue ofSchema(JsonNode node) {
		return of(node);
	}

	public Object unwrap() {
		return value;
	}
}
