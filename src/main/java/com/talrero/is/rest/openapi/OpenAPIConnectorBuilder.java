/*
 * Reuses the OpenAPI service builder with one change: services are generated under
 * "<assetFolder>.connectors". Rollback in the parent also goes through getServicesFolder, so it
 * removes them from the same folder.
 */
package com.talrero.is.rest.openapi;

import com.talrero.is.rest.swagger.GenericBuilder;

/**
 * Builds the consumer services of an OpenAPI document, one per selected operation, in the
 * connectors folder of the asset folder.
 */
public class OpenAPIConnectorBuilder extends OpenAPIServiceBuilder {

	public static final String CONNECTORS = "connectors";

	public OpenAPIConnectorBuilder(OpenAPIData openAPIData, GenericBuilder nestedBuilder) {
		super(openAPIData, nestedBuilder);
	}

	@Override
	protected String getServicesFolder() {
		return assetFolder + "." + CONNECTORS;
	}
}
