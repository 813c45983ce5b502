/*
 * Chooses which component schema names get consumer doctypes, then hands them to the parent
 * builder to turn into doctype names. The choice depends on the build state: with no operation
 * delta and no operation selection, every schema passed in is used. With a selection and no delta,
 * only schemas reached from the selected operations are used. With a delta, only schemas reached
 * from added operations that had no doctype before are used. When composed schemas are flattened,
 * the names are first run through a SchemasGraph so that they come out in dependency order.
 */
package com.talrero.is.rest.openapi;

import com.talrero.is.rest.OperationDelta;
import com.talrero.is.rest.RestData;
import com.talrero.is.rest.SchemasGraphSorter.SchemasGraph;
import com.talrero.is.rest.openapi.schema.SchemaFactory;
import com.talrero.is.rest.openapi.schema.SchemaType;
import com.talrero.is.rest.swagger.SwaggerBuilderException;
import com.wm.lang.ns.NSName;
import com.wm.net.HTTPMethod;

import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.PathItem.HttpMethod;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.media.Schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

/**
 * Consumer-side builder that narrows the parent's schema set to the operations being built and
 * handles incremental rebuilds.
 */
public class OpenAPIConsumerDoctypeBuilder extends OpenAPIDoctypeBuilder {

    public OpenAPIConsumerDoctypeBuilder(RestData restData) {

        super(restData);
    }

    /**
     * Picks the schema source by state. For example, a delta with flattenComposed set uses
     * getAddedSchemasInOrder, while no delta and no selection falls through to the caller's
     * schemas unchanged.
     */
    @Override
    protected Map<String, NSName> createDoctypesNSNames(Collection<String> schemas) throws SwaggerBuilderException {

        if (openAPIData.getOperationsDelta() == null) {
            Map<String, Collection<HTTPMethod>> selectedOpr = openAPIData.getSelectedOperations();

            if (selectedOpr == null) {
                return super.createDoctypesNSNames(schemas);
            }

            if (openAPIData.isFlattenComposed()) {
                return super.createDoctypesNSNames(getSchemasInOrder());
            } else {
                return super.createDoctypesNSNames(getSchemas());
            }
        }

        if (openAPIData.isFlattenComposed()) {
            return super.createDoctypesNSNames(getAddedSchemasInOrder());
        } else {
            return super.createDoctypesNSNames(getAddedSchemas());
        }
    }

    /**
     * Walks every added path and method, gathering the schemas of its parameters, request body,
     * callbacks and responses into a set so a shared schema is visited once. Each gathered schema
     * is then expanded by collectSchema, which appends the names it reaches into schemaList, with
     * "Untitled" as the name of the unnamed top-level schema.
     */
    private Collection<String> getAddedSchemas() throws SwaggerBuilderException {

        Collection<String> schemaNames = new HashSet<>();
        Collection<Schema> schemas = new HashSet<>();
        OperationDelta delta = openAPIData.getOperationsDelta();
        Map<String, Collection<HTTPMethod>> added = delta.getAdded();
        Paths paths = openAPIData.getOpenAPI().getPaths();

        for (Entry<String, Collection<HTTPMethod>> entry : added.entrySet()) {
            PathItem pathItem = paths.get(entry.getKey());

            for (HTTPMethod httpMethod : entry.getValue()) {
                // The enum lookup goes by method name, so the HTTPMethod name must match a swagger
                // HttpMethod constant exactly, or valueOf throws IllegalArgumentException.
                Operation op = pathItem.readOperationsMap().get(HttpMethod.valueOf(httpMethod.getName()));
                OpenAPIUtils.addParameterSchemas(op.getParameters(), schemas);
                OpenAPIUtils.addRequestBodySchemas(op.getRequestBody(), schemas, openAPIData);
                OpenAPIUtils.addCallbackSchemas(op.getCallbacks(), schemas, openAPIData);
                OpenAPIUtils.addResponseSchemas(op.getResponses(), schemas, openAPIData);
            }
        }

        for (Schema schema : schemas) {
            SchemaType schemaType = SchemaFactory.getInstance().getSchema("Untitled", schema);
            List<String> schemaList = new ArrayList<>();
            schemaType.collectSchema(openAPIData, schema, schemaList);
            schemaNames.addAll(schemaList);
        }

        // only schemas that have no doctype from the previous build
        return schemaNames.stream().filter(s -> !openAPIData.getPrevDoctypes().containsKey(s))
                .collect(Collectors.toList());
    }

    /**
     * Ordered form of getAddedSchemas, used when composed schemas are flattened; the names it
     * orders come from getAddedSchemas, so they are already filtered against the previous
     * doctypes.
     */
    private Collection<String> getAddedSchemasInOrder() throws SwaggerBuilderException {

        Collection<String> schemaNames = new HashSet<>();
        Collection<Schema> schemas = new HashSet<>();
        OperationDelta delta = openAPIData.getOperationsDelta();
        Map<String, Collection<HTTPMethod>> added = delta.getAdded();
        Paths paths = openAPIData.getOpenAPI().getPaths();

        for (Entry<String, Collection<HTTPMethod>> entry : added.entrySet()) {
            PathItem pathItem = paths.get(entry.getKey());

            for (HTTPMethod httpMethod : entry.getValue()) {
                Operation op = pathItem.readOperationsMap().get(HttpMethod.valueOf(httpMethod.getName()));
                OpenAPIUtils.addParameterSchemas(op.getParameters(), schemas);
                OpenAPIUtils.addRequestBodySchemas(op.getRequestBody(), schemas, openAPIData);
                OpenAPIUtils.addCallbackSchemas(op.getCallbacks(), schemas, openAPIData);
                OpenAPIUtils.addResponseSchemas(op.getResponses(), schemas, openAPIData);
            }
        }

        for (Schema schema : schemas) {
            SchemaType schemaType = SchemaFactory.getInstance().getSchema("Untitled", schema);
            List<String> schemaList = new ArrayList<>();
            schemaType.collectSchema(openAPIData, schema, schemaList);
            schemaNames.addAll(schemaList);
        }

        Collection<String> finalSchemas = getAddedSchemas();

        SchemasGraph schemaGraph = new SchemasGraph();

        // Names are resolved against the component schemas, so each name returned by
        // getAddedSchemas is expected to be a key here.
        Map<String, Schema> selectedschemas = openAPIData.getOpenAPI().getComponents().getSchemas();

        // order schemas so that dependencies come first
        for (String key : finalSchemas) {
            Schema schema = selectedschemas.get(key);
            // Registers the name as a node first, so a schema with no dependencies still appears
            // in the sorted result.
            schemaGraph.addEmptyEdge(key);
            SchemaType schemaType = SchemaFactory.getInstance().getSchema(key, schema);
            // The key is passed both as the root and as the current name, so dependency edges are
            // recorded from this schema outward.
            schemaType.addDependentSchemas(schemaGraph, key, key, schema);
        }

        return schemaGraph.sortEvenIfCyclic();
    }

