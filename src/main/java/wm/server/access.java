/*
 * Manages local users, group membership and ACLs by turning delimited text or key-value inputs
 * into UserManager and ACLManager calls, then saving the changed store once per request. New and
 * changed passwords pass through checkPasswordRules first. storeDigestPassword keeps the outbound
 * digest store in step with each user's digest flag. Group membership and ACL allow/deny lists are
 * replaced wholesale from their entries, and unknown names are collected rather than stopping the
 * request. Each service reports through a message field, and most also set a success flag in the
 * same pipeline.
 */
package wm.server;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ACLGroup;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.PasswordEntry;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.AuthnCacheManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Config;
import com.wm.util.security.WmSecureString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * The wm.server.access services: local users, their groups and the ACLs.
 */
public class access {

    private access() {
    }

    /**
     * Adds users; "users" holds one "name;password" entry a line. Unless "$bPR" is true, each
     * password must pass the password rules.
     */
    public static void addUsers(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        String users = p.getAsString("users");
        // Any value other than a case-insensitive "true", absence included, keeps the password
        // rules on.
        boolean bypassRules = "true".equalsIgnoreCase(p.getAsString("$bPR"));
        // String.valueOf accepts a Boolean or a String, and an absent value becomes "null", which
        // means false. The same flag applies to every user added in this call.
        boolean allowDigest = "true".equalsIgnoreCase(String.valueOf(p.get("allowDigestAuth")));
        List<String> added = new ArrayList<String>();
        List<String> failed = new ArrayList<String>();
        if (users != null) {
            // The split is on runs of CR and LF characters, so Windows line ends and blank lines
            // produce no empty entries. Lines holding only whitespace are then skipped.
            for (String line : users.split("[\\r\\n]+")) {
                if (line.trim().length() == 0) continue;
                // Only the first ';' splits, so a password may itself contain ';'. For example,
                // "bob; pa;ss" gives the name "bob" and the password " pa;ss": the name is trimmed
                // but the password is not. A line without ';' gives a null password, which the
                // rules reject unless they are bypassed.
                int i = line.indexOf(';');
                String name = (i < 0 ? line : line.substring(0, i)).trim();
                String password = i < 0 ? null : line.substring(i + 1);
                String problem = bypassRules ? null : checkPasswordRules(name, password);
                // A user is created only if the password passed or was not checked, no local user
                // has the name, and the name is non-empty. A name that is already taken is listed
                // as failed, with no reason in parentheses.
                if (problem == null && UserManager.getLocalUser(name) == null && name.length() > 0) {
                    User u = UserManager.addUser(name, password);
                    u.setAllowDigestAuth(allowDigest);
                    // wasDigest is false because the user is new, so this call can only store a
                    // password, never remove one.
                    storeDigestPassword(u, password, false);
                    added.add(name);
                } else {
                    failed.add(name + (problem == null ? "" : " (" + problem + ")"));
                }
            }
        }
        // The user store is written once, after all lines are processed, and only if something was
        // added.
        if (!added.isEmpty()) UserManager.save();
        p.put("added", added.toArray(new String[0]));
        // success is false if any line failed, even when others were added. Those added users
        // still appear in added.
        p.put("success", Boolean.valueOf(failed.isEmpty()));
        p.put("message", failed.isEmpty() ? "Added users: " + String.join(", ", added)
                : "Could not add users: " + String.join(", ", failed));
    }

