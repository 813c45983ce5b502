/*
 * Holds an operation's request body: its description, its required flag, and one Content per media
 * type.
 */
package com.wm.lang.ns.openapi.models;

import java.util.Map;

/**
 * The body of an operation's request, by media type.
 */
public class RequestBody {

    private String description;
    /**
     * A Boolean, so null (not given) is distinct from false.
     */
    private Boolean required;
    /**
     * Keyed by media type, where each Content holds that type's schema and part encodings.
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

    public Map<String, Content> getContent() {
        return content;
    }

    public void setContent(Map<String, Content> content) {
        this.content = content;
    }
}
