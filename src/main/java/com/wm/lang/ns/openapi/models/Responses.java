/*
 * Holds an operation's responses as plain state: a map from status-code string to Response, plus
 * one fallback Response. Each is set and read through its own accessor pair with no checks.
 */
package com.wm.lang.ns.openapi.models;

import java.util.Map;

/**
 * The responses of an operation by HTTP status code, and the default response.
 */
public class Responses {

    /**
     * Keyed by status code as a string, for example "200". Null until setHttpCode is called.
     */
    private Map<String, Response> httpCode;
    private Response defaultResponse;

    public Map<String, Response> getHttpCode() {
        return httpCode;
    }

    public void setHttpCode(Map<String, Response> httpCode) {
        this.httpCode = httpCode;
    }

    public Response getDefault() {
        return defaultResponse;
    }

    public void setDefault(Response defaultResponse) {
        this.defaultResponse = defaultResponse;
    }
}
