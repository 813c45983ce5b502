// Stand-in for the maker's security infrastructure (JAAS group principal).
package com.talrero.sin.common.jaas.principals;

/**
 * A group the authenticated subject belongs to.
 */
public class WebmethodsGroupPrincipal extends WebmethodsPrincipal {

    private static final long serialVersionUID = 1L;

    public WebmethodsGroupPrincipal(String name) {
        super(name);
    }

    public WebmethodsGroupPrincipal(String name, String qualifiedName) {
        super(name, qualifiedName);
    }
}
