/*
 * Static helpers for building Integration Server assets from an OpenAPI model. They follow $ref
 * chains for request bodies, callbacks and responses, compute which path and method pairs were
 * added or removed between two selections, and collect the schema names used by a set of chosen
 * operations. They also delete inline JSON document types that nothing references, and turn a
 * referenced document type's fields into property schemas. getSchemas drives the add*Schemas
 * helpers, which gather Schema objects into one set before SchemaType collects their names.
 * Failures are raised as SwaggerBuilderException, either declared and thrown or passed to
 * NSRESTV2Descriptor.sneakyThrow without a throws clause.
 */
package com.talrero.is.rest.openapi;

import com.talrero.is.rest.OperationDelta;
import com.talrero.is.rest.openapi.reference.ReferenceResolver;
import com.talrero.is.rest.openapi.schema.SchemaFactory;
import com.talrero.is.rest.openapi.schema.SchemaType;
import com.talrero.is.rest.swagger.GenericBuilder;
import com.talrero.is.rest.swagger.SwaggerBuilderException;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.InterfaceFilter;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.app.b2b.server.ns.NSFilter;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.DependencyManager;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTV2Descriptor;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.lang.ns.openapi.models.ParameterType;
import com.wm.net.HTTPMethod;
import com.wm.util.JournalLogger;
import com.wm.util.text.Strings;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.callbacks.Callback;
import io.swagger.v3.oas.models.headers.Header;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

public final class OpenAPIUtils {

	/**
	 * The message keys used by the error texts below are looked up in this bundle.
	 */
	static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");

	private OpenAPIUtils() {
		// hide default constructor
	}

	/**
	 * Resolves the body's $ref against the model. If the resolved body still has no content, it is
	 * treated as another reference and resolved again, until a body with content is reached. A
	 * target that is not a RequestBody is reported through sneakyThrow. The trailing return is
	 * reached only if that call returns normally.
	 */
	static RequestBody getRequestBodyRecursively(RequestBody requestBody, OpenAPI openAPI) {
		Object object = ReferenceResolver.resolve(openAPI, requestBody.get$ref());
		if (object instanceof RequestBody actualBody) {
			if (actualBody.getContent() == null) {
				actualBody = getRequestBodyRecursively(actualBody, openAPI);
			}
			return actualBody;
		} else {
			NSRESTV2Descriptor.sneakyThrow(new SwaggerBuilderException(
					BundleUtil.getString(bundle, "166.140", requestBody.get$ref(), "requestBody")));
		}

		return null;
	}

	/**
	 * Unlike the body and response variants, this recurses while the resolved callback itself
	 * carries a $ref, not while its content is missing.
	 */
	static Callback getCallbackRecursively(Callback callback, OpenAPI openAPI) {
		Object object = ReferenceResolver.resolve(openAPI, callback.get$ref());
		if (object instanceof Callback actualCallabck) {
			if (actualCallabck.get$ref() != null) {
				actualCallabck = getCallbackRecursively(actualCallabck, openAPI);
			}
			return actualCallabck;
		} else {
			NSRESTV2Descriptor.sneakyThrow(new SwaggerBuilderException(
					BundleUtil.getString(bundle, "166.140", callback.get$ref(), "Callback")));
		}

		return null;
	}

	/**
	 * The same resolution as for request bodies, applied to responses. It keeps resolving while
	 * the result has no content, and it reports a target that is not an ApiResponse through
	 * sneakyThrow.
	 */
	public static ApiResponse getResponseRecursively(ApiResponse response, OpenAPI openAPI) {
		Object object = ReferenceResolver.resolve(openAPI, response.get$ref());
		if (object instanceof ApiResponse actualResponse) {
			if (actualResponse.getContent() == null) {
				actualResponse = getResponseRecursively(actualResponse, openAPI);
			}
			return actualResponse;
		} else {
			NSRESTV2Descriptor.sneakyThrow(new SwaggerBuilderException(
					BundleUtil.getString(bundle, "166.140", response.get$ref(), "response")));
		}

		return null;
	}

