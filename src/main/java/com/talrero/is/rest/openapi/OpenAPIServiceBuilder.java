/*
 * Walks every path and HTTP method of the document, keeps the selected ones, and builds for each
 * an NSService. The service's signature comes from getSignature, built from the operation's
 * parameters, request body and responses. Fields are made through SchemaFactory, which is handed
 * the rest data's doctypes. Each service made is recorded in the rest data under "path_METHOD",
 * and rollbackSelf removes the recorded services from the services folder.
 */
package com.talrero.is.rest.openapi;

import com.talrero.is.rest.openapi.schema.SchemaFactory;
import com.talrero.is.rest.swagger.GenericBuilder;
import com.talrero.is.rest.swagger.NSServiceFactory;
import com.talrero.is.rest.swagger.SwaggerBuilderException;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.net.HTTPMethod;
import com.wm.util.JournalLogger;

import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.responses.ApiResponse;

import java.util.Collection;
import java.util.Map;

/**
 * Builds one service for each operation of an OpenAPI document (each selected operation when a
 * selection is given), in the services folder of the asset folder. A service's input holds the
 * operation's parameters by where they go (params/path, query, header, cookie) and its request
 * body; its output holds a document per response code with the response body. Each service
 * calls its operation through the consumer runtime.
 */
public class OpenAPIServiceBuilder extends GenericBuilder {

	/** The field names an allOf member was added under, as a list and as a single value. */
	public static class FieldNames {
		public String array;
		public String scalar;
	}

	protected OpenAPIData openAPIData;

	public OpenAPIServiceBuilder(OpenAPIData openAPIData, GenericBuilder nestedBuilder) {
		super(openAPIData, nestedBuilder);
		this.openAPIData = openAPIData;
	}

	protected String getServicesFolder() {
		return assetFolder + "." + SERVICES;
	}

	@Override
	protected void buildSelf() throws SwaggerBuilderException {
		// Both folders are made before the first service node.
		createFolder(assetFolder);
		createFolder(getServicesFolder());
		Map<String, Collection<HTTPMethod>> selected = openAPIData.getSelectedOperations();
		for (Map.Entry<String, PathItem> path : openAPIData.getOpenAPI().getPaths().entrySet()) {
			for (Map.Entry<PathItem.HttpMethod, Operation> op : path.getValue().readOperationsMap().entrySet()) {
				// The document's method enum is mapped to HTTPMethod by constant name, e.g. GET to
				// GET.
				HTTPMethod method = HTTPMethod.valueOf(op.getKey().name());
				// Example: a selection {"/pets": [GET]} builds only GET /pets; a null or empty
				// selection builds every operation.
				if (selected == null || selected.isEmpty()
						|| (selected.containsKey(path.getKey()) && selected.get(path.getKey()).contains(method))) {
					generateService(path.getKey(), method.name(), op.getValue());
				}
			}
		}
	}

	protected void generateService(String path, String method, Operation op) throws SwaggerBuilderException {
		String name = op.getOperationId();
		if (name == null || !isValidName(name)) {
			// A missing operationId gives "<method>_<getInterface(path)>_svc"; an invalid one has
			// its illegal characters replaced by "_".
			name = name == null ? method + "_" + getInterface(path) + "_svc" : replaceIllegalNodeChar(name, "_");
		}
		String unique = name;
		// A numeric suffix is added until the name is free: "getPets", then "getPets1", "getPets2"
		// and so on.
		for (int i = 1; restData.getNamespace().nodeExists(NSName.create(getServicesFolder(), unique)); i++) {
			unique = name + i;
		}
		NSService svc = (NSService) NSServiceFactory.getInstance().createFromNodeDef(restData.getPkg(),
				NSName.create(getServicesFolder(), unique), null);
		svc.setSignature(getSignature(op));
		svc.setComment(op.getDescription());
		svc.setOriginURI(restData.getSourceUri());
		setConsumerImpl(svc);
		IData data = svc.getAsData();
		IDataUtil.put(data.getCursor(), NSNode.KEY_NODE_PKG, restData.getPkg().getName());
		invoke("wm.server.ns:makeNode", data);
		JournalLogger.logDebug(5, 166, svc.getNSName());
		// The key joins path and method, e.g. "/pets_GET".
		restData.setService(path + "_" + method, svc.getNSName());
	}

