/*
 * Two document formats, JSON and YAML, each tied to the file name that getValue returns:
 * swagger.json or swagger.yaml.
 */
package com.talrero.is.rest.swagger;

/**
 * The formats of a Swagger document, by the file name a request asks for in its query.
 */
public enum SwaggerFormat {
    JSON("swagger.json"),
    YAML("swagger.yaml");

    private final String value;

    SwaggerFormat(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