	/**
	 * Example: selected {"/a":[GET,POST]} and updated {"/a":[GET,PUT], "/b":[GET]} give added
	 * {"/a":[PUT], "/b":[GET]} and removed {"/a":[POST]}. The updated map is stored whole as the
	 * third part of the delta.
	 */
	public static OperationDelta getDelta(Map<String, Collection<HTTPMethod>> updatedOperations,
			Map<String, Collection<HTTPMethod>> selectedOperations) {
		OperationDelta delta = new OperationDelta();
		Map<String, Collection<HTTPMethod>> added = new LinkedHashMap<>();
		Map<String, Collection<HTTPMethod>> removed = new LinkedHashMap<>();

		for (Map.Entry<String, Collection<HTTPMethod>> updateEntry : updatedOperations.entrySet()) {
			String path = updateEntry.getKey();
			Collection<HTTPMethod> updated = updateEntry.getValue();

			if (selectedOperations.containsKey(path)) {
				Collection<HTTPMethod> orig = selectedOperations.get(path);
				Collection<HTTPMethod> addedMethods = new LinkedHashSet<>();
				// A LinkedHashSet keeps the added methods in the order of the updated collection.
				// The removed methods are gathered with toSet, so their order is not kept.
				updated.stream().filter(httpMethod -> !orig.contains(httpMethod)).forEach(addedMethods::add);

				if (!addedMethods.isEmpty()) {
					added.put(path, addedMethods);
				}
				Set<HTTPMethod> removedMethods = orig.stream().filter(httpMethod -> !updated.contains(httpMethod))
						.collect(Collectors.toSet());

				if (!removedMethods.isEmpty()) {
					removed.put(path, removedMethods);
				}
			} else {
				// A path that is new in the update is added with the same collection object that
				// the updated map holds, not with a copy.
				added.put(path, updated);
			}
		}
		// A path present only in the old selection is removed with all of its methods.
		selectedOperations.entrySet().stream().filter(entry -> !updatedOperations.containsKey(entry.getKey()))
				.forEach(stringCollectionEntry -> removed.put(stringCollectionEntry.getKey(),
						stringCollectionEntry.getValue()));

		delta.setAdded(added);
		delta.setRemoved(removed);
		delta.setUpdated(updatedOperations);
		return delta;
	}

	static Collection<String> getSchemas(Map<String, Collection<HTTPMethod>> operations, OpenAPIData openAPIData)
			throws SwaggerBuilderException {
		// Schemas are gathered into a HashSet first, so a schema object that several operations
		// share is expanded only once. The names then go into a second set, which drops
		// duplicates.
		Collection<String> schemaNames = new HashSet<>();
		Collection<Schema> schemas = new HashSet<>();
		for (Map.Entry<String, Collection<HTTPMethod>> oprEntry : operations.entrySet()) {
			// The path key is trimmed before the lookup, so keys with surrounding spaces still
			// match the document's paths.
			PathItem pathItem = (PathItem) openAPIData.getOpenAPI().getPaths().get(oprEntry.getKey().trim());

			for (HTTPMethod httpMethod : oprEntry.getValue()) {
				// The method name must match a PathItem.HttpMethod constant, because valueOf
				// throws IllegalArgumentException for any other name.
				Operation op = (Operation) pathItem.readOperationsMap()
						.get(PathItem.HttpMethod.valueOf(httpMethod.getName()));
				addParameterSchemas(op.getParameters(), schemas);
				addRequestBodySchemas(op.getRequestBody(), schemas, openAPIData);
				addCallbackSchemas(op.getCallbacks(), schemas, openAPIData);
				addResponseSchemas(op.getResponses(), schemas, openAPIData);
			}
		}

		for (Schema schema : schemas) {
			// Every schema is wrapped under the name "Untitled". collectSchema then fills
			// schemaList with the names this schema leads to.
			SchemaType schemaType = SchemaFactory.getInstance().getSchema("Untitled", schema);
			List<String> schemaList = new ArrayList<>();
			schemaType.collectSchema(openAPIData, schema, schemaList);
			schemaNames.addAll(schemaList);
		}

		return schemaNames;
	}

	static void addParameterSchemas(List<Parameter> parameters, Collection<Schema> schemas) {
		if (parameters != null) {
			for (Parameter parameter : parameters) {
				Schema paramSchema = parameter.getSchema();
				// A parameter can define its type through content instead of schema. In that case
				// the schema of the first media type entry is used.
				if (paramSchema == null) {
					paramSchema = (Schema) ((MediaType) ((Map.Entry) parameter.getContent().entrySet().iterator().next())
							.getValue()).getSchema();
				}
				schemas.add(paramSchema);
			}
		}
	}

