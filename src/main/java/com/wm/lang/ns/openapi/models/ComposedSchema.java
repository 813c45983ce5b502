/*
 * Holds one composition keyword with its member schemas as Schema objects, and can be used
 * wherever a Schema is expected.
 */
package com.wm.lang.ns.openapi.models;

import java.util.List;

/**
 * A schema composed of others (allOf, anyOf, oneOf, not).
 */
public class ComposedSchema extends Schema {

    private CompositionType compositionType;
    /**
     * Nothing here ties the list's size to the composition type, including for NOT.
     */
    private List<Schema> schemas;

    public enum CompositionType { ALL_OF, ANY_OF, ONE_OF, NOT }

    public CompositionType getCompositionType() {
        return compositionType;
    }

    public void setCompositionType(CompositionType compositionType) {
        this.compositionType = compositionType;
    }

    public List<Schema> getSchemas() {
        return schemas;
    }

    public void setSchemas(List<Schema> schemas) {
        this.schemas = schemas;
    }
}
