/*
 * Maps a URL query to an OpenAPI document handler, taking the format from the query and choosing
 * the JSON or YAML content type for it.
 */
package com.talrero.is.rest;

import com.talrero.is.rest.openapi.OpenAPIDocHandler;
import com.talrero.is.rest.openapi.OpenAPIFormat;

/**
 * Picks the document handler a request's query asks for, or none.
 */
public final class DocumentHandlerFactory {

    private DocumentHandlerFactory() {
    }

    /** The handler of an OpenAPI document query ("openapi.json", ".yaml", ".yml"), else null. */
    public static DocumentHandler getHandler(String urlQuery) {
        OpenAPIFormat format = OpenAPIFormat.getOpenAPIFormat(urlQuery);
        // Queries that name no OpenAPI format give null, so callers must check before using the
        // handler.
        if (format == null) {
            return null;
        }
        // Every format other than JSON gets application/yaml.
        String contentType = format == OpenAPIFormat.JSON ? "application/json" : "application/yaml";
        return new OpenAPIDocHandler(format.getValue(), contentType);
    }
}
