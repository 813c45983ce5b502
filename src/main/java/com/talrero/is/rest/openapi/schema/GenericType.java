/*
 * Maps a schema to a single leaf field, copying its type, validation limits, enum, format and
 * descriptive metadata into OpenAPIProperties attached to that field. Its only contribution to the
 * schemas graph is an empty edge for the parent.
 */
package com.talrero.is.rest.openapi.schema;

import com.talrero.is.rest.SchemasGraphSorter.SchemasGraph;
import com.talrero.is.rest.openapi.OpenAPIData;
import com.talrero.is.rest.swagger.SwaggerBuilderException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.openapi.OpenAPIProperties;

import io.swagger.v3.oas.models.media.Schema;

import java.util.Map;

public class GenericType implements SchemaType {

    @Override
    public NSField getField(OpenAPIData restData, String name, Schema schema, Map<String, NSName> tempDoctypes, boolean isRef) throws SwaggerBuilderException {
        // The field holds a single value (dimension 0) and is always optional. It is nillable only
        // when nullable is explicitly true, and its name is the caller's name, unchanged.
        NSField field = new NSField(restData.getNamespace(), name, 3, 0);
        field.setNillable(Boolean.TRUE.equals(schema.getNullable()));
        field.setOptional(true);
        OpenAPIProperties openAPIProperties = new OpenAPIProperties();
        openAPIProperties.setType(schema.getType());
        openAPIProperties.setTitle(schema.getTitle());
        openAPIProperties.setRequired(schema.getRequired());
        openAPIProperties.setDescription(schema.getDescription());
        openAPIProperties.setMaxLength(schema.getMaxLength());
        openAPIProperties.setMinLength(schema.getMinLength());
        openAPIProperties.setPattern(schema.getPattern());
        openAPIProperties.setEnumProperty(schema.getEnum());
        openAPIProperties.setFormat(schema.getFormat());
        openAPIProperties.setMultipleOf(schema.getMultipleOf());
        openAPIProperties.setMaximum(schema.getMaximum());
        openAPIProperties.setExclusiveMaximum(schema.getExclusiveMaximum());
        openAPIProperties.setMinimum(schema.getMinimum());
        openAPIProperties.setExclusiveMinimum(schema.getExclusiveMinimum());
        openAPIProperties.setMinProperties(schema.getMinProperties());
        openAPIProperties.setMaxProperties(schema.getMaxProperties());
        // Additional properties and not are resolved through helpers that also receive
        // tempDoctypes and restData, unlike the plain values copied around them.
        openAPIProperties.setAdditionalProperties(getAdditionalProperties(schema, tempDoctypes, restData));
        openAPIProperties.setNot(getNotType(schema, tempDoctypes, restData));
        openAPIProperties.setMaxItems(schema.getMaxItems());
        openAPIProperties.setMinItems(schema.getMinItems());
        openAPIProperties.setUniqueItems(schema.getUniqueItems());
        openAPIProperties.setDefaultValue(schema.getDefault());
        openAPIProperties.setReadOnly(schema.getReadOnly());
        openAPIProperties.setWriteOnly(schema.getWriteOnly());
        openAPIProperties.setXml(getXMLProperty(schema.getXml()));
        openAPIProperties.setExternalDocs(getExternalDocs(schema.getExternalDocs()));
        openAPIProperties.setDeprecated(schema.getDeprecated());
        openAPIProperties.setExtensions(schema.getExtensions());
        field.setJson(true);
        field.setJsonSchemaProperties(openAPIProperties);
        return field;
    }
    
    @Override
    public void addDependentSchemas(SchemasGraph schemaGraph, String parentSchemaName, String currentSchemaName, Schema schema) throws SwaggerBuilderException {
        // Only the parent gets an empty edge. currentSchemaName and schema are not used, so
        // nothing this schema might refer to is added to the graph.
        schemaGraph.addEmptyEdge(parentSchemaName);
    }

}