	protected NSSignature getSignature(Operation op) throws SwaggerBuilderException {
		NSRecord input = new NSRecord(restData.getNamespace(), null, 0);
		NSRecord output = new NSRecord(restData.getNamespace(), null, 0);
		if (op.getParameters() != null && !op.getParameters().isEmpty()) {
			NSRecord params = new NSRecord(restData.getNamespace(), "params", 0);
			for (Parameter parameter : op.getParameters()) {
				// Parameters are grouped by their "in" value into subrecords of params; the first
				// parameter of each location creates that subrecord.
				NSRecord in = (NSRecord) params.getFieldByName(parameter.getIn());
				if (in == null) {
					in = new NSRecord(restData.getNamespace(), parameter.getIn(), 0);
					params.addField(in);
				}
				// When no field can be made, the parameter is left out of the signature.
				NSField field = getField(parameter.getName(), parameter.getSchema());
				if (field != null) {
					// A parameter is required only when required is explicitly true; null counts
					// as optional.
					field.setOptional(!Boolean.TRUE.equals(parameter.getRequired()));
					in.addField(field);
				}
			}
			setParamsOptional(params);
			input.addField(params);
		}
		if (op.getRequestBody() != null) {
			NSRecord body = new NSRecord(restData.getNamespace(), "requestBody", 0);
			NSField field = getContentField(op.getRequestBody().getContent());
			if (field != null) {
				body.addField(field);
			}
			// The body is optional unless the request body is explicitly required.
			body.setOptional(!Boolean.TRUE.equals(op.getRequestBody().getRequired()));
			input.addField(body);
		}
		if (op.getResponses() != null) {
			for (Map.Entry<String, ApiResponse> response : op.getResponses().entrySet()) {
				// Each response key, e.g. "200" or "default", becomes an optional record in the
				// output.
				NSRecord code = new NSRecord(restData.getNamespace(), response.getKey(), 0);
				NSField field = getContentField(response.getValue().getContent());
				if (field != null) {
					code.addField(field);
				}
				code.setOptional(true);
				output.addField(code);
			}
		}
		return new NSSignature(input, output);
	}

	/** The field of the first media type's schema, named after the schema (its $ref) or untitled. */
	private NSField getContentField(Content content) throws SwaggerBuilderException {
		if (content == null || content.isEmpty()) {
			return null;
		}
		// Only the first media type is used; the others do not shape the signature.
		Schema schema = content.values().iterator().next().getSchema();
		if (schema == null) {
			return null;
		}
		// Example: "#/components/schemas/Pet" gives "Pet"; an inline schema takes the untitled
		// key.
		String name = schema.get$ref() != null ? schema.get$ref().substring(schema.get$ref().lastIndexOf('/') + 1)
				: openAPIData.getUntitledKey();
		return getField(name, schema);
	}

	private NSField getField(String name, Schema schema) throws SwaggerBuilderException {
		if (schema == null) {
			// A parameter without a schema still gets a plain field, so it appears in the
			// signature.
			return new NSField(restData.getNamespace(), name, 1, 0);
		}
		// The last argument is true when the schema is a $ref.
		return SchemaFactory.getInstance().getSchema(name, schema).getField(openAPIData, name, schema,
				openAPIData.getDoctypes(), schema.get$ref() != null);
	}

	@Override
	protected void rollbackSelf() throws SwaggerBuilderException {
		removeAssets(restData.getServices(), getServicesFolder());
	}
}
