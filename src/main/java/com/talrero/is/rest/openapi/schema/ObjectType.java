/*
 * Turns an object schema, or a schema that has properties but no recognized type, into a JSON
 * document record whose children are built recursively. getField dispatches each property through
 * SchemaFactory to its own handler and marks listed required names as mandatory. It then attaches
 * an OpenAPIProperties copy of the object-level keywords, including additionalProperties, not and
 * discriminator. collectSchema and addDependentSchemas repeat the same per-property recursion: the
 * first gathers referenced definition names into schemaList, and the second adds edges under an
 * unchanged parent name. MapSchemaType extends this class and reuses both walks.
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

public class ObjectType implements SchemaType {

    public ObjectType() {}

    @Override
    public NSField getField(final OpenAPIData openAPIData, final String name, final Schema schema,
        final Map<String, NSName> tempDoctypes, final boolean isRef) throws SwaggerBuilderException {

        final NSRecord record = new NSRecord(openAPIData.getNamespace(), name, 0);
        // Only an explicit nullable of true makes the record nillable.
        record.setNillable(Boolean.TRUE.equals(schema.getNullable()));
        record.setOptional(true);

        final List<String> requiredList = schema.getRequired();
        final Map<String, Schema> properties = schema.getProperties();
        if (properties != null) {
            // Children are added in the properties map's iteration order. Passing isRef as true
            // lets a referenced object property become a record reference rather than an inline
            // copy.
            for (Map.Entry<String, Schema> entry : properties.entrySet()) {
                final SchemaType schemaType =
                    SchemaFactory.getInstance().getSchema(entry.getKey(), entry.getValue());
                final NSField field =
                    schemaType.getField(openAPIData, entry.getKey(), entry.getValue(), tempDoctypes, true);
                // A null required list leaves every child optional; the child's optional flag is
                // reset only for listed names.
                if (requiredList != null && requiredList.contains(entry.getKey())) {
                    field.setOptional(false);
                }
                record.addField(field);
            }
        }

        final OpenAPIProperties openAPIProperties = new OpenAPIProperties();
        openAPIProperties.setType(schema.getType());
        openAPIProperties.setTitle(schema.getTitle());
        openAPIProperties.setRequired(schema.getRequired());
        openAPIProperties.setMinProperties(schema.getMinProperties());
        openAPIProperties.setMaxProperties(schema.getMaxProperties());
        openAPIProperties.setDescription(schema.getDescription());
        openAPIProperties.setDefaultValue(schema.getDefault());
        openAPIProperties.setReadOnly(schema.getReadOnly());
        openAPIProperties.setWriteOnly(schema.getWriteOnly());
        openAPIProperties.setAdditionalProperties(getAdditionalProperties(schema, tempDoctypes, openAPIData));
        openAPIProperties.setNot(getNotType(schema, tempDoctypes, openAPIData));
        openAPIProperties.setXml(getXMLProperty(schema.getXml()));
        openAPIProperties.setExternalDocs(getExternalDocs(schema.getExternalDocs()));
        openAPIProperties.setDiscriminator(getDiscriminator(schema, tempDoctypes));
        openAPIProperties.setDeprecated(schema.getDeprecated());
        openAPIProperties.setExtensions(schema.getExtensions());

        record.setJson(true);
        record.setJsonSchemaProperties(openAPIProperties);

        return record;
    }

    @Override
    public void collectSchema(final OpenAPIData openAPIData, final Schema schema, final List<String> schemaList)
        throws SwaggerBuilderException {

        final Map<String, Schema> properties = schema.getProperties();
        if (properties != null) {
            for (Map.Entry<String, Schema> entry : properties.entrySet()) {
                final SchemaType schemaType =
                    SchemaFactory.getInstance().getSchema(entry.getKey(), entry.getValue());
                // Referenced definitions are reached through RefType, which adds each name at most
                // once; inline nested objects are walked in place.
                schemaType.collectSchema(openAPIData, entry.getValue(), schemaList);
            }
        }
    }

    @Override
    public void addDependentSchemas(final SchemasGraphSorter.SchemasGraph schemaGraph, final String parentSchemaName,
        final String currentSchemaName, final Schema schema) throws SwaggerBuilderException {

        final Map<String, Schema> properties = schema.getProperties();
        if (properties != null) {
            for (Map.Entry<String, Schema> entry : properties.entrySet()) {
                final SchemaType schemaType =
                    SchemaFactory.getInstance().getSchema(entry.getKey(), entry.getValue());
                // The parent name stays fixed while recursing, so references at any depth inside
                // this schema become edges of the same top-level schema; the property key is
                // passed only as the current name.
                schemaType.addDependentSchemas(schemaGraph, parentSchemaName, entry.getKey(), entry.getValue());
            }
        }
    }
}