	static void addRequestBodySchemas(RequestBody requestBody, Collection<Schema> schemas, OpenAPIData openAPIData)
			throws SwaggerBuilderException {
		if (requestBody != null) {
			RequestBody actualBody = requestBody;
			// Only a body without inline content is resolved. A body that has content is read as
			// it is, even if it also carries a $ref.
			if (requestBody.getContent() == null) {
				actualBody = getRequestBodyRecursively(requestBody, openAPIData.getOpenAPI());
			}
			if (actualBody == null) {
				throw new SwaggerBuilderException(
						BundleUtil.getString(bundle, "166.134", new Object[] { requestBody.get$ref() }));
			}

			if (actualBody.getContent() != null) {
				for (Map.Entry<String, MediaType> entry : actualBody.getContent().entrySet()) {
					Schema bodySchema = entry.getValue().getSchema();
					// Media types without a schema add nothing.
					if (bodySchema != null) {
						schemas.add(bodySchema);
					}
				}
			}
		}
	}

	static void addResponseSchemas(ApiResponses responses, Collection<Schema> schemas, OpenAPIData openAPIData)
			throws SwaggerBuilderException {
		for (Map.Entry<String, ApiResponse> responseEntry : responses.entrySet()) {
			ApiResponse response = responseEntry.getValue();

			// A response is resolved only when it has no content and does carry a $ref. A response
			// that has neither is kept as it is, and adds only its header schemas.
			if (response.getContent() == null && response.get$ref() != null) {
				response = getResponseRecursively(response, openAPIData.getOpenAPI());
			}

			if (response != null && response.getContent() != null) {
				for (Map.Entry<String, MediaType> entry : response.getContent().entrySet()) {
					Schema schema = entry.getValue().getSchema();
					if (schema != null) {
						schemas.add(schema);
					}
				}
			}

			// Header schemas count as well, so the types of response headers are collected
			// together with the body types.
			if (response != null && response.getHeaders() != null) {
				for (Map.Entry<String, Header> entry : response.getHeaders().entrySet()) {
					Schema schema = entry.getValue().getSchema();
					if (schema != null) {
						schemas.add(schema);
					}
				}
			}
		}
	}

	static void addCallbackSchemas(Map<String, Callback> callbacks, Collection<Schema> schemas, OpenAPIData openAPIData)
			throws SwaggerBuilderException {
		// Operations without callbacks are common, so null and empty maps return at once.
		if (callbacks == null || callbacks.isEmpty()) {
			return;
		}

		for (Callback callback : callbacks.values()) {
			Callback actualCallback = callback;
			// Only callbacks with a non-empty $ref are resolved. Inline callbacks are walked
			// directly.
			if (!Strings.isEmpty(callback.get$ref())) {
				actualCallback = getCallbackRecursively(callback, openAPIData.getOpenAPI());

				if (actualCallback == null) {
					throw new SwaggerBuilderException(
							BundleUtil.getString(bundle, "166.134", new Object[] { callback.get$ref() }));
				}
			}
			for (Map.Entry<String, PathItem> callbackOprEntry : actualCallback.entrySet()) {
				PathItem pathObj = callbackOprEntry.getValue();
				// Each operation inside a callback contributes its parameters, body and responses.
				// Callbacks nested inside those operations are not followed.
				for (Operation op : pathObj.readOperationsMap().values()) {
					addParameterSchemas(op.getParameters(), schemas);
					addRequestBodySchemas(op.getRequestBody(), schemas, openAPIData);
					addResponseSchemas(op.getResponses(), schemas, openAPIData);
				}
			}
		}
	}

