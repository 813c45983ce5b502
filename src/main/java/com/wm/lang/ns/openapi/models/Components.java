/*
 * Holds an API's security schemes by name and serves as APIDescriptor's components value.
 */
package com.wm.lang.ns.openapi.models;

import com.wm.lang.ns.rsd.AbstractSecuritySchemeDefinition;
import java.util.Map;

/**
 * The reusable parts of an API: its security schemes.
 */
public class Components {

    /**
     * A value may be any scheme subclass, such as APIKeyDefinition or HttpDefinition.
     */
    private Map<String, AbstractSecuritySchemeDefinition> securitySchemes;

    public Map<String, AbstractSecuritySchemeDefinition> getSecuritySchemes() {
        return securitySchemes;
    }

    public void setSecuritySchemes(Map<String, AbstractSecuritySchemeDefinition> securitySchemes) {
        this.securitySchemes = securitySchemes;
    }
}
