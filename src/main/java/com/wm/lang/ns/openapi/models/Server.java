/*
 * Describes one server entry as a mutable bean: a URL string, a description, named ServerVariable
 * entries and a map of extra values keyed by name. Each setter stores the reference it is given,
 * so later changes to a passed map show through the getter.
 */
package com.wm.lang.ns.openapi.models;

import java.util.Map;

/**
 * A server of an API: its URL template, description and variables.
 */
public class Server {

    private String url;
    private String description;
    /**
     * Keyed by variable name; each value holds that variable's choices and default. Null until
     * set.
     */
    private Map<String, ServerVariable> variables;
    /**
     * Values are typed Object, so callers must cast what they read back.
     */
    private Map<String, Object> extentions;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, ServerVariable> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, ServerVariable> variables) {
        this.variables = variables;
    }

    public Map<String, Object> getExtentions() {
        return extentions;
    }

    public void setExtentions(Map<String, Object> extentions) {
        this.extentions = extentions;
    }
}
