/*
 * Describes the shape of a parameter or body as a mutable bean: a ParameterType, an int dimension,
 * a field name, a document type referred to by NSName, and nested schemas by name. Nothing is
 * validated; every setter stores its argument as given.
 */
package com.wm.lang.ns.openapi.models;

import com.wm.lang.ns.NSName;
import java.util.Map;

/**
 * The schema of a parameter or body: its type, dimension, field and document type, and properties.
 */
public class Schema {

    private ParameterType type;
    /**
     * Starts at 0 when never set, since it is a primitive int.
     */
    private int dimension;
    private String fieldName;
    private NSName documentRefNSName;
    /**
     * Recursive: each value is itself a Schema, so properties can nest to any depth. Null until
     * setProperties is called.
     */
    private Map<String, Schema> properties;

    public ParameterType getType() {
        return type;
    }

    public void setType(ParameterType type) {
        this.type = type;
    }

    public int getDimension() {
        return dimension;
    }

    public void setDimension(int dimension) {
        this.dimension = dimension;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public NSName getDocumentRefNSName() {
        return documentRefNSName;
    }

    public void setDocumentRefNSName(NSName documentRefNSName) {
        this.documentRefNSName = documentRefNSName;
    }

    public Map<String, Schema> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Schema> properties) {
        this.properties = properties;
    }
}
