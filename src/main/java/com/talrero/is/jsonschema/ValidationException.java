/*
 * An unchecked copy of an Everit validation failure that holds no Everit types.
 */
package com.talrero.is.jsonschema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A JSON instance that breaks its schema: the keyword that failed, its message, where in the
 * schema and the instance it failed, and the violations it stands for (for a failure of several
 * keywords or subschemas).
 */
public class ValidationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String keyword;
	private final String errorMessage;
	private final String schemaLocation;
	private final String pointerToViolation;
	private final List<ValidationException> causingExceptions;

	/**
	 * Package-private, so only this package creates it. Causing exceptions are converted
	 * recursively, giving a tree as deep as Everit's, and a leaf has an empty list.
	 */
	ValidationException(org.everit.json.schema.ValidationException e) {
		// getMessage comes from Everit's getMessage, while getErrorMessage keeps Everit's separate
		// getErrorMessage value.
		super(e.getMessage());
		keyword = e.getKeyword();
		errorMessage = e.getErrorMessage();
		schemaLocation = e.getSchemaLocation();
		pointerToViolation = e.getPointerToViolation();
		List<ValidationException> causes = new ArrayList<ValidationException>();
		for (org.everit.json.schema.ValidationException cause : e.getCausingExceptions()) {
			causes.add(new ValidationException(cause));
		}
		// Unmodifiable, so the tree cannot change after construction.
		causingExceptions = Collections.unmodifiableList(causes);
	}

	public String getKeyword() {
		return keyword;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getSchemaLocation() {
		return schemaLocation;
	}

	public String getPointerToViolation() {
		return pointerToViolation;
	}

	public List<ValidationException> getCausingExceptions() {
		return causingExceptions;
	}
}
