/*
 * Pairs a single scope name with its description. Both values stay null until they are set or
 * given to the constructor.
 */
package com.wm.lang.ns.rsd;

/**
 * An OAuth scope and its description.
 */
public class Scopes {

    private String name;
    private String description;

    public Scopes() {
    }

    public Scopes(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
