/*
 * Describes one operation parameter as plain values: its name, where its value comes from, its
 * description, required and explode flags, serialization style, and a schema or content map.
 */
package com.wm.lang.ns.openapi.models;

import com.wm.lang.ns.rsd.RESTParamSourceType;
import java.util.Map;

/**
 * A parameter of an operation: name, where it comes from, style and schema or content.
 */
public class Parameter {

    private String name;
    /**
     * Tells which part of the request the value is read from, as a RESTParamSourceType.
     */
    private RESTParamSourceType sourceType;
    private String description;
    /**
     * A primitive, so an unset parameter reads as not required, and "not given" cannot be told
     * apart from false.
     */
    private boolean required;
    private String style;
    /**
     * Also a primitive, so it reads false unless setExplode is called with true.
     */
    private boolean explode;
    private Schema schema;
    /**
     * Maps media type to Content and is kept beside schema; nothing here requires exactly one of
     * the two to be set.
     */
    private Map<String, Content> content;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RESTParamSourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(RESTParamSourceType sourceType) {
        this.sourceType = sourceType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public boolean isExplode() {
        return explode;
    }

    public void setExplode(boolean explode) {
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
