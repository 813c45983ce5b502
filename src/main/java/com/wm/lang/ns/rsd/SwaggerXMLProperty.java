/*
 * Carries the XML naming of one schema value: its element or attribute name, its namespace and
 * prefix, and whether it is an attribute or wrapped.
 */
package com.wm.lang.ns.rsd;

/**
 * How a value is written in XML: element or attribute name, namespace, prefix, wrapping.
 */
public class SwaggerXMLProperty {

    private String name;
    private String namespace;
    private String prefix;
    /**
     * Boolean objects let an unset flag stay null, apart from false. isAttribute and isWrapped
     * return that null, and unboxing it into a boolean throws NullPointerException.
     */
    private Boolean attribute;
    private Boolean wrapped;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public Boolean isAttribute() {
        return attribute;
    }

    public void setAttribute(Boolean attribute) {
        this.attribute = attribute;
    }

    public Boolean isWrapped() {
        return wrapped;
    }

    public void setWrapped(Boolean wrapped) {
        this.wrapped = wrapped;
    }
}
