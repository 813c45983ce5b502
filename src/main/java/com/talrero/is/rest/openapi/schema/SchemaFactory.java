/*
 * Chooses the SchemaType handler for an OpenAPI schema after checking its length and numeric
 * constraints for contradictions. One lazily created instance is shared by all callers, and each
 * getSchema call returns a new handler, so handler state such as RefType's array flag is never
 * shared. Composed and map schemas are chosen by their class before the type string is examined.
 */
package com.talrero.is.rest.openapi.schema;

import com.talrero.is.rest.swagger.SwaggerBuilderException;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.util.Strings;

import io.swagger.v3.oas.models.media.ComposedSchema;
import io.swagger.v3.oas.models.media.MapSchema;
import io.swagger.v3.oas.models.media.Schema;

import java.math.BigDecimal;
import java.util.ResourceBundle;

public final class SchemaFactory {

    private static SchemaFactory instance;
    private static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");

    private SchemaFactory() {}

    public static SchemaFactory getInstance() {
        if (instance == null) {
            instance = new SchemaFactory();
        }
        return instance;
    }

    /**
     * Order matters: a $ref wins over any type, a known type wins over properties, and properties
     * win over not. A schema with none of these becomes GenericType. For example, type integer
     * with format int64 yields NumberType, type foo with properties yields ObjectType, and type
     * file with no properties or not raises SwaggerBuilderException.
     */
    public SchemaType getSchema(String name, Schema schema) throws SwaggerBuilderException {
        validateProperties(name, schema);
        if ((schema instanceof ComposedSchema)) {
            return new ComposedType();
        } else if (schema instanceof MapSchema) {
            return new MapSchemaType();
        } else {
            String type = schema.getType();
            if (!Strings.isEmpty(schema.get$ref())) { // reference
                return new RefType();
            } else if ("integer".equals(type) || "number".equals(type)) {
                return new NumberType();
            } else if ("string".equals(type)) {
                return new StringType();
            } else if ("boolean".equals(type)) {
                return new BooleanType();
            } else if ("object".equals(type)) {
                return new ObjectType();
            } else if ("array".equals(type)) {
                return new ArrayType();
            } else if (schema.getProperties() != null) {
                return new ObjectType();
            } else if (schema.getNot() != null) {
                return new NotType();
            } else if (type == null) {
                return new GenericType();
            } else {
                // unsupported type
                throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.124", type));
            }
        }
    }

    /**
     * Rejects a negative minLength or maxLength, minLength above maxLength, minimum above maximum,
     * and a multipleOf whose int value is negative. It runs before dispatch, so every handler
     * receives checked constraints.
     */
    private void validateProperties(String name, Schema schema) throws SwaggerBuilderException {
        Integer minLength = schema.getMinLength();
        if (minLength != null && minLength < 0) {
            throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.107", minLength, name));
        }

        Integer maxLength = schema.getMaxLength();
        if (maxLength != null && maxLength < 0) {
            throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.108", maxLength, name));
        }

        // For example, minLength 5 with maxLength 3 fails here, while equal bounds such as 3 and 3
        // pass.
        if (minLength != null && maxLength != null && minLength.compareTo(maxLength) == 1) {
            throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.125", minLength, maxLength, name));
        }

        BigDecimal minimum = schema.getMinimum();
        BigDecimal maximum = schema.getMaximum();

        // BigDecimal compareTo ignores scale, so minimum 1.0 with maximum 1 counts as equal and is
        // accepted.
        if (minimum != null && maximum != null && minimum.compareTo(maximum) == 1) {
            throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.109", minimum, maximum, name));
        }

        BigDecimal multipleOf = schema.getMultipleOf();
        if (multipleOf != null && multipleOf.intValue() < 0) {
            throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.110", multipleOf, name));
        }
    }
}
