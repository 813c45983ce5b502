// Stand-in for the maker's security infrastructure (JAAS user principal).
package com.talrero.sin.common.jaas.principals;

/**
 * The user an authenticated subject stands for.
 */
public class WebmethodsUserPrincipal extends WebmethodsPrincipal {

    private static final long serialVersionUID = 1L;

    private boolean authenticated;

    public WebmethodsUserPrincipal() {
    }

    public WebmethodsUserPrincipal(String name) {
        super(name);
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }
}
