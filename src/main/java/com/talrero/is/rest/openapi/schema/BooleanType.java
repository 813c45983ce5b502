/*
 * Maps an OpenAPI boolean schema to one optional NSField flagged as JSON. It copies the schema's
 * type, title, description, enum, default, access flags, XML, external docs, deprecation and
 * extensions into OpenAPIProperties. In the schema graph it only registers its parent with an
 * empty edge, since it refers to no other schema.
 */
package com.talrero.is.rest.openapi.schema;

import com.talrero.is.rest.SchemasGraphSorter;
import com.talrero.is.rest.openapi.OpenAPIData;
import com.talrero.is.rest.swagger.SwaggerBuilderException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.openapi.OpenAPIProperties;

import io.swagger.v3.oas.models.media.Schema;

import java.util.Map;

public class BooleanType implements SchemaType {
    @Override
    public NSField getField(OpenAPIData restData, String name, Schema schema, Map<String, NSName> tempDoctypes, boolean isRef) {
        NSField field = new NSField(restData.getNamespace(), name, 1, 0);
        field.setType(3);
        field.setJavaWrapperType(1);
        // Nillable only when nullable is explicitly true; a null or false value both give false.
        field.setNillable(Boolean.TRUE.equals(schema.getNullable()));
        // The field is marked optional whatever the schema says.
        field.setOptional(true);

        /*---------------------------- Adding Json Schema Properties ----------------------------*/
        OpenAPIProperties openAPIProperties = new OpenAPIProperties();
        openAPIProperties.setType(schema.getType());
        openAPIProperties.setTitle(schema.getTitle());
        openAPIProperties.setDescription(schema.getDescription());
        openAPIProperties.setEnumProperty(schema.getEnum());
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
    public void addDependentSchemas(SchemasGraphSorter.SchemasGraph schemaGraph, String parentSchemaName, String currentSchemaName, Schema schema) throws SwaggerBuilderException {
        // Only the parent is recorded here; a boolean adds no dependency on another schema.
        schemaGraph.addEmptyEdge(parentSchemaName);
    }
}
