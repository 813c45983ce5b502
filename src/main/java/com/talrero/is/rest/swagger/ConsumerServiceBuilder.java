/*
 * Generates consumer flow services for a Swagger 2.0 document, either for the operations the user
 * selected or through the parent's full build when none are selected. Each service's signature is
 * reshaped by getSignature into the params, requestBody and response-code layout. After the parent
 * sets the implementation, the consumer implementation is applied on top.
 */
package com.talrero.is.rest.swagger;

import com.talrero.is.rest.OperationHolder;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.net.HTTPMethod;

import io.swagger.models.HttpMethod;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.parameters.RefParameter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the consumer services of a Swagger 2.0 document: one per selected operation (every
 * operation when none is selected), in the services folder of the asset folder. Consumer
 * services are made without a lock, and run the consumer runtime.
 */
public class ConsumerServiceBuilder extends ServiceBuilder {

	public ConsumerServiceBuilder(ConsumerData restData, GenericBuilder nestedBuilder) {
		super(restData, nestedBuilder);
	}

	@Override
	protected void buildSelf() throws SwaggerBuilderException {
		Map<String, Collection<HTTPMethod>> selected = ((ConsumerData) restData).getSelectedOperations();
		if (selected == null || selected.isEmpty()) {
			// With no selection the parent build runs unchanged.
			super.buildSelf();
			return;
		}
		// The asset folder is made before the services folder inside it; folders that already
		// exist are left alone.
		createFolder(assetFolder);
		createFolder(getServicesFolder());
		for (Map.Entry<String, Collection<HTTPMethod>> entry : selected.entrySet()) {
			// Selection keys are trimmed before the lookup, so " /pets" finds the /pets path, and
			// the trimmed key is also what the service is generated with.
			Path path = ((ConsumerData) restData).getSwagger().getPath(entry.getKey().trim());
			if (path == null) {
				throw new SwaggerBuilderException("Select Operation Path: " + entry.getKey() + " does not exist");
			}
			for (Map.Entry<HttpMethod, Operation> op : path.getOperationMap().entrySet()) {
				// A service is made only for a method that the path defines and the selection
				// lists; a selected method the path lacks produces nothing.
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

	@Override
	protected void setServiceImpl(NSService svc, String path, String method, OperationHolder operation)
			throws SwaggerBuilderException {
		super.setServiceImpl(svc, path, method, operation);
		// Applied after the parent's implementation, so the service type, parent descriptor and
		// flow root set here replace the parent's.
		setConsumerImpl(svc);
	}

	/**
	 * The signature in the form the consumer runtime reads, as OpenAPI consumer services have it:
	 * the parameters under params/path, query and header, the body (or the form fields, as
	 * formData) under requestBody, and the 200 response's body and headers under "200" beside the
	 * other response codes.
	 */
	@Override
	protected NSSignature getSignature(OperationHolder operation, NSName svcNsName) throws SwaggerBuilderException {
		NSSignature sig = super.getSignature(operation, svcNsName);
		// Maps each parameter's field name to its Swagger location, such as path, query, header,
		// body or formData.
		Map<String, String> in = new HashMap<>();
		for (Parameter p : operation.getSwaggerOperation().getParameters()) {
			if (p instanceof RefParameter) {
				// A $ref parameter is resolved against the document's shared parameters, so its
				// real name and location are used.
				p = ((ConsumerData) restData).getSwagger().getParameter(((RefParameter) p).getSimpleRef());
			}
			// the body's field is named by its model, not by the parameter
			in.put("body".equals(p.getIn()) ? getRecordNameByModel(null, null, null) : p.getName(), p.getIn());
		}
		NSRecord input = new NSRecord(restData.getNamespace(), null, 0);
		for (NSField field : sig.getInput().getFields()) {
			String where = in.get(field.getName());
			// Body fields go straight into requestBody, which is optional when the body field is;
			// formData fields go into requestBody/formData, both optional; every other field goes
			// into params/<location>, created as required and settled below. For example, a query
			// field limit ends up at params/query/limit.
			NSRecord to = "body".equals(where) ? record(input, "requestBody", field.isOptional())
					: "formData".equals(where) ? record(record(input, "requestBody", true), where, true)
					: record(record(input, "params", false), where, false);
			to.addField(field);
		}
		// Runs only when some parameter landed in params; the optional flags of params and its
		// records are recomputed from their fields.
		if (input.getFieldByName("params") != null) {
			setParamsOptional((NSRecord) input.getFieldByName("params"));
		}
		NSRecord output = new NSRecord(restData.getNamespace(), null, 0);
		for (NSField field : sig.getOutput().getFields()) {
			// _generatedResponse and headers belong to the 200 response and move under an optional
			// 200 record; every other output field stays at the top level.
			boolean of200 = "_generatedResponse".equals(field.getName()) || "headers".equals(field.getName());
			(of200 ? record(output, "200", true) : output).addField(field);
		}
		return new NSSignature(input, output);
	}

	/** The record of the name in the parent, added (with the optional flag) when missing. */
	private NSRecord record(NSRecord parent, String name, boolean optional) {
		// Lookup by name lets repeated calls for one location share one record; the optional flag
		// is applied only when the record is first created.
		NSRecord rec = (NSRecord) parent.getFieldByName(name);
		if (rec == null) {
			rec = new NSRecord(restData.getNamespace(), name, 0);
			rec.setOptional(optional);
			parent.addField(rec);
		}
		return rec;
	}
}