	static void deleteUnusedInlineDoctypes(String assetFolder, OpenAPIData openAPIData,
			Map<String, NSName> tempDocMap) throws SwaggerBuilderException {
		// When the dependency manager is off, references cannot be checked. The method then only
		// logs a debug message and deletes nothing.
		if (!NSDependencyManager.current().isEnabled()) {
			JournalLogger.logDebugPlus(4, 143,
					new Object[] { "deleteUnusedInlineDoctypes", DependencyManager.DEPENDENCY_MANAGER_ENABLE_WATT });
			return;
		}

		Interface folder = (Interface) openAPIData.getNamespace().getNode(NSName.create(assetFolder));
		List<NSNode> results = new ArrayList<>();
		// Only document types whose names start with the untitled key followed by "_" are ever
		// candidates for deletion.
		final String untitledPrefix = openAPIData.getUntitledKey() + "_";
		final String interfacePattern = assetFolder + ".connectors|" + assetFolder + ".docTypes|" + assetFolder
				+ ".callbacks";
		folder.gatherNodes(new InterfaceFilter() {

			// A node qualifies when it is a JSON record with the untitled prefix and no node in
			// this package's connectors, docTypes or callbacks interfaces refers to it. If the
			// dependency lookup throws, dependent stays null and the node counts as unused.
			public boolean include(NSNode node) {
				if (node.getNodeTypeObj().equals(NSRecord.TYPE)) {
					if (((NSRecord) node).isJson()) {
						NSRecord record = (NSRecord) node;
						if (record.getNSName().getNodeName().toString().startsWith(untitledPrefix)) {
							IData dependent = null;
							try {
								IData filterData = IDataFactory.create(new Object[][] {
										{ "package", openAPIData.getPkg().getName() },
										{ "interface", interfacePattern } });
								dependent = NSDependencyManager.current().getDependent(node, NSFilter
										.create(IDataFactory.create(new Object[][] { { "filter", filterData } })));
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (dependent == null) {
								return true;
							} else {
								IData[] refs = IDataUtil.getIDataArray(dependent.getCursor(), "referencedBy");
								if (refs == null || refs.length == 0) {
									return true;
								}

							}
						}
					}
				}
				return false;
			}

			// The walk descends only into sub-interfaces named connectors, docTypes or callbacks.
			public boolean recurse(Interface inf) {
				String nodeName = inf.getNSName().getNodeName().toString();
				if ((nodeName.equals("connectors") || nodeName.equals("docTypes") || nodeName.equals("callbacks"))) {
					return true;
				}
				return false;
			}

		}, results);
		// Each node that qualified is deleted by package name and full NSName.
		for (NSNode node : results) {
			GenericBuilder.deleteNode(openAPIData.getPkg().getName(), node.getNSName());
		}

		// Untitled names in tempDocMap that were not deleted are recorded as temporary inline
		// schemas, using the NSName they had among the previous document types.
		for (Map.Entry<String, NSName> docEntry : tempDocMap.entrySet()) {
			String docName = docEntry.getKey();
			if (!docName.startsWith(untitledPrefix)) {
				continue;
			}
			boolean found = results.stream()
					.anyMatch(nsNode -> docName.equals(nsNode.getNSName().getNodeName().toString()));
			if (!found) {
				openAPIData.putTempInlineSchemas(docName, (NSName) openAPIData.getPrevDoctypes().get(docName));
			}
		}
	}

	/**
	 * An empty input, a schema without a document reference, or a record whose fields are null all
	 * give an empty Optional. A record that has fields gives a map, possibly empty, holding only
	 * its JSON schema extension fields. These are keyed by display name, so a later field with the
	 * same name overwrites an earlier one.
	 */
	public static Optional<Map<String, com.wm.lang.ns.openapi.models.Schema>> getRefNodePropSchema(
			Optional<com.wm.lang.ns.openapi.models.Schema> schema) {
		Map<String, com.wm.lang.ns.openapi.models.Schema> propMap = null;
		Optional<NSName> refDocName = schema.map(com.wm.lang.ns.openapi.models.Schema::getDocumentRefNSName);
		// The referenced node is cast to NSRecord, so a reference to any other kind of node throws
		// ClassCastException.
		Optional<NSRecord> refRecord = refDocName.map(name -> Namespace.current().getNode(name)).map(NSRecord.class::cast);
		Optional<NSField[]> partFields = refRecord.map(NSRecord::getFields);
		if (partFields.isPresent()) {
			propMap = new HashMap<>();
			for (NSField fld : partFields.get()) {
				if (fld.isJSONSchemaExtension()) {
					OpenAPIProperties prop = (OpenAPIProperties) fld.getJsonSchemaProperties();
					com.wm.lang.ns.openapi.models.Schema schma = new com.wm.lang.ns.openapi.models.Schema();
					// The type is derived from both the stored type and format, and each entry
					// carries only the type and field name.
					schma.setType(ParameterType.getParameterType(prop.getType(), prop.getFormat()));
					schma.setFieldName(fld.getDisplayName());
					propMap.put(fld.getDisplayName(), schma);
				}
			}

		}
		return Optional.ofNullable(propMap);
	}
}
