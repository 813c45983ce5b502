/*
 * Names a security scheme and lists the scopes it needs. The list is stored as given, so later
 * changes to the caller's list show here.
 */
package com.wm.lang.ns.rsd;

import java.util.List;

/**
 * A security scheme an operation or descriptor requires, with the scopes it needs.
 */
public class SecurityRequirement {

    private String name;
    /**
     * Null until it is set or given to the constructor.
     */
    private List<String> scopes;

    public SecurityRequirement() {
    }

    public SecurityRequirement(String name, List<String> scopes) {
        this.name = name;
        this.scopes = scopes;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getScopes() {
        return scopes;
    }

    public void setScopes(List<String> scopes) {
        this.scopes = scopes;
    }
}
