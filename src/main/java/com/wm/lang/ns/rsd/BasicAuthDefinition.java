/*
 * The no-argument constructor fixes the type to "basic"; the two-argument constructor takes both
 * type and name from the caller.
 */
package com.wm.lang.ns.rsd;

/**
 * The basic authentication scheme.
 */
public class BasicAuthDefinition extends AbstractSecuritySchemeDefinition {


    public BasicAuthDefinition() {
        setType("basic");
    }

    public BasicAuthDefinition(String type, String name) {
        setType(type);
        setName(name);
    }
}
