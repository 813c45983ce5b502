/*
 * Base for security schemes. It holds the name, type and description that every scheme shares,
 * each a plain string with a getter and setter; subclasses set the type in their constructors.
 */
package com.wm.lang.ns.rsd;

/**
 * A security scheme of a REST descriptor: its name, type (basic, oauth2, apiKey) and description.
 */
public abstract class AbstractSecuritySchemeDefinition {

    private String name;
    /**
     * Free text, not checked against any list. Subclasses store "basic" or "oauth2" by default but
     * accept any value.
     */
    private String type;
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
