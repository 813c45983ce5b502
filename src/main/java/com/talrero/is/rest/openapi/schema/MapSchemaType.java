/*
 * Turns a map-style OpenAPI schema into a JSON document record, and also walks the schema given as
 * its additionalProperties value. getField builds the record as ObjectType does: each declared
 * property becomes a child field through the SchemaFactory dispatch, listed required names become
 * mandatory, and the schema's keywords are copied into an OpenAPIProperties object attached to the
 * record. collectSchema and addDependentSchemas first run the inherited walk over the declared
 * properties. They then repeat it for additionalProperties when that value is itself a schema, so
 * references reached only through map values are also found.
 */
package com.talrero.is.rest.openapi.schema;

import com.talrero.is.rest.SchemasGraphSorter;
import com.talrero.is.rest.openapi.OpenAPIData;
import com.talrero.is.rest.swagger.SwaggerBuilderException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.openapi.OpenAPIProperties;

import io.swagger.v3.oas.models.media.Schema;

import java.util.List;
import java.util.Map;

public class MapSchemaType extends ObjectType {

    public MapSchemaType() {
        super();
    }

    @Override
    public NSField getField(final OpenAPIData openAPIData, final String name, final Schema schema,
        final Map<String, NSName> tempDoctypes, final boolean isRef) throws SwaggerBuilderException {

        final NSRecord record = new NSRecord(openAPIData.getNamespace(), name, 0);
        record.setJson(true);
        // Only an explicit nullable of true makes the record nillable; a null or false value
        // leaves it non-nillable.
        record.setNillable(Boolean.TRUE.equals(schema.getNullable()));
        record.setOptional(true);

        final List<String> requiredList = schema.getRequired();
        final Map<String, Schema> properties = schema.getProperties();
        if (properties != null) {
            for (Map.Entry<String, Schema> entry : properties.entrySet()) {
                // Each property is dispatched by the factory on its own schema, and isRef is
                // passed as true so a $ref property can become a link to an already registered
                // doctype instead of an inline copy.
                final SchemaType schemaType =
                    SchemaFactory.getInstance().getSchema(entry.getKey(), entry.getValue());
                final NSField field =
                    schemaType.getField(openAPIData, entry.getKey(), entry.getValue(), tempDoctypes, true);
                // A null required list leaves every property optional; a required name with no
                // matching property has no effect here.
                if (requiredList != null && requiredList.contains(entry.getKey())) {
                    field.setOptional(false);
                }
                record.addField(field);
            }
        }

        // Unlike ObjectType, no not or discriminator settings are copied onto a map record.
        final OpenAPIProperties openAPIProperties = new OpenAPIProperties();
        openAPIProperties.setType(schema.getType());
        openAPIProperties.setTitle(schema.getTitle());
        openAPIProperties.setRequired(schema.getRequired());
        openAPIProperties.setMinProperties(schema.getMinProperties());
        openAPIProperties.setMaxProperties(schema.getMaxProperties());
        openAPIProperties.setDescription(schema.getDescription());
        openAPIProperties.setAdditionalProperties(getAdditionalProperties(schema, tempDoctypes, openAPIData));
        openAPIProperties.setDefaultValue(schema.getDefault());
        openAPIProperties.setReadOnly(schema.getReadOnly());
        openAPIProperties.setWriteOnly(schema.getWriteOnly());
        openAPIProperties.setXml(getXMLProperty(schema.getXml()));
        openAPIProperties.setExternalDocs(getExternalDocs(schema.getExternalDocs()));
        openAPIProperties.setDeprecated(schema.getDeprecated());
        openAPIProperties.setExtensions(schema.getExtensions());

        record.setJson(true);
        record.setJsonSchemaProperties(openAPIProperties);

        return record;
    }

    @Override
    public void collectSchema(final OpenAPIData openAPIData, final Schema schema, final List<String> schemaList)
        throws SwaggerBuilderException {
        super.collectSchema(openAPIData, schema, schemaList);
        Object additionalProps = schema.getAdditionalProperties();
        if (additionalProps != null) {
            // A non-Schema additionalProperties value, such as a Boolean, is skipped because there
            // is no nested schema to walk.
            if (additionalProps instanceof Schema) {
                SchemaType schemaType = SchemaFactory.getInstance().getSchema("Untitled", (Schema) additionalProps);
                schemaType.collectSchema(openAPIData, (Schema) additionalProps, schemaList);
            }
        }
    }

    @Override
    public void addDependentSchemas(final SchemasGraphSorter.SchemasGraph schemaGraph, final String parentSchemaName,
        final String currentSchemaName, final Schema schema) throws SwaggerBuilderException {
        super.addDependentSchemas(schemaGraph, parentSchemaName, currentSchemaName, schema);
        Object additionalProps = schema.getAdditionalProperties();
        if (additionalProps != null) {
            if (additionalProps instanceof Schema) {
                SchemaType schemaType = SchemaFactory.getInstance().getSchema("Untitled", (Schema) additionalProps);
                // The value schema is walked under the parent schema's name, so any reference it
                // holds becomes a dependency edge of that same parent.
                schemaType.addDependentSchemas(schemaGraph, parentSchemaName, "Untitled", (Schema) additionalProps);
            }
        }
    }
}