    /** Sets a user's password (checked by the password rules and history) and digest flag. */
    public static void userChange(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        String name = p.getAsString("username");
        String password = p.getAsString("password");
        User u = UserManager.getLocalUser(name);
        String problem = null;
        if (u == null) {
            problem = "no such user: " + name;
        } else if (password != null) {
            problem = checkPasswordRules(name, password);
            // History is checked only after the rules pass, so a rule failure's message takes
            // precedence.
            if (problem == null && u.isPasswordInHistory(password)) {
                problem = "the password was used before";
            }
        }
        if (problem == null) {
            // The flag is read before any change so storeDigestPassword can tell that digest was
            // just turned off.
            boolean wasDigest = u.isAllowDigestAuth();
            // The flag changes only when allowDigestAuth is present, and Boolean FALSE and "false"
            // both turn it off.
            if (p.get("allowDigestAuth") != null) {
                u.setAllowDigestAuth("true".equalsIgnoreCase(String.valueOf(p.get("allowDigestAuth"))));
            }
            if (password != null) {
                // The history entry is dated with getPasswordUpdatedOn before setPasswordUpdatedOn
                // runs, so it records when the old password was set. Swapping those calls would
                // stamp the old password with the time of this change.
                String old = u.getPassword();
                u.setPassword(password);
                if (old != null) {
                    u.addPasswordInHistory(new PasswordEntry(old, u.getPasswordUpdatedOn()));
                }
                u.setPasswordUpdatedOn();
                // A new password clears any change-at-login demand, and cached authentication
                // entries for the name are cleared.
                u.setChangeOnLogin("No");
                AuthnCacheManager.getInstance().clearCache(name);
            }
            // This runs even without a new password. With password null it never stores anything,
            // but it still removes the stored digest password if the flag was just switched off.
            storeDigestPassword(u, password, wasDigest);
            UserManager.save();
        }
        p.put("success", Boolean.valueOf(problem == null));
        p.put("message", problem == null ? "User " + name + " changed" : problem);
    }

    /**
     * userChange under the name the request state lets through while the Administrator must
     * change the password at login.
     */
    public static void userUpdate(IData pipeline) throws ServiceException {
        // The call delegates unchanged, so both service names share every rule and output.
        userChange(pipeline);
    }

    /**
     * Enables or disables users: each key names a user, its value is "enabled" or "disabled".
     */
    public static void setUserDisabled(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        List<String> changed = new ArrayList<String>();
        // Every pipeline key is tried as a user name, iterating over a snapshot of the keys. Keys
        // that are not local users, non-String values, and values other than enabled or disabled
        // are skipped silently.
        for (String key : new ArrayList<String>(p.keySet())) {
            User u = UserManager.getLocalUser(key);
            Object v = p.get(key);
            if (u == null || !(v instanceof String)) continue;
            if ("enabled".equalsIgnoreCase((String) v)) {
                u.setEnabled(true);
            } else if ("disabled".equalsIgnoreCase((String) v)) {
                u.setEnabled(false);
            } else {
                continue;
            }
            changed.add(key);
        }
        if (!changed.isEmpty()) UserManager.save();
        // No success flag is set. The message names only users whose state was set and is empty
        // after the colon when none were.
        p.put("message", "Changed users: " + String.join(", ", changed));
    }

    /**
     * Sets the members of groups; "usergroupdata" holds "group;user1,user2" entries separated
     * by ':'. A group not yet known is created; users not listed leave the group.
     */
    public static void updateUsersGroups(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        // For example, "admins;alice,bob:ops;" sets admins to exactly alice and bob and empties
        // ops.
        String data = String.valueOf(p.get("usergroupdata"));
        List<String> unknown = new ArrayList<String>();
        for (String entry : data.split(":")) {
            if (entry.trim().length() == 0) continue;
            String[] parts = entry.split(";", 2);
            // The group name before the first ';' is trimmed. An entry with no ';' has no member
            // list, so all of that group's current members are removed.
            Group g = UserManager.addGroup(parts[0].trim());
            List<String> wanted = new ArrayList<String>();
            if (parts.length > 1) {
                for (String n : parts[1].split(",")) {
                    if (n.trim().length() > 0) wanted.add(n.trim());
                }
            }
            // The loop runs over a copy of the member names, so removals cannot disturb it.
            for (String member : new ArrayList<String>(g.membershipNames())) {
                if (!wanted.contains(member)) g.remove(UserManager.getLocalUser(member));
            }
            // Unknown names are collected without stopping the loop. hasMember prevents adding a
            // user twice.
            for (String n : wanted) {
                User u = UserManager.getLocalUser(n);
                if (u == null) {
                    unknown.add(n);
                } else if (!g.hasMember(u)) {
                    g.add(u);
                }
            }
        }
        // The store is saved on every call. Unknown users make success false, but the known
        // changes are still saved.
        UserManager.save();
        p.put("success", Boolean.valueOf(unknown.isEmpty()));
        p.put("message", unknown.isEmpty() ? "Groups updated" : "Unknown users: " + String.join(", ", unknown));
    }

