/*
 * Holds one Swagger model Operation, fixed at construction, and returns that same instance from
 * its getter.
 */
package com.talrero.is.rest;

import io.swagger.models.Operation;

/**
 * Holds the Swagger operation a service is generated from.
 */
public class OperationHolder {

	private final Operation swaggerOperation;

	public OperationHolder(Operation swaggerOperation) {
		this.swaggerOperation = swaggerOperation;
	}

	public Operation getSwaggerOperation() {
		return swaggerOperation;
	}
}
