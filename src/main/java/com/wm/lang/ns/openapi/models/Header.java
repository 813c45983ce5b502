/*
 * Describes one header as plain values: its description, required flag, serialization style and
 * explode flag, plus a schema, a content map, or both.
 */
package com.wm.lang.ns.openapi.models;

import java.util.Map;

/**
 * A header of a response or part: its schema or content, style and explode flag.
 */
public class Header {

    private String description;
    /**
     * A Boolean rather than a primitive, so unlike Parameter's flags a null here means the value
     * was not given.
     */
    private Boolean required;
    private String style;
    private Boolean explode;
    private Schema schema;
    /**
     * Maps media type to Content. Nothing here stops both schema and content from being set, so
     * readers of this object decide which one to use.
     */
    private Map<String, Content> content;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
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

    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    public Map<String, Content> getContent() {
        return content;
    }

    public void setContent(Map<String, Content> content) {
        this.content = content;
    }
}