    /**
     * Sets the allowed and denied groups of ACLs; "acldata" holds "acl;allowed,...;denied,..."
     * entries separated by ':'. An ACL not yet known is created.
     */
    public static void updateACLs(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        String data = String.valueOf(p.get("acldata"));
        List<String> unknown = new ArrayList<String>();
        for (String entry : data.split(":")) {
            if (entry.trim().length() == 0) continue;
            // A limit of -1 keeps trailing empty fields, so "acl;;" gives three parts with both
            // lists empty. For example, "Admin;Administrators;Guests" allows Administrators and
            // denies Guests, and "Admin" alone clears both lists.
            String[] parts = entry.split(";", -1);
            String name = parts[0].trim();
            ACLGroup acl = ACLManager.getGroup(name);
            if (acl == null) {
                acl = ACLManager.addGroup(new ACLGroup(name));
            }
            // Both lists are emptied before refilling, so groups left out of the entry lose their
            // place. Collections.list copies each enumeration first, so the removals do not
            // disturb it.
            for (String g : Collections.list(acl.getAllowList())) acl.removeAllow(g);
            for (String g : Collections.list(acl.getDenyList())) acl.removeDeny(g);
            addGroups(parts.length > 1 ? parts[1] : "", acl, true, unknown);
            addGroups(parts.length > 2 ? parts[2] : "", acl, false, unknown);
        }
        try {
            // The IOException from saving is wrapped so the service keeps its declared exception
            // type.
            ACLManager.save();
        } catch (IOException e) {
            throw new ServiceException(e);
        }
        // No success flag is set here; unknown groups appear only in the message.
        p.put("message", unknown.isEmpty() ? "ACLs updated" : "Unknown groups: " + String.join(", ", unknown));
    }

    /**
     * Looks up each trimmed, comma-separated name as a group. Missing groups go to the shared
     * unknown list and are neither allowed nor denied.
     */
    private static void addGroups(String csv, ACLGroup acl, boolean allow, List<String> unknown) {
        for (String n : csv.split(",")) {
            if (n.trim().length() == 0) continue;
            Group g = UserManager.getGroup(n.trim());
            if (g == null) {
                unknown.add(n.trim());
            } else if (allow) {
                acl.addAllow(g);
            } else {
                acl.addDeny(g);
            }
        }
    }

    /** The ACLs with their allowed and denied groups, as "aclgroups". */
    public static void aclList(IData pipeline) throws ServiceException {
        List<IData> out = new ArrayList<IData>();
        // Produces one record per ACL key, holding its name and its allow and deny lists copied
        // into String arrays.
        for (Enumeration e = ACLManager.groupKeys(); e.hasMoreElements();) {
            ACLGroup acl = ACLManager.getGroup((String) e.nextElement());
            out.add(IDataFactory.create(new Object[][] {
                {"name", acl.getName()},
                {"allow", Collections.list(acl.getAllowList()).toArray(new String[0])},
                {"deny", Collections.list(acl.getDenyList()).toArray(new String[0])}}));
        }
        new IDataMap(pipeline).put("aclgroups", out.toArray(new IData[0]));
    }

