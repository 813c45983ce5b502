/*
 * Describes one value of a REST descriptor: a request parameter, a property of a definition or a
 * response body. It holds the value's name, source, type, flags, default, constraints, XML
 * settings and nested properties. A RESTParam can hold other RESTParams by name, so an object
 * value forms a tree that addNestedProperty builds one level at a time. Booleans start false and
 * every reference starts null; setters store references as given.
 */
package com.wm.lang.ns.rsd;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A parameter, property or response body of a REST descriptor.
 */
public class RESTParam {

    private String name;
    private RESTParamSourceType source;
    private RESTParamType type;
    private String description;
    /**
     * False unless set, so a param built with the no-argument constructor is optional.
     */
    private boolean required;
    private boolean nillable;
    /**
     * False unless set. The six-argument constructor does not set it, so callers must call
     * setArray for list values.
     */
    private boolean array;
    private String definitionName;
    /**
     * A definition name as a string; nothing here checks that a definition of that name exists.
     */
    private String referenceDefinition;
    private String wrapperName;
    private String defaultValue;
    /**
     * Null unless set; see CollectionFormat for the separator each constant holds.
     */
    private CollectionFormat collectionFormat;
    /**
     * Holds length, pattern and allowed-value limits. Null unless set.
     */
    private CustomizedString customizedString;
    private SwaggerXMLProperty xmlProp;
    private SwaggerXMLProperty arrayXmlProp;
    /**
     * Null until the first addNestedProperty or setNestedProperties call; a leaf value keeps it
     * null.
     */
    private Map<String, RESTParam> nestedProperties;

    public RESTParam() {
    }

    /**
     * Sets the six most common fields. array, the default value, both definition names,
     * constraints, XML settings and nested properties stay false or null.
     */
    public RESTParam(String name, RESTParamSourceType source, RESTParamType type, String description, boolean required,
            boolean nillable) {
        this.name = name;
        this.source = source;
        this.type = type;
        this.description = description;
        this.required = required;
        this.nillable = nillable;
    }

    /**
     * Creates an insertion-ordered map on first use, so properties come back in the order they
     * were added. The key is the name passed in, not param.getName(), so the two may differ. A
     * repeated key replaces the old param but keeps its position.
     */
    public void addNestedProperty(String name, RESTParam param) {
        if (nestedProperties == null) {
            nestedProperties = new LinkedHashMap<>();
        }
        nestedProperties.put(name, param);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RESTParamSourceType getSource() {
        return source;
    }

    public void setSource(RESTParamSourceType source) {
        this.source = source;
    }

    public RESTParamType getType() {
        return type;
    }

    public void setType(RESTParamType type) {
        this.type = type;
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

    public boolean isNillable() {
        return nillable;
    }

    public void setNillable(boolean nillable) {
        this.nillable = nillable;
    }

    public boolean isArray() {
        return array;
    }

    public void setArray(boolean array) {
        this.array = array;
    }

    public String getDefinitionName() {
        return definitionName;
    }

    public void setDefinitionName(String definitionName) {
        this.definitionName = definitionName;
    }

    public String getReferenceDefinition() {
        return referenceDefinition;
    }

    public void setReferenceDefinition(String referenceDefinition) {
        this.referenceDefinition = referenceDefinition;
    }

    public String getWrapperName() {
        return wrapperName;
    }

    public void setWrapperName(String wrapperName) {
        this.wrapperName = wrapperName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public CollectionFormat getCollectionFormat() {
        return collectionFormat;
    }

    public void setCollectionFormat(CollectionFormat collectionFormat) {
        this.collectionFormat = collectionFormat;
    }

    public CustomizedString getCustomizedString() {
        return customizedString;
    }

    public void setCustomizedString(CustomizedString customizedString) {
        this.customizedString = customizedString;
    }

    public SwaggerXMLProperty getXmlProp() {
        return xmlProp;
    }

    public void setXmlProp(SwaggerXMLProperty xmlProp) {
        this.xmlProp = xmlProp;
    }

    public SwaggerXMLProperty getArrayXmlProp() {
        return arrayXmlProp;
    }

    public void setArrayXmlProp(SwaggerXMLProperty arrayXmlProp) {
        this.arrayXmlProp = arrayXmlProp;
    }

    public Map<String, RESTParam> getNestedProperties() {
        return nestedProperties;
    }

    public void setNestedProperties(Map<String, RESTParam> nestedProperties) {
        this.nestedProperties = nestedProperties;
    }
}
