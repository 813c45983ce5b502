/*
 * Describes one server URL variable as a mutable bean: a list of values, a default value, a
 * description and a map of extra values. The list and default are reached through getEnum/setEnum
 * and getDefault/setDefault rather than accessors named after their fields.
 */
package com.wm.lang.ns.openapi.models;

import java.util.List;
import java.util.Map;

/**
 * A variable of a server URL: its values, default and description.
 */
public class ServerVariable {

    /**
     * Keeps the order of the List it is given. Null until setEnum is called.
     */
    private List<String> enumValues;
    private String defaultValue;
    private String description;
    private Map<String, Object> extentions;

    public List<String> getEnum() {
        return enumValues;
    }

    public void setEnum(List<String> enumValues) {
        this.enumValues = enumValues;
    }

    public String getDefault() {
        return defaultValue;
    }

    public void setDefault(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, Object> getExtentions() {
        return extentions;
    }

    public void setExtentions(Map<String, Object> extentions) {
        this.extentions = extentions;
    }
}