    /** The names of the ACLs that admit the given user ("username", else the caller), as "acls". */
    public static void userAclList(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        String name = p.getAsString("username");
        // Without username, the invoking user is used. A name that resolves to no user yields an
        // empty acls list rather than an error.
        User u = name == null ? InvokeState.getCurrentUser() : UserManager.getUser(name);
        List<String> acls = new ArrayList<String>();
        for (Enumeration e = ACLManager.groupKeys(); e.hasMoreElements();) {
            String acl = (String) e.nextElement();
            if (u != null && ACLManager.allow(acl, u)) acls.add(acl);
        }
        // Sorting makes the output order independent of the key enumeration.
        Collections.sort(acls);
        p.put("acls", acls.toArray(new String[0]));
    }

    /**
     * A user allowed digest authentication keeps its password in the outbound store; a user
     * no longer allowed it loses the stored one.
     */
    private static void storeDigestPassword(User u, String password, boolean wasDigest) throws ServiceException {
        // The handle is the digest prefix, a dot, then the user name, so each user has exactly one
        // stored entry.
        String handle = OutboundPasswordManager.OPE_DIGEST_HANDLE_PREFIX + "." + u.getName();
        try {
            // A password is stored whenever digest is allowed and one was given. Removal happens
            // only on the change from allowed to not allowed, so users who never had digest cause
            // no removal call.
            if (u.isAllowDigestAuth() && password != null) {
                OutboundPasswordManager.storePassword(handle, new WmSecureString(password));
            } else if (!u.isAllowDigestAuth() && wasDigest) {
                OutboundPasswordManager.removePassword(handle);
            }
        } catch (PasswordManagerException e) {
            throw new ServiceException(e);
        }
    }

    /**
     * In "strict" password mode (watt.server.password.mode), checks a new password against the
     * watt.server.password.* rules; returns what is wrong, or null.
     */
    static String checkPasswordRules(String user, String password) {
        // A null or empty password always fails, even outside strict mode. Only the $bPR bypass in
        // addUsers avoids this check.
        if (password == null || password.length() == 0) return "a password is required";
        // In any mode other than strict, every non-empty password is accepted.
        if (!"strict".equalsIgnoreCase(Config.getProperty("lax", "watt.server.password.mode"))) return null;
        // A single pass counts each character class: upper- and lower-case letters, digits, and
        // everything else as special. It also tracks the longest streak of equal characters. For
        // example, "aaB1!!" gives lower 2, upper 1, digits 1, special 2 and maxRun 2.
        int upper = 0, lower = 0, digits = 0, special = 0, run = 1, maxRun = 1;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (Character.isUpperCase(c)) upper++;
            else if (Character.isLowerCase(c)) lower++;
            else if (Character.isDigit(c)) digits++;
            else special++;
            // run restarts at 1 whenever a character differs from the one before it.
            run = (i > 0 && password.charAt(i - 1) == c) ? run + 1 : 1;
            maxRun = Math.max(maxRun, run);
        }
        // The rules are checked in a fixed order, and the first failure is returned. The defaults
        // are length 8 to 64, no class minimums, and at most 3 identical characters in a row. For
        // example, "aaaa1234" passes the length rules but fails the run limit with a streak of 4.
        if (password.length() < Config.getIntProperty(8, "watt.server.password.minLength")) return "the password is too short";
        if (password.length() > Config.getIntProperty(64, "watt.server.password.maxLength")) return "the password is too long";
        if (upper < Config.getIntProperty(0, "watt.server.password.minUpperChars")) return "too few upper case characters";
        if (lower < Config.getIntProperty(0, "watt.server.password.minLowerChars")) return "too few lower case characters";
        if (digits < Config.getIntProperty(0, "watt.server.password.minDigits")) return "too few digits";
        if (special < Config.getIntProperty(0, "watt.server.password.minSpecialChars")) return "too few special characters";
        if (maxRun > Config.getIntProperty(3, "watt.server.password.maxIdenticalCharsInARow")) return "too many identical characters in a row";
        return null;
    }
}
