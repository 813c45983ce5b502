/*
 * Converts an OpenAPI array schema into an NSField by building a field for its item schema, giving
 * it one dimension and copying array constraints into its JSON schema properties. Item handling
 * goes to whichever SchemaType SchemaFactory returns for the items schema, and this holds for
 * field building, schema collection and dependency graph edges alike.
 */
package com.talrero.is.rest.openapi.schema;

import com.talrero.is.rest.SchemasGraphSorter;
import com.talrero.is.rest.openapi.OpenAPIData;
import com.talrero.is.rest.swagger.SwaggerBuilderException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.util.Strings;

import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.Schema;

import java.util.List;
import java.util.Map;

public class ArrayType implements SchemaType {

    @Override
    public NSField getField(OpenAPIData openAPIData, String name, Schema schema, Map<String, NSName> tempDoctypes, boolean isRef) throws SwaggerBuilderException {

        // The cast expects the factory to have chosen this type for an ArraySchema; any other
        // Schema class throws ClassCastException.
        ArraySchema arraySchema = (ArraySchema) schema;
        Schema itemSchema = arraySchema.getItems();

        /*---------------------------------------------- Building the non-jsonProperties of the NSArray field -----------------------------------------------*/
        SchemaType itemSchemaType = SchemaFactory.getInstance().getSchema(name, itemSchema);
        // The flag is set on the item type before its getField runs.
        itemSchemaType.setParentArray(true);
        // A referenced array keeps the given name on the item field. An inline array gives the
        // item an untitled key, because the array's name goes on the wrapping record built below.
        // The item is always built with isRef true.
        NSField field = itemSchemaType.getField(openAPIData, isRef ? name : openAPIData.getUntitledKey(), itemSchema, tempDoctypes, true);
        // One dimension makes the item field a list of that item.
        field.setDimensions(1);

        /*---------------------------------------------- Building the jsonProperties of the NSArray field -----------------------------------------------*/
        OpenAPIProperties openAPIProperties = (OpenAPIProperties) field.getJsonSchemaProperties();

        // The item type may have set no properties, so a fresh set is made to carry the
        // array-level values.
        if(openAPIProperties == null) {
            openAPIProperties = new OpenAPIProperties();
        }

        // Setting title and description if they are not already set.
        if(Strings.isEmpty(openAPIProperties.getTitle())) {
            openAPIProperties.setTitle(arraySchema.getTitle());
        }

        if(Strings.isEmpty(openAPIProperties.getDescription())) {
            openAPIProperties.setDescription(arraySchema.getDescription());
        }

        openAPIProperties.setMaxItems(arraySchema.getMaxItems());
        openAPIProperties.setMinItems(arraySchema.getMinItems());
        openAPIProperties.setUniqueItems(arraySchema.getUniqueItems());
        openAPIProperties.setWrappedXML(getXMLProperty(arraySchema.getXml()));

        // A null array default leaves any default already on the properties untouched.
        if (arraySchema.getDefault() != null) {
            openAPIProperties.setDefaultValueArray(arraySchema.getDefault());
        }

        field.setJson(true);
        field.setJsonSchemaProperties(openAPIProperties);

        // An inline array is wrapped in a JSON record named after it; for example, name tags gives
        // a record tags holding the untitled list field.
        if(!isRef) {
            NSRecord record = new NSRecord(openAPIData.getNamespace(), name, 0);
            record.setJson(true);
            record.addField(field);
            return record;
        }

        return field;
    }

    @Override
    public void collectSchema(OpenAPIData openAPIData, Schema schema, List<String> schemaList) throws SwaggerBuilderException {
        ArraySchema arraySchema = (ArraySchema) schema;
        Schema itemSchema = arraySchema.getItems();
        // The item type is looked up under the fixed name Untitled and adds to the same list the
        // caller passed in.
        SchemaType itemSchemaType = SchemaFactory.getInstance().getSchema("Untitled", itemSchema);
        itemSchemaType.collectSchema(openAPIData, itemSchema, schemaList);
    }

    @Override
    public void addDependentSchemas(SchemasGraphSorter.SchemasGraph schemaGraph, String parentSchemaName, String currentSchemaName, Schema schema) throws SwaggerBuilderException {
        ArraySchema arraySchema = (ArraySchema) schema;
        Schema itemSchema = arraySchema.getItems();
        // Items are registered under the array's own name and parent, so the array adds no
        // separate graph node.
        SchemaType itemSchemaType = SchemaFactory.getInstance().getSchema(currentSchemaName, itemSchema);
        itemSchemaType.addDependentSchemas(schemaGraph, parentSchemaName, currentSchemaName, itemSchema);
    }
}