    /**
     * Same gathering as getAddedSchemas, but over the selected operations and without filtering
     * out previous doctypes; the returned set has no order.
     */
    private Collection<String> getSchemas() throws SwaggerBuilderException {

        Collection<String> schemaNames = new HashSet<>();
        Collection<Schema> schemas = new HashSet<>();

        Map<String, Collection<HTTPMethod>> selectedOpr = openAPIData.getSelectedOperations();

        for (Entry<String, Collection<HTTPMethod>> oprEntry : selectedOpr.entrySet()) {

            // The selected path key is trimmed before lookup, so a selection key with surrounding
            // spaces still finds its PathItem.
            PathItem pathItem = openAPIData.getOpenAPI().getPaths().get(oprEntry.getKey().trim());

            for (HTTPMethod httpMethod : oprEntry.getValue()) {
                Operation op = pathItem.readOperationsMap().get(HttpMethod.valueOf(httpMethod.getName()));
                OpenAPIUtils.addParameterSchemas(op.getParameters(), schemas);
                OpenAPIUtils.addRequestBodySchemas(op.getRequestBody(), schemas, openAPIData);
                OpenAPIUtils.addCallbackSchemas(op.getCallbacks(), schemas, openAPIData);
                OpenAPIUtils.addResponseSchemas(op.getResponses(), schemas, openAPIData);
            }
        }

        for (Schema schema : schemas) {
            SchemaType schemaType = SchemaFactory.getInstance().getSchema("Untitled", schema);
            List<String> schemaList = new ArrayList<>();
            schemaType.collectSchema(openAPIData, schema, schemaList);
            schemaNames.addAll(schemaList);
        }

        return schemaNames;
    }

    /**
     * Feeds every name from getSchemas into the dependency graph and returns the graph's sorted
     * order for flattened builds.
     */
    private Collection<String> getSchemasInOrder() throws SwaggerBuilderException {

        SchemasGraph schemaGraph = new SchemasGraph();

        Map<String, Schema> selectedschemas = openAPIData.getOpenAPI().getComponents().getSchemas();

        for (String key : getSchemas()) {
            Schema schema = selectedschemas.get(key);
            schemaGraph.addEmptyEdge(key);
            SchemaType schemaType = SchemaFactory.getInstance().getSchema(key, schema);
            schemaType.addDependentSchemas(schemaGraph, key, key, schema);
        }

        return schemaGraph.sortEvenIfCyclic();
    }

    /**
     * Rebuilds after a change in the operation selection. It calls backupDoctypes, deletes
     * doctypes reached only by removed operations, prunes unused inline doctypes, rebuilds, then
     * points updated operations' schemas back at their previous doctypes. The order matters,
     * because the restore step overwrites what buildSelf recorded for those schemas.
     */
    @Override
    protected void updateSelectedOprSelf() throws SwaggerBuilderException {

        backupDoctypes();
        OperationDelta delta = openAPIData.getOperationsDelta();
        Collection<String> schemasForDeletedOpr = OpenAPIUtils.getSchemas(delta.getRemoved(), openAPIData);
        Collection<String> schemasForUpdatedOpr = OpenAPIUtils.getSchemas(delta.getUpdated(), openAPIData);

        // remove doctypes used only by removed operations
        for (String schema : schemasForDeletedOpr) {

            // A schema shared with an updated operation is kept. For example, if Pet is used by a
            // removed GET and an updated PUT, its doctype survives, while Error, used only by the
            // removed GET, is deleted.
            if (!schemasForUpdatedOpr.contains(schema)) {
                deleteNode(openAPIData.getPkg().getName(), openAPIData.getPrevDoctypes().get(schema));
            }
        }

        // A fresh map holding the previous entries is passed on, so whatever
        // deleteUnusedInlineDoctypes does to its map leaves getPrevDoctypes untouched for the
        // restore loop below.
        Map<String, NSName> doctypes = new HashMap<>();
        doctypes.putAll(openAPIData.getPrevDoctypes());
        OpenAPIUtils.deleteUnusedInlineDoctypes(assetFolder, openAPIData, doctypes);

        buildSelf();

        // keep the existing doctypes of updated operations
        for (String schema : schemasForUpdatedOpr) {

            // Only schemas that had a doctype in the previous build are restored; schemas new to
            // an updated operation keep what buildSelf produced.
            if (openAPIData.getPrevDoctypes().containsKey(schema)) {
                openAPIData.setDoctype(schema, openAPIData.getPrevDoctypes().get(schema));
            }
        }
    }
}
