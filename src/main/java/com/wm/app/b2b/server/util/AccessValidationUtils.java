/*
 * Keeps the server's predefined ACLs from being deleted.
 */
package com.wm.app.b2b.server.util;

import java.util.Arrays;
import java.util.List;

/**
 * Rules that guard the server's access settings.
 */
public class AccessValidationUtils {

    /** The predefined ACLs the server's own services rest on. */
    private static final List<String> SYSTEM_ACLS = Arrays.asList(
            "Default", "Administrators", "Replicators", "Developers", "Anonymous", "Internal");

    /** A user-defined ACL can be deleted; the predefined ones never. */
    public static boolean isACLDeletable(String acl) {
        // Matching is exact and case-sensitive, so "administrators" counts as deletable, while
        // null is never deletable.
        return acl != null && !SYSTEM_ACLS.contains(acl);
    }
}
