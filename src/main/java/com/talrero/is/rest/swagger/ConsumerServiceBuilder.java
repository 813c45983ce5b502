package com.talrero.is.rest.swagger;

import com.wm.net.HTTPMethod;

import io.swagger.models.HttpMethod;
import io.swagger.models.Operation;
import io.swagger.models.Path;

import java.util.Collection;
import java.util.Map;

/**
 * Builds the consumer services of a Swagger 2.0 document: one per selected operation (every
 * operation when none is selected), in the services folder of the asset folder. Consumer
 * services are made without a lock.
 */
public class ConsumerServiceBuilder extends ServiceBuilder {

	public ConsumerServiceBuilder(ConsumerData restData, GenericBuilder nestedBuilder) {
		super(restData, nestedBuilder);
	}

	@Override
	protected void buildSelf() throws SwaggerBuilderException {
		Map<String, Collection<HTTPMethod>> selected = ((ConsumerData) restData).getSelectedOperations();
		if (selected == null || selected.isEmpty()) {
			super.buildSelf();
			return;
		}
		createFolder(assetFolder);
		createFolder(getServicesFolder());
		for (Map.Entry<String, Collection<HTTPMethod>> entry : selected.entrySet()) {
			Path path = ((ConsumerData) restData).getSwagger().getPath(entry.getKey().trim());
			if (path == null) {
				throw new SwaggerBuilderException("Select Operation Path: " + entry.getKey() + " does not exist");
			}
			for (Map.Entry<HttpMethod, Operation> op : path.getOperationMap().entrySet()) {
				if (entry.getValue().contains(HTTPMethod.valueOf(op.getKey().name()))) {
					generateService(entry.getKey().trim(), computeResourceName(entry.getKey().trim()), op.getKey().name(),
							new com.talrero.is.rest.OperationHolder(op.getValue()));
				}
			}
		}
	}

	@Override
	protected boolean isLockRequired() {
		return false;
	}
}
