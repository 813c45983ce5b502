/*
 * Pairs one media type's schema with its part encodings, keyed by part name; the media type itself
 * is the key in the maps that hold Content.
 */
package com.wm.lang.ns.openapi.models;

import java.util.Map;

/**
 * A media type of a body: its schema and the encodings of its parts.
 */
public class Content {

    private Schema schema;
    private Map<String, Encoding> encoding;

    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    public Map<String, Encoding> getEncoding() {
        return encoding;
    }

    public void setEncoding(Map<String, Encoding> encoding) {
        this.encoding = encoding;
    }
}
