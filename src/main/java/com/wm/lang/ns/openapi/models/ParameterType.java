/*
 * Maps an OpenAPI type and format pair, or a namespace field, to one kind of value. The string
 * form is a two-level switch, first on type and then on format. The field form first checks the
 * field's own type, then its JSON schema properties, and finally its Java wrapper code.
 */
package com.wm.lang.ns.openapi.models;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.openapi.OpenAPIProperties;

/**
 * The kind of value a parameter, property or field holds.
 */
public enum ParameterType {
    STRING, DATE, DATE_TIME, BYTE, BINARY, BASE64, INTEGER, LONG, BIGINT, FLOAT, DOUBLE, DECIMAL, BOOLEAN, DOCUMENT,
    DOCUMENT_REF, UNKNOWN;

    /** The kind of an OpenAPI type and format. */
    public static ParameterType getParameterType(String type, String format) {
        // Both switches compare exact lower-case text, so "String" or "array" falls through to
        // UNKNOWN.
        if (type == null) {
            return UNKNOWN;
        }
        switch (type) {
            case "string":
                if (format == null) {
                    return STRING;
                }
                switch (format) {
                    case "date":
                        return DATE;
                    case "date-time":
                        return DATE_TIME;
                    case "byte":
                        return BYTE;
                    case "binary":
                        return BINARY;
                    case "base64":
                        return BASE64;
                    default:
                        // An unlisted format such as "email" still gives a plain STRING.
                        return STRING;
                }
            case "integer":
                // An "integer" type with no format or an unlisted one gives BIGINT, and a "number"
                // type in the same case gives DECIMAL.
                return "int32".equals(format) ? INTEGER : "int64".equals(format) ? LONG : BIGINT;
            case "number":
                return "float".equals(format) ? FLOAT : "double".equals(format) ? DOUBLE : DECIMAL;
            case "boolean":
                return BOOLEAN;
            case "object":
                return DOCUMENT;
            default:
                return UNKNOWN;
        }
    }

    /**
     * The kind of a field: from its JSON schema properties when it has them, else from its field
     * type, and for an object field from its Java wrapper type.
     */
    public static ParameterType getParameterType(NSField field) {
        // Document and document reference fields are decided by field type before any schema
        // properties are read.
        if (field.getType() == NSField.FIELD_RECORD) {
            return DOCUMENT;
        }
        if (field.getType() == NSField.FIELD_RECORDREF) {
            return DOCUMENT_REF;
        }
        OpenAPIProperties props = field.getJsonSchemaProperties();
        // An "array" type says nothing about the element kind, so it falls through to the checks
        // below. For example, an object field whose properties say "integer" and "int64" gives
        // LONG.
        if (props != null && props.getType() != null && !"array".equals(props.getType())) {
            return getParameterType(props.getType(), props.getFormat());
        }
        if (field.getType() == NSField.FIELD_STRING) {
            return STRING;
        }
        // Only the wrapper codes listed here map to a kind, and any other code gives UNKNOWN.
        switch (field.getJavaWrapperType()) {
            case 1:
                return BOOLEAN;
            case 4:
                return DOUBLE;
            case 5:
                return FLOAT;
            case 6:
                return INTEGER;
            case 7:
                return LONG;
            case 9:
                return DATE_TIME;
            case 11:
                return DECIMAL;
            case 12:
                return BIGINT;
            default:
                return UNKNOWN;
        }
    }
}
