/*
 * Turns the component schemas of an OpenAPI document into doctype nodes in the package's doctypes
 * folder. It does this both on first build and on refresh. All schema names are first mapped to
 * NSNames so that schemas can refer to each other by name while doctypes are generated. Each
 * schema's doctype is created, or on refresh updated in place, and recorded in the OpenAPIData.
 * Inline schemas collected in that shared data are then turned into doctypes until none remain.
 * Refresh also backs up existing doctypes, deletes ones no longer present, and removes the
 * doctypes folder when nothing was produced.
 */
package com.talrero.is.rest.openapi;

import com.talrero.is.rest.RestData;
import com.talrero.is.rest.SchemasGraphSorter;
import com.talrero.is.rest.swagger.DoctypeBuilder;
import com.talrero.is.rest.swagger.SwaggerBuilderException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.util.JournalLogger;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.media.Schema;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class OpenAPIDoctypeBuilder extends DoctypeBuilder {
    /**
     * The same object as restData, cast once in the constructor so OpenAPI-specific getters are
     * available.
     */
    OpenAPIData openAPIData;

    public OpenAPIDoctypeBuilder(RestData restData) {
        super(restData);
        this.openAPIData = (OpenAPIData) restData;
    }

    @Override
    protected void buildSelf() throws SwaggerBuilderException {
        OpenAPI openAPI = openAPIData.getOpenAPI();
        // With no components or no schemas the method returns before any folder is created.
        if(openAPI.getComponents() == null) return;
        Map<String, Schema> schemas = openAPI.getComponents().getSchemas();
        if(schemas == null) return;
        createFolder(assetFolder);
        createFolder(doctypesFolder);
        Collection<String> schemasInSomeOrder = null;
        // When composed schemas are flattened, the keys are ordered by SchemasGraphSorter instead
        // of the schema map's own order.
        if(openAPIData.isFlattenComposed()) {
            schemasInSomeOrder = SchemasGraphSorter.SchemasGraph.getSortedSchemasKeys(openAPI);
        } else {
            schemasInSomeOrder = schemas.keySet();
        }
        // we put them inside the doctypes hashmap
        Map<String, NSName> tempDoctypes = createDoctypesNSNames(schemasInSomeOrder);
        OpenAPIDoctypeGenerator doctypeGenerator = new OpenAPIDoctypeGenerator(openAPIData, doctypesFolder);
        for(Map.Entry<String, NSName> entry : tempDoctypes.entrySet()) {
            String key = entry.getKey();
            Schema model = schemas.get(key);
            // method to create a new doctype from a schema
            NSRecord doctype = doctypeGenerator.createDocType(key, model, tempDoctypes);
            createDoctypeNode(doctype);
            JournalLogger.logDebug(4, 166, doctype.getNSName());
            // we add a new entry to doctypes map
            openAPIData.setDoctype(key, doctype.getNSName());
        }
        // check if inlineSchemas not empty, if not we need to create more
        // nodes
        while(!openAPIData.getInlineSchemas().isEmpty()) {
            for(Map.Entry<String, Schema> entry : openAPIData.getInlineSchemas().entrySet()) {
                String key = entry.getKey();

                NSName doNsName = NSName.create(key);
                Schema schema = entry.getValue();
                // Inline schemas are keyed by their full name, but they are entered in the name
                // map under the node name alone. This lets later schemas resolve them the same way
                // as component schemas.
                tempDoctypes.put(doNsName.getNodeName().toString(), doNsName);
                NSRecord doctype = doctypeGenerator.createDocType(key, schema, tempDoctypes);
                createDoctypeNode(doctype);
                restData.setDoctype(key, doctype.getNSName());
                openAPIData.getInlineSchemas().remove(key);
                JournalLogger.logDebug(4, 166, doctype.getNSName());
            }
        }
    }

    @Override
    protected void refreshSelf() throws SwaggerBuilderException {
        createFolder(assetFolder);
        // The existing doctypes are backed up before anything is deleted or rewritten.
        backupDoctypes();
        OpenAPI openAPI = openAPIData.getOpenAPI();
        if(openAPI.getComponents() == null || openAPI.getComponents().getSchemas() == null) {
            // A document with no schemas keeps no doctypes, so every previous one counts as
            // missing.
            deleteMissingDoctypes(Collections.emptyMap());
        }
        else
        {
            createFolder(doctypesFolder);
            OpenAPIDoctypeGenerator doctypeGenerator = new OpenAPIDoctypeGenerator(openAPIData, doctypesFolder);
            Map<String, Schema> schemas = openAPI.getComponents().getSchemas();
            Collection<String> schemasInSomeOrder = null;
            if(openAPIData.isFlattenComposed()) {
                schemasInSomeOrder = SchemasGraphSorter.SchemasGraph.getSortedSchemasKeys(openAPI);
            } else {
                schemasInSomeOrder = schemas.keySet();
            }
            Map<String, NSName> tempDoctypes = createDoctypesNSNames(schemasInSomeOrder);
            // Previous doctypes whose names are absent from the new schema set are deleted before
            // the remaining ones are regenerated.
            deleteMissingDoctypes(tempDoctypes);
            Map<String, NSName> previousDoctypes = new HashMap<>();
            // The helper receives a copy, so the previous-doctypes map held by openAPIData is not
            // the one passed to it.
            previousDoctypes.putAll(openAPIData.getPrevDoctypes());
            OpenAPIUtils.deleteUnusedInlineDoctypes(assetFolder, openAPIData, previousDoctypes);
            for(Map.Entry<String, NSName> entry : tempDoctypes.entrySet()) {
                String key = entry.getKey();
                Schema model = schemas.get(key);
                // method to create a new doctype from a schema
                if(!tempDoctypes.containsKey(key)) {
                    NSName docName = tempDoctypes.get(key);
                    if(docName != null && openAPIData.getNamespace().nodeExists(docName)) {
                        deleteNode(openAPIData.getPkg().getName(), docName );
                    }
                    continue;
                }
                NSName docNSName = openAPIData.getPrevDoctypes().get(key);
                // A new doctype is created when there is no earlier one, when its node is gone, or
                // when it sits outside the current doctypes folder.
                if(docNSName == null || !openAPIData.getNamespace().nodeExists(docNSName)
                        || !docNSName.getFullName().startsWith(doctypesFolder)) {
                    NSRecord doctype = doctypeGenerator.createDocType(key, model, tempDoctypes);
                    createDoctypeNode(doctype);
                    openAPIData.setDoctype(key, doctype.getNSName());
                    continue;
                }
                NSNode node = Namespace.current().getNode(docNSName);
                // An existing node under that name that is not a record cannot be updated in
                // place, so the refresh stops with an error.
                if(!(node instanceof NSRecord)) {
                    throw new SwaggerBuilderException("Node "+docNSName+" already exists with an inc"
                            + "orrect type");
                }
                NSRecord doctype = (NSRecord) openAPIData.getNamespace().getNode(docNSName);
                // Updating in place keeps the existing node and its name while its fields are
                // replaced with the regenerated ones.
                updateRecord(doctype, key, model, tempDoctypes, doctypeGenerator);
                updateDoctypeNode(doctype);
                openAPIData.setDoctype(key, doctype.getNSName());
            }
            while(!openAPIData.getInlineSchemas().isEmpty()) {
                for(Map.Entry<String, Schema> entry : ((OpenAPIData) this.restData).getInlineSchemas()
                        .entrySet()) {
                    String key = entry.getKey();
                    NSName doNsName = NSName.create(key);
                    Schema schema = entry.getValue();
                    tempDoctypes.put(doNsName.getNodeName().toString(), doNsName);
                    NSRecord doctype = doctypeGenerator.createDocType(key, schema, tempDoctypes);
                    createDoctypeNode(doctype);
                    openAPIData.setDoctype(key, doctype.getNSName());
                    openAPIData.getInlineSchemas().remove(key);
                    JournalLogger.logDebug(4, 166, doctype.getNSName());
                }
            }
        }
        // The doctypes folder itself is deleted when this refresh recorded no doctypes.
        if(openAPIData.getDoctypes() == null || openAPIData.getDoctypes().isEmpty()) {
            deleteNode(openAPIData.getPkg().getName(), NSName.create(doctypesFolder));
        }
    }

    /**
     * Clears the existing record's fields and copies in the fields of a freshly generated record.
     * It also copies the optional, nillable, comment and JSON schema settings. The record's name
     * and other settings stay as they were.
     */
    private void updateRecord(NSRecord doctype, String key, Schema model, Map<String, NSName> tempDoctypes,
            OpenAPIDoctypeGenerator doctypeGenerator) throws SwaggerBuilderException {
        doctype.removeAllFields();
        NSRecord newDoctype = doctypeGenerator.createDocType(key, model, tempDoctypes);
        NSField[] fields = newDoctype.getFields();
        for (NSField field : fields) {
            doctype.addField(field);
        }
        doctype.setOptional(newDoctype.isOptional());
        doctype.setNillable(newDoctype.isNillable());
        doctype.setComment(newDoctype.getComment());
        doctype.setJsonSchemaProperties(newDoctype.getJsonSchemaProperties());
    }
}
