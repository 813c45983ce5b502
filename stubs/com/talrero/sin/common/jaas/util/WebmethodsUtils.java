// Stand-in for the maker's security infrastructure (principal lookups on a JAAS subject).
package com.talrero.sin.common.jaas.util;

import com.talrero.sin.common.jaas.principals.WebmethodsGroupPrincipal;
import com.talrero.sin.common.jaas.principals.WebmethodsRolePrincipal;
import com.talrero.sin.common.jaas.principals.WebmethodsUserPrincipal;

import java.util.Set;

import javax.security.auth.Subject;

/**
 * The user, group and role principals of a subject; null when it holds none of the kind.
 */
public class WebmethodsUtils {

    public static WebmethodsUserPrincipal[] getWebmethodsUserPrincipals(Subject subject) {
        Set<WebmethodsUserPrincipal> s = subject.getPrincipals(WebmethodsUserPrincipal.class);
        return s.isEmpty() ? null : s.toArray(new WebmethodsUserPrincipal[0]);
    }

    public static WebmethodsGroupPrincipal[] getWebmethodsGroupPrincipals(Subject subject) {
        Set<WebmethodsGroupPrincipal> s = subject.getPrincipals(WebmethodsGroupPrincipal.class);
        return s.isEmpty() ? null : s.toArray(new WebmethodsGroupPrincipal[0]);
    }

    public static WebmethodsRolePrincipal[] getWebmethodsRolePrincipals(Subject subject) {
        Set<WebmethodsRolePrincipal> s = subject.getPrincipals(WebmethodsRolePrincipal.class);
        return s.isEmpty() ? null : s.toArray(new WebmethodsRolePrincipal[0]);
    }
}
