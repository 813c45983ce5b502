/*
 * Holds one operation response: its description, its headers by name, and one body Content per
 * media type.
 */
package com.wm.lang.ns.openapi.models;

import java.util.Map;

/**
 * A response of an operation: its description, headers and body by media type.
 */
public class Response {

    private String description;
    /**
     * Each Header carries its own schema or content, just as the headers of a multipart encoding
     * do.
     */
    private Map<String, Header> headers;
    /**
     * Keyed by media type, as in RequestBody.
     */
    private Map<String, Content> content;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, Header> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, Header> headers) {
        this.headers = headers;
    }

    public Map<String, Content> getContent() {
        return content;
    }

    public void setContent(Map<String, Content> content) {
        this.content = content;
    }
}
