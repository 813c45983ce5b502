// Stand-in for the maker's identity service (security token parsed from a SAML assertion).
package com.talrero.sin.identity;

import com.talrero.sin.common.jaas.principals.WebmethodsGroupPrincipal;
import com.talrero.sin.common.jaas.principals.WebmethodsRolePrincipal;
import com.talrero.sin.common.jaas.principals.WebmethodsUserPrincipal;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Who a validated assertion names, with its groups, roles and other attributes.
 */
public class WebmethodsSecurityToken {

    private final String type;
    private final WebmethodsUserPrincipal user;
    private final WebmethodsGroupPrincipal[] groups;
    private final WebmethodsRolePrincipal[] roles;
    private final Map<String, String> attributes;
    private Date notAfter;

    public WebmethodsSecurityToken(String type, WebmethodsUserPrincipal user, WebmethodsGroupPrincipal[] groups,
            WebmethodsRolePrincipal[] roles, Map<String, String> attributes) {
        this.type = type;
        this.user = user;
        this.groups = groups;
        this.roles = roles;
        this.attributes = attributes == null ? new HashMap<String, String>() : new HashMap<String, String>(attributes);
    }

    public String getType() {
        return type;
    }

    public WebmethodsUserPrincipal getWebmethodsUserPrincipal() {
        return user;
    }

    public WebmethodsGroupPrincipal[] getWebmethodsGroupPrincipals() {
        return groups;
    }

    public WebmethodsRolePrincipal[] getWebmethodsRolePrincipals() {
        return roles;
    }

    /** End of the token's validity; null when it does not expire. */
    public Date getNotAfter() {
        return notAfter;
    }

    public void setNotAfter(Date notAfter) {
        this.notAfter = notAfter;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public String toString() {
        return type + ":" + (user == null ? null : user.getQualifiedName());
    }
}
