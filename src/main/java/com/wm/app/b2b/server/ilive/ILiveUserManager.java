/*
 * In-memory registry of tenant users, keyed by name. addUser creates at most one User per name,
 * getUser looks it up, and removeUser drops it again. Nothing is persisted.
 */
package com.wm.app.b2b.server.ilive;

import com.wm.app.b2b.server.UGClass;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Users the server creates for tenant work in the cloud runtime (source I_LIVE). They are kept
 * in memory only and end with their last session. Outside the cloud runtime the tenant ACL and
 * group lists are empty.
 */
public class ILiveUserManager {

    private static final Map<String, User> users = new ConcurrentHashMap<String, User>();

    public static User getUser(String name) {
        return name == null ? null : users.get(name);
    }

    public static User addUser(String name) {
        // computeIfAbsent makes creation atomic, so concurrent callers for one name share a single
        // User, which gets source I_LIVE and membership in EVERYBODY.
        return users.computeIfAbsent(name, n -> {
            User u = new User(n);
            u.setSource(UGClass.I_LIVE);
            u.add(UserManager.EVERYBODY);
            return u;
        });
    }

    public static void removeUser(User user) {
        // Users of any other source are ignored, so a user this class did not create is never
        // dropped.
        if (user != null && user.getSource() == UGClass.I_LIVE) {
            users.remove(user.getName());
        }
    }

    /** ACLs that belong to tenants and are not written to acls.cnf. */
    public static String[] getILiveACLsList() {
        // A new empty array on each call.
        return new String[0];
    }

    /** Groups that belong to tenants and are not written to acls.cnf. */
    public static String[] getILiveGroupsList() {
        return new String[0];
    }
}
