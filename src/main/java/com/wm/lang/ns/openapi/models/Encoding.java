/*
 * Holds the encoding settings of one multipart part as plain nullable values.
 */
package com.wm.lang.ns.openapi.models;

import java.util.Map;

/**
 * How a part of a multipart body is encoded: its content type and headers.
 */
public class Encoding {

    private String contentType;
    /**
     * Headers by name, each a full Header object with its own schema or content.
     */
    private Map<String, Header> headers;
    private String style;
    /**
     * A Boolean, so null means the flag was not given and is distinct from an explicit false.
     */
    private Boolean explode;

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public Map<String, Header> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, Header> headers) {
        this.headers = headers;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public Boolean getExplode() {
        return explode;
    }

    public void setExplode(Boolean explode) {
        this.explode = explode;
    }
}
