/*
 * Supplies pretty-printing Jackson writers for Swagger output through one lazily created shared
 * instance.
 */
package com.talrero.is.rest;

import com.fasterxml.jackson.databind.ObjectWriter;
import com.talrero.is.rest.swagger.SwaggerFormat;

import io.swagger.util.Json;
import io.swagger.util.Yaml;

class SwaggerWriterFactory {

    private static SwaggerWriterFactory _instance;

    private SwaggerWriterFactory() {
    }

    public static SwaggerWriterFactory createInstance() {
        if (_instance == null) {
            _instance = new SwaggerWriterFactory();
        }
        return _instance;
    }

    /**
     * JSON selects the Json writer; any other value, including null, falls through to the YAML
     * writer.
     */
    public ObjectWriter createWriter(SwaggerFormat format) {
        ObjectWriter writer = null;
        if (format == SwaggerFormat.JSON) {
            writer = Json.pretty();
        } else {
            writer = Yaml.pretty();
        }
        return writer;
    }

}
