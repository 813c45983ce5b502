/*
 * Maps each request location to the string used for it in descriptors, and back again through
 * getSourceType.
 */
package com.wm.lang.ns.rsd;

/**
 * Where a parameter comes from in a request.
 */
public enum RESTParamSourceType {
    BODY("body"), QUERY("query"), HEADER("header"), PATH("path"), FORMDATA("formData"), COOKIE("cookie");

    private final String value;

    RESTParamSourceType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The source of an OpenAPI/Swagger "in" value (body, query, header, path, formData, cookie). */
    public static RESTParamSourceType getSourceType(String in) {
        // Scans the constants in order and compares ignoring case, so "FORMDATA" or "formdata"
        // gives FORMDATA. An unknown or null value gives null.
        for (RESTParamSourceType t : values()) {
            if (t.value.equalsIgnoreCase(in)) {
                return t;
            }
        }
        return null;
    }
}
