/*
 * Holds what the OpenAPI builders share during one generation: the parsed document and its text,
 * the selected operations, and a counter and maps for inline schemas that get document types of
 * their own. OpenAPIDataBuilder fills the document fields on top of the common RestData fields.
 * The counter and the schema maps start empty and are filled by the builders as they run.
 */
package com.talrero.is.rest.openapi;

import com.talrero.is.rest.OperationDelta;
import com.talrero.is.rest.RestData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.Namespace;
import com.wm.net.HTTPMethod;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.media.Schema;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rest data for building from an OpenAPI 3 document: the parsed model, its text, the selected
 * operations, and the inline schemas that get document types of their own ("_untitled_N").
 */
public class OpenAPIData extends RestData {

	private OpenAPI openAPI;
	private String openAPIContent;
	/**
	 * Keys are paths and values are the methods selected under each; OpenAPIServiceBuilder builds
	 * every operation when this is null or empty.
	 */
	private Map<String, Collection<HTTPMethod>> selectedOperations;
	private OperationDelta operationsDelta;
	/**
	 * This name is used for a content field whose schema has no $ref (see
	 * OpenAPIServiceBuilder.getContentField).
	 */
	private String untitledKey;
	private boolean flattenComposed;
	/**
	 * incrementCounter is a plain pre-increment, so the first call gives 1.
	 */
	private int counter;
	/** Entries are removed while the builders iterate, hence a concurrent map. */
	private final Map<String, Schema> inlineSchemas = new ConcurrentHashMap<String, Schema>();
	/**
	 * ConcurrentHashMap rejects null values, so putTempInlineSchemas skips a null name instead of
	 * failing.
	 */
	private final Map<String, NSName> tempInlineSchemas = new ConcurrentHashMap<String, NSName>();

	public OpenAPI getOpenAPI() {
		return openAPI;
	}

	public String getOpenAPIContent() {
		return openAPIContent;
	}

	public Map<String, Collection<HTTPMethod>> getSelectedOperations() {
		return selectedOperations;
	}

	public OperationDelta getOperationsDelta() {
		return operationsDelta;
	}

	public String getUntitledKey() {
		return untitledKey;
	}

	public boolean isFlattenComposed() {
		return flattenComposed;
	}

	public int incrementCounter() {
		return ++counter;
	}

	public Map<String, Schema> getInlineSchemas() {
		// This returns the live map itself, so removals by callers change this data.
		return inlineSchemas;
	}

	public void addInlineSchemas(String key, Schema schema) {
		// A null key or schema makes ConcurrentHashMap throw NullPointerException.
		inlineSchemas.put(key, schema);
	}

	public void putTempInlineSchemas(String key, NSName name) {
		if (name != null) {
			tempInlineSchemas.put(key, name);
		}
	}

	/**
	 * Fills the OpenAPIData handed in through setData, or a new one when none was.
	 */
	public static class OpenAPIDataBuilder extends RestDataBuilder {

		private OpenAPIData data;
		private OpenAPI openAPI;
		private String openAPIContent;
		private Map<String, Collection<HTTPMethod>> selectedOperations;
		private String untitledKey;

		public OpenAPIDataBuilder(Namespace ns) {
			super(ns);
		}

		@Override
		public void setData(RestData data) {
			// The cast requires an OpenAPIData; any other RestData throws ClassCastException.
			this.data = (OpenAPIData) data;
			super.setData(data);
		}

		@Override
		public OpenAPIData build() {
			if (data == null) {
				// Going through setData makes the base builder fill the same object that is
				// returned.
				setData(new OpenAPIData());
			}
			super.build();
			// These fields are assigned after super.build and overwrite what the handed-in data
			// held, with null for any setter that was not called.
			data.openAPI = openAPI;
			data.openAPIContent = openAPIContent;
			data.selectedOperations = selectedOperations;
			data.untitledKey = untitledKey;
			return data;
		}

		public OpenAPIDataBuilder setOpenAPI(OpenAPI openAPI) {
			this.openAPI = openAPI;
			return this;
		}

		public OpenAPIDataBuilder setOpenAPIContent(String openAPIContent) {
			this.openAPIContent = openAPIContent;
			return this;
		}

		public OpenAPIDataBuilder setSelectedOperations(Map<String, Collection<HTTPMethod>> selectedOperations) {
			this.selectedOperations = selectedOperations;
			return this;
		}

		public OpenAPIDataBuilder setUntitledKey(String untitledKey) {
			this.untitledKey = untitledKey;
			return this;
		}
	}
}
