// Stand-in for the maker's security infrastructure (JAAS role principal).
package com.talrero.sin.common.jaas.principals;

/**
 * A role the authenticated subject belongs to.
 */
public class WebmethodsRolePrincipal extends WebmethodsPrincipal {

    private static final long serialVersionUID = 1L;

    public WebmethodsRolePrincipal(String name) {
        super(name);
    }

    public WebmethodsRolePrincipal(String name, String qualifiedName) {
        super(name, qualifiedName);
    }
}
