/*
 * Splits a SAML token's principal into tenant and user, editing the token in place, and registers
 * that user with the token's groups. Both getters run the split first, so their results agree
 * whichever is called first.
 */
package com.wm.app.b2b.server.auth.jaas;

import com.talrero.sin.common.jaas.principals.WebmethodsGroupPrincipal;
import com.talrero.sin.identity.WebmethodsSecurityToken;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.ilive.ILiveUserManager;

/**
 * Tenant and user of a cloud-runtime SAML token. A token names its tenant in the "tenantId"
 * attribute, or in its user principal as "tenant\\user".
 */
public class SamlILiveAuthUtil {

    public static final String TENANT_ID = "tenantId";

    /** Moves a "tenant\\user" principal's tenant into the tenantId attribute. */
    public static void extractTenantInfo(WebmethodsSecurityToken token) {
        if (token == null || token.getWebmethodsUserPrincipal() == null) return;
        String name = token.getWebmethodsUserPrincipal().getName();
        int i = name == null ? -1 : name.indexOf(User.DOMAIN_SEPARATOR);
        // An index above 0 skips a name that starts with the separator. An existing tenantId
        // leaves the token untouched, which also makes a second call do nothing.
        if (i > 0 && token.getAttributes().get(TENANT_ID) == null) {
            token.getAttributes().put(TENANT_ID, name.substring(0, i));
            // Only the first separator splits the name. The tenant is the part before it, and the
            // rest, further separators included, becomes the name.
            token.getWebmethodsUserPrincipal().setName(name.substring(i + 1));
        }
    }

    public static String getTenantID(WebmethodsSecurityToken token) {
        if (token == null) return null;
        extractTenantInfo(token);
        return token.getAttributes().get(TENANT_ID);
    }

    public static String getUserPrincipalName(WebmethodsSecurityToken token) {
        if (token == null || token.getWebmethodsUserPrincipal() == null) return null;
        extractTenantInfo(token);
        return token.getWebmethodsUserPrincipal().getName();
    }

    /** The tenant user the token names, in the groups it carries. */
    public static User addUser(WebmethodsSecurityToken token) {
        String name = getUserPrincipalName(token);
        if (name == null) return null;
        // Groups are added to the user that ILiveUserManager returns, each by its principal name.
        User user = ILiveUserManager.addUser(name);
        WebmethodsGroupPrincipal[] groups = token.getWebmethodsGroupPrincipals();
        if (groups != null) {
            for (WebmethodsGroupPrincipal g : groups) user.add(g.getName());
        }
        return user;
    }
}
