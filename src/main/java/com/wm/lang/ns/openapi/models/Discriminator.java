/*
 * Names the property whose value selects a schema within a composition, with optional mappings
 * from value to schema name.
 */
package com.wm.lang.ns.openapi.models;

import java.util.Map;

/**
 * The property that tells which schema of a composition a value follows, and its value mappings.
 */
public class Discriminator {

    private String propertyName;
    /**
     * Null when no mappings were given, and nothing here checks that the mapped names exist.
     */
    private Map<String, String> mappings;

    /**
     * Leaves both fields null so they can be filled through the setters.
     */
    public Discriminator() {
    }

    public Discriminator(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public Map<String, String> getMappings() {
        return mappings;
    }

    public void setMappings(Map<String, String> mappings) {
        this.mappings = mappings;
    }
}
