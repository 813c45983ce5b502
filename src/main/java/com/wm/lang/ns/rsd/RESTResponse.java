/*
 * Describes one response of an operation: its status code as a string, a description, a body
 * parameter, named header parameters and a returnOutput flag. Headers are kept in an
 * insertion-ordered map that addHeader creates on first use.
 */
package com.wm.lang.ns.rsd;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A response of an operation: its status code, description, body and headers.
 */
public class RESTResponse {

    /**
     * A string such as "200" or "default", matching the keys RESTOperation.getResponse looks up.
     */
    private String code;
    private String description;
    private RESTParam responseParam;
    private Map<String, RESTParam> headers;
    /**
     * False unless setReturnOutput is called.
     */
    private boolean returnOutput;

    public RESTResponse() {
    }

    /**
     * Body, headers and flag stay null or false until set.
     */
    public RESTResponse(String code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Keyed by the name passed, which need not equal header.getName(). A repeated name replaces
     * the old header but keeps its position.
     */
    public void addHeader(String name, RESTParam header) {
        if (headers == null) {
            headers = new LinkedHashMap<>();
        }
        headers.put(name, header);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public RESTParam getResponseParam() {
        return responseParam;
    }

    public void setResponseParam(RESTParam responseParam) {
        this.responseParam = responseParam;
    }

    public Map<String, RESTParam> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, RESTParam> headers) {
        this.headers = headers;
    }

    public boolean isReturnOutput() {
        return returnOutput;
    }

    public void setReturnOutput(boolean returnOutput) {
        this.returnOutput = returnOutput;
    }
}
