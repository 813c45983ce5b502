package com.talrero.is.rest.openapi;

/**
 * These enumerate capture the various formats available while generating/exposing OpenAPI document
 *
 */

public enum OpenAPIFormat {
    /**
     * The values are the file names expected in the request query, for example "openapi.json".
     */
    JSON("openapi.json"),
    YAML("openapi.yaml"),
    YML("openapi.yml");

    private String value;

    private OpenAPIFormat(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Returns the matching OpenAPIFormat enumeration for the specified value; null if match is not found.
     *
     * @param value Value to match the OpenAPI Format
     * @return The OpenAPI Format enumeration whose value matches the specified value; null if no match is found
     */
    public static OpenAPIFormat getOpenAPIFormat(String value) {
        OpenAPIFormat[] values = OpenAPIFormat.values();
        for (OpenAPIFormat eachValue : values) {
            // Matching is exact and case-sensitive; a null value never matches, so null is
            // returned.
            if (eachValue.getValue().equals(value)) {
                return eachValue;
            }
        }
        return null;
    }
}
