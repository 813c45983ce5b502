/*
 * Maps an OpenAPI string schema to an optional namespace field. The field's type is chosen from
 * the schema format, and the schema's constraints are copied into OpenAPIProperties, which are
 * attached as the field's JSON schema properties. Its dependency hook adds only an empty edge for
 * the parent, since a string references no other schema.
 */
package com.talrero.is.rest.openapi.schema;

import com.talrero.is.rest.SchemasGraphSorter;
import com.talrero.is.rest.openapi.OpenAPIData;
import com.talrero.is.rest.swagger.SwaggerBuilderException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.util.Values;

import io.swagger.v3.oas.models.media.Schema;

import java.util.Date;
import java.util.Map;

public class StringType implements SchemaType {

    @Override
    public NSField getField(OpenAPIData restData, String fieldName, Schema prop,
            Map<String, NSName> tempDoctypes, boolean isRef) {
        NSField field = new NSField(restData.getNamespace(), fieldName,
                1, 0);

        // byte, binary and base64 share one type/wrapper pair, and date and date-time share
        // another. password only adds a hint and keeps the constructor's type, and any other
        // format also keeps that type.
        String format = prop.getFormat();
        if ("byte".equals(format) || "binary".equals(format)
                || "base64".equals(format)) {
            field.setType(3);
            field.setJavaWrapperType(10);

        } else if ("date".equals(format) || "date-time".equals(format)) {
            field.setType(3);
            field.setJavaWrapperType(9);
        } else if ("password".equals(format)) {
            // Keeps any hints the field already carries and adds the password flag to them.
            Values hints = field.getHints();
            if (hints == null) {
                hints = new Values();
            }
            hints.put("field_password", "true");
            field.setHints(hints);
        }
        // Nillable only when nullable is explicitly true; a missing nullable counts as false.
        field.setNillable(Boolean.TRUE.equals(prop.getNullable()));
        // Always optional, whatever the enclosing schema's required list says.
        field.setOptional(true);

        OpenAPIProperties openAPIProperties = new OpenAPIProperties();
        openAPIProperties.setType(prop.getType());
        openAPIProperties.setTitle(prop.getTitle());
        openAPIProperties.setMaxLength(prop.getMaxLength());
        openAPIProperties.setMinLength(prop.getMinLength());
        openAPIProperties.setPattern(prop.getPattern());
        // For the date format, enum values are converted to strings before being stored; other
        // formats store the enum unchanged.
        if ("date".equals(format)) {
            openAPIProperties.setEnumProperty(
                    OpenAPIProperties.convertDateToStringInEnum(prop.getEnum(),
                            true));
        } else {
            openAPIProperties.setEnumProperty(prop.getEnum());
        }
        openAPIProperties.setDescription(prop.getDescription());
        openAPIProperties.setFormat(prop.getFormat());
        openAPIProperties.setMultipleOf(prop.getMultipleOf());
        openAPIProperties.setMaximum(prop.getMaximum());
        openAPIProperties.setExclusiveMaximum(prop.getExclusiveMaximum());
        openAPIProperties.setMinimum(prop.getMinimum());
        openAPIProperties.setExclusiveMinimum(prop.getExclusiveMinimum());
        // For the formats matched here, the default is expected to be a Date and is stored as a
        // formatted string; the boolean argument is true only for "date".
        if (prop.getDefault() != null && ("date".equals(format)
                || "data-time".equals(format))) {
            String defaultDate = OpenAPIProperties.dateToString(
                    (Date)prop.getDefault(), "date".equals(format));
            openAPIProperties.setDefaultValue(defaultDate);
        } else {
            openAPIProperties.setDefaultValue(prop.getDefault());
        }
        openAPIProperties.setReadOnly(prop.getReadOnly());
        openAPIProperties.setWriteOnly(prop.getWriteOnly());
        openAPIProperties.setXml(getXMLProperty(prop.getXml()));
        openAPIProperties
                .setExternalDocs(getExternalDocs(prop.getExternalDocs()));
        openAPIProperties.setDeprecated(prop.getDeprecated());
        // Extensions are left unset when the schema has none.
        if (prop.getExtensions() != null) {
            openAPIProperties.setExtensions(prop.getExtensions());
        }
        field.setJson(true);
        field.setJsonSchemaProperties(openAPIProperties);

        return field;
    }
    
    @Override
    public void addDependentSchemas(SchemasGraphSorter.SchemasGraph schemaGraph, String parentSchemaName, String currentSchemaName, Schema schema) throws SwaggerBuilderException{
    	// A string schema depends on nothing, so only the parent is recorded, with an empty edge.
    	schemaGraph.addEmptyEdge(parentSchemaName);
    }

}
