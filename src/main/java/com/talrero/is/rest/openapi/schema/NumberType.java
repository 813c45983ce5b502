/*
 * Maps OpenAPI integer and number schemas to JSON fields and picks a numeric Java wrapper code
 * from the format. getField creates the field, chooses the code through
 * getJavaWrapperTypeForInteger or getJavaWrapperTypeForNumber, and copies the numeric constraints
 * and other keywords into OpenAPIProperties. The enum list is converted by getTypedEnum using the
 * code already stored on the field, so the wrapper must be chosen before the enum is copied. For
 * dependency ordering a numeric schema names no other schema, so only an empty edge is added for
 * the parent.
 */
package com.talrero.is.rest.openapi.schema;

import com.talrero.is.rest.SchemasGraphSorter;
import com.talrero.is.rest.openapi.OpenAPIData;
import com.talrero.is.rest.swagger.SwaggerBuilderException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.util.Strings;

import io.swagger.v3.oas.models.media.Schema;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class NumberType implements SchemaType {

    public NumberType() {}

    @Override
    public NSField getField(final OpenAPIData openAPIData, final String name, final Schema schema,
        final Map<String, NSName> tempDoctypes, final boolean isRef) {

        final NSField field = new NSField(openAPIData.getNamespace(), name, 1, 0);
        field.setType(3);

        // Any other type string leaves the wrapper type unset here; the factory sends only integer
        // or number schemas to this handler.
        final String type = schema.getType();
        if ("integer".equals(type)) {
            field.setJavaWrapperType(getJavaWrapperTypeForInteger(schema.getFormat()));
        } else if ("number".equals(type)) {
            field.setJavaWrapperType(getJavaWrapperTypeForNumber(schema.getFormat()));
        }

        field.setNillable(Boolean.TRUE.equals(schema.getNullable()));
        field.setOptional(true);
        final OpenAPIProperties openAPIProperties = new OpenAPIProperties();
        openAPIProperties.setType(schema.getType());
        openAPIProperties.setFormat(schema.getFormat());
        openAPIProperties.setTitle(schema.getTitle());
        openAPIProperties.setMultipleOf(schema.getMultipleOf());
        openAPIProperties.setMaximum(schema.getMaximum());
        openAPIProperties.setExclusiveMaximum(schema.getExclusiveMaximum());
        openAPIProperties.setMinimum(schema.getMinimum());
        openAPIProperties.setExclusiveMinimum(schema.getExclusiveMinimum());
        // Reads the wrapper code back from the field, so this depends on the type branch above
        // having run first.
        openAPIProperties.setEnumProperty(getTypedEnum(schema.getEnum(), field.getJavaWrapperType()));
        openAPIProperties.setDescription(schema.getDescription());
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

    /**
     * Rewrites each enum value into the Java class matching the wrapper code: 7 to Long, 12 to
     * BigInteger, 4 to Double, 5 to Float, and null entries stay null. Each value is parsed from
     * its toString form, so for code 7 an entry 10 becomes Long 10 and a non-numeric entry throws
     * NumberFormatException. A null list and other codes, such as 6 and 11, return the list
     * unchanged.
     */
    private List<Object> getTypedEnum(List enumList, int wrapperType) {
        if (enumList != null) {
            if (wrapperType == 7) {
                return (List<Object>) enumList.stream()
                    .map(o -> o == null ? null : Long.valueOf(o.toString())).collect(Collectors.toList());
            } else if (wrapperType == 12) {
                return (List<Object>) enumList.stream()
                    .map(o -> o == null ? null : new BigInteger(o.toString())).collect(Collectors.toList());
            } else if (wrapperType == 4) {
                return (List<Object>) enumList.stream()
                    .map(o -> o == null ? null : Double.valueOf(o.toString())).collect(Collectors.toList());
            } else if (wrapperType == 5) {
                return (List<Object>) enumList.stream()
                    .map(o -> o == null ? null : Float.valueOf(o.toString())).collect(Collectors.toList());
            }
        }
        return enumList;
    }

    /**
     * An integer with no format or an unrecognized one gets code 12, whose enum values
     * getTypedEnum parses as BigInteger; only int32 and int64 select a narrower code.
     */
    protected int getJavaWrapperTypeForInteger(String format) {
        if (Strings.isEmpty(format)) {
            return 12;
        }
        if ("int32".equals(format)) {
            return 6;
        }
        if ("int64".equals(format)) {
            return 7;
        }
        return 12;
    }

    /**
     * A number with no format or an unknown one gets 11. For example, format double yields 4, so
     * its enum entries are later converted to Double.
     */
    protected int getJavaWrapperTypeForNumber(String format) {
        if (Strings.isEmpty(format)) {
            return 11;
        }
        if ("float".equals(format)) {
            return 5;
        }
        if ("double".equals(format)) {
            return 4;
        }
        return 11;
    }

    @Override
    public void addDependentSchemas(final SchemasGraphSorter.SchemasGraph schemaGraph, final String parentSchemaName,
        final String currentSchemaName, final Schema schema) throws SwaggerBuilderException {
        // A numeric schema has no dependent names, but the parent is still passed to addEmptyEdge
        // so it is registered with the graph.
        schemaGraph.addEmptyEdge(parentSchemaName);
    }
}
