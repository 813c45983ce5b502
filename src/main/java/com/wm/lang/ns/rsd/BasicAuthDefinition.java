package com.wm.lang.ns.rsd;

/**
 * The basic authentication scheme.
 */
public class BasicAuthDefinition extends AbstractSecuritySchemeDefinition {


    public BasicAuthDefinition() {
        setType("basic");
    }
}
