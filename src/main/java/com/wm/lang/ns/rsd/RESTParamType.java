/*
 * Pairs each parameter type with a Swagger type string and an optional format, and maps a
 * type/format pair back to a constant. Several constants share a type string and differ only by
 * format; the constant with a null format is that type's plain kind.
 */
package com.wm.lang.ns.rsd;

/**
 * The type of a parameter: a Swagger type and format.
 */
public enum RESTParamType {
    STRING("string", null), DATE("string", "date"), DATE_TIME("string", "date-time"), EMAIL("string", "email"),
    PASSWORD("string", "password"), URI("string", "uri"), URL("string", "url"), INTEGER("integer", null),
    INT("integer", "int32"), LONG("integer", "int64"), DECIMAL("number", null), FLOAT("number", "float"),
    /**
     * REFERENCE uses "ref" as its type string, so getRestParamType returns it for a type of "ref"
     * with no format.
     */
    DOUBLE("number", "double"), BOOLEAN("boolean", null), OBJECT("object", null), REFERENCE("ref", null);

    private final String type;
    private final String format;

    RESTParamType(String type, String format) {
        this.type = type;
        this.format = format;
    }

    public String getType() {
        return type;
    }

    public String getFormat() {
        return format;
    }

    /**
     * The type of a Swagger type and format; an integer or number without a format is a long or
     * double when asked for, else an integer or decimal. An unknown format of a known type gives
     * the type's plain kind; an unknown type gives null.
     */
    public static RESTParamType getRestParamType(String type, String format, boolean asLong, boolean asDouble) {
        if (type == null) {
            return null;
        }
        // Without a format, integer and number choose by flag before any scan. For example,
        // ("integer", null, true, false) gives LONG and ("number", null, false, false) gives
        // DECIMAL.
        if (format == null) {
            if ("integer".equals(type)) {
                return asLong ? LONG : INTEGER;
            }
            if ("number".equals(type)) {
                return asDouble ? DOUBLE : DECIMAL;
            }
        }
        // Remembers the first constant of the type whose format is null, for use when no constant
        // matches the format. For ("string", "binary") no format matches, so STRING comes back.
        RESTParamType plain = null;
        for (RESTParamType t : values()) {
            if (t.type.equals(type)) {
                // An exact type and format match returns at once, so ("integer", "int32") gives
                // INT.
                if (format != null && format.equals(t.format)) {
                    return t;
                }
                if (plain == null && t.format == null) {
                    plain = t;
                }
            }
        }
        return plain;
    }
}
