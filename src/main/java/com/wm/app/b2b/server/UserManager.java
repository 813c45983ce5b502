/*
 * Holds the local users and groups in two static name-keyed Hashtables, filled from an XML users
 * file and written back by save. load replaces both tables and then either writes defaults, when
 * the file is missing, or decodes the groups and then the users. Lookups and authentication try
 * the local tables first, then the LDAP directory, then the central user directory, each only when
 * it is running. Methods that change the tables are synchronized on the class, while lookups read
 * the Hashtables without that lock. deleteGroup also reaches ACLManager, and addGroupToISAcl
 * changes and saves an ACL.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.auth.AuthnResult;
import com.wm.app.b2b.server.cds.CDSUserManager;
import com.wm.app.b2b.server.ldap.LDAPUserManagerV2;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

//----------------------------------------------------------------------------
// UserManager
//----------------------------------------------------------------------------

/**
  Keeps the server's own users and groups (config/users.cnf) and asks the
  directories outside the server (LDAP, central users) for the names it does
  not hold.
*/
public class UserManager
{
    public static final String USERS_FILE = "users.cnf";

    /** kinds of directory entries, see getMessage */
    public static final int User = 0;
    public static final int Group = 1;
    public static final int Role = 2;

    /** names of the predefined users and groups */
    public static final String ADMIN_USER = "Administrator";
    public static final String DEFAULT_USER = "Default";
    public static final String EVERYBODY = "Everybody";
    public static final String ADMINISTRATORS = "Administrators";
    public static final String REPLICATORS = "Replicators";
    public static final String DEVELOPERS = "Developers";
    public static final String ANONYMOUS = "Anonymous";
    private static final String DEFAULT_ADMIN_PASSWORD = "manage";

    /** whether passwords are kept as hashes */
    static boolean useHash = true;

    /** the predefined administrator */
    public static User adminUser;

    /**
     * Keyed by user name. load assigns a new table rather than clearing this one.
     */
    private static Hashtable<String, com.wm.app.b2b.server.User> users = new Hashtable<String, com.wm.app.b2b.server.User>();
    private static Hashtable<String, com.wm.app.b2b.server.Group> groups = new Hashtable<String, com.wm.app.b2b.server.Group>();
    /**
     * Set by load, and by save when it is still null. save always writes to this file.
     */
    private static File usersFile;

    public static void setUseHash(boolean flag) {
        useHash = flag;
    }

    /**
     * Loads config/users.cnf (written with the predefined users and groups when
     * missing) and starts the LDAP directory.
     */
    public static synchronized void init() throws IOException {
        // An unreadable users file throws IOException here, so the LDAP directory is then not
        // started.
        load(Server.getResources().getConfigFile(USERS_FILE), true);
        new LDAPUserManagerV2().initialize();
    }

    public static synchronized void shutdown() {
        LDAPUserManagerV2 ldap = LDAPUserManagerV2.getInstance();
        if (ldap != null) {
            ldap.shutdown();
        }
    }

    /** The LDAP directory, when it is started. */
    private static LDAPUserManagerV2 ldap() {
        return LDAPUserManagerV2.getInstance();
    }

    /** Loads the given users file without starting the directories; a missing file is written first. */
    public static synchronized void initOffline(File file) throws IOException {
        load(file, true);
    }

    private static void load(File file, boolean create) throws IOException {
        // Both tables are replaced before the file is read. A read failure therefore leaves them
        // empty, with usersFile already pointing at the failed file.
        usersFile = file;
        users = new Hashtable<String, com.wm.app.b2b.server.User>();
        groups = new Hashtable<String, com.wm.app.b2b.server.Group>();
        if (!file.exists()) {
            // With create false, a missing file is an error and not a reason to write defaults.
            if (!create) throw new IOException(file.toString());
            // The defaults are saved at once, so the next load finds the file. adminUser is set
            // inside createDefaults.
            createDefaults();
            save();
            return;
        }
        Values v;
        try {
            v = new XMLCoder(true).readFromFile(file);
        } catch (IOException e) {
            JournalLogger.logError(5, 24);
            // The read error is logged and then rethrown to the caller.
            throw e;
        }
        readTable(v.getValues("groups"), false);
        readTable(v.getValues("users"), true);
        // adminUser is taken from the loaded table, so it is null when the file has no
        // Administrator entry.
        adminUser = users.get(ADMIN_USER);
    }

    private static void readTable(Values table, boolean isUser) {
        if (table == null) return;
        // Keys are visited in sorted order. An entry that is neither a ready-made UGClass nor
        // IData or Values is skipped.
        for (Enumeration e = table.sortedKeys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            Object o = table.get(key);
            UGClass ug = null;
            if (o instanceof UGClass) {
                ug = (UGClass) o;
            } else if (o instanceof IData || o instanceof Values) {
                ug = isUser ? new com.wm.app.b2b.server.User() : new com.wm.app.b2b.server.Group();
                // A Values entry is turned into IData before setFromData reads it.
                ug.setFromData(o instanceof Values ? ((Values) o).getIData() : (IData) o);
            }
            if (ug == null) continue;
            // An entry with no name of its own takes its table key. The tables are then keyed by
            // the object's name, so when two entries share a name, the one later in key order
            // replaces the earlier.
            if (ug.getName() == null) ug.setName(key);
            if (isUser) users.put(ug.getName(), (com.wm.app.b2b.server.User) ug);
            else groups.put(ug.getName(), (com.wm.app.b2b.server.Group) ug);
        }
    }

    /**
     * Creates five groups and two users: Administrator in Everybody and Administrators, and
     * Default in Everybody and Anonymous. Only Administrator gets a password.
     */
    private static void createDefaults() {
        for (String g : new String[] {EVERYBODY, ADMINISTRATORS, REPLICATORS, DEVELOPERS, ANONYMOUS}) {
            groups.put(g, new com.wm.app.b2b.server.Group(g));
        }
        com.wm.app.b2b.server.User admin = new com.wm.app.b2b.server.User(ADMIN_USER);
        admin.setPassword(DEFAULT_ADMIN_PASSWORD);
        admin.add(groups.get(EVERYBODY));
        admin.add(groups.get(ADMINISTRATORS));
        users.put(ADMIN_USER, admin);
        com.wm.app.b2b.server.User def = new com.wm.app.b2b.server.User(DEFAULT_USER);
        def.add(groups.get(EVERYBODY));
        def.add(groups.get(ANONYMOUS));
        users.put(DEFAULT_USER, def);
        adminUser = admin;
    }

    /** Writes the users and groups to the users file. */
    public static synchronized boolean save() {
        // Lets save run before any load by falling back to the configured users file.
        if (usersFile == null) {
            usersFile = Server.getResources().getConfigFile(USERS_FILE);
        }
        Values u = new Values();
        for (com.wm.app.b2b.server.User user : users.values()) {
            // Only users and groups whose source is UGClass.WM are written, so directory entries
            // never reach the file.
            if (user.getSource() == UGClass.WM) u.put(user.getName(), user);
        }
        Values g = new Values();
        for (com.wm.app.b2b.server.Group group : groups.values()) {
            if (group.getSource() == UGClass.WM) g.put(group.getName(), group);
        }
        try {
            // Users and groups go into one document under the same keys that load reads. A write
            // failure is logged and reported as false, never thrown.
            new XMLCoder(true).writeToFile(usersFile, new Values(new Object[][] {{"users", u}, {"groups", g}}));
            return true;
        } catch (IOException e) {
            JournalLogger.logError(6, 24);
            Server.logError(e);
            return false;
        }
    }

//----------------------------------------------------------------------------
// Users
//----------------------------------------------------------------------------

    /**
     * The user of the given name: a local one, else one of the directories.
     * A null name means the Default (anonymous) user.
     */
    public static com.wm.app.b2b.server.User getUser(String name) {
        // A null name gives the Default user, which is null only if no Default user is loaded.
        if (name == null) return getDefaultUser();
        com.wm.app.b2b.server.User u = users.get(name);
        if (u != null) return u;
        if (ldap() != null) {
            // Local users are matched on the full name first. For LDAP the prefix is stripped, so
            // "LDAP/x" is looked up as "x".
            String n = name.startsWith("LDAP/") ? name.substring(5) : name;
            u = ldap().getUser(n);
            if (u != null) return u;
        }
        if (CDSUserManager.isRunning()) {
            // The central directory gets the unstripped name, and its answer is final even when it
            // is null.
            return CDSUserManager.getInstance().getUser(name);
        }
        return null;
    }

    /** The local user of the given name, or null. */
    public static com.wm.app.b2b.server.User getLocalUser(String name) {
        return name == null ? null : users.get(name);
    }

    public static com.wm.app.b2b.server.User getDefaultUser() {
        return users.get(DEFAULT_USER);
    }

    public static com.wm.app.b2b.server.User getAdminUser() {
        return adminUser;
    }

    /** Adds a local user in the Everybody group; returns null if the name is taken. */
    public static synchronized com.wm.app.b2b.server.User addUser(String name, String password) {
        // The password is set as given, and the user joins Everybody only if that group exists.
        // Nothing is saved here, so save must be called to keep the user.
        if (name == null || users.containsKey(name)) return null;
        com.wm.app.b2b.server.User u = new com.wm.app.b2b.server.User(name);
        u.setPassword(password);
        com.wm.app.b2b.server.Group everybody = groups.get(EVERYBODY);
        if (everybody != null) u.add(everybody);
        users.put(name, u);
        return u;
    }

    /** Removes a local user and its group memberships. */
    public static synchronized boolean deleteUser(String name) {
        // Memberships are dropped from every local group, but the users file is not rewritten
        // here.
        com.wm.app.b2b.server.User u = users.remove(name);
        if (u == null) return false;
        for (com.wm.app.b2b.server.Group g : groups.values()) {
            g.remove(u);
        }
        return true;
    }

    /** Names of the local users. */
    public static Enumeration listUsers() {
        // The names are copied and then sorted, so the enumeration is a snapshot in name order.
        List<String> l = new ArrayList<String>(users.keySet());
        Collections.sort(l);
        return Collections.enumeration(l);
    }

    /** The keys of a members map that name users. */
    public static List<String> listUsers(Map members) {
        List<String> l = new ArrayList<String>();
        for (Object k : members.keySet()) {
            // Only keys that name local users are kept, and they are returned sorted.
            if (users.containsKey(k)) l.add((String) k);
        }
        Collections.sort(l);
        return l;
    }

    /** Users of an identity provider that the server holds. */
    public static IDProviderUser[] getAllProviderUsers(String provider) {
        List<IDProviderUser> l = new ArrayList<IDProviderUser>();
        for (com.wm.app.b2b.server.User u : users.values()) {
            // A null provider matches no user.
            if (u instanceof IDProviderUser && provider != null
                    && provider.equals(((IDProviderUser) u).getIdentityProvider())) {
                l.add((IDProviderUser) u);
            }
        }
        return l.toArray(new IDProviderUser[0]);
    }

//----------------------------------------------------------------------------
// Groups
//----------------------------------------------------------------------------

    /** The group of the given name or source name ("local/...", "LDAP/..."). */
    public static com.wm.app.b2b.server.Group getGroup(String name) {
        if (name == null) return null;
        // A name with the local prefix is looked up only in the local table, after the prefix is
        // removed.
        if (name.startsWith(com.wm.app.b2b.server.Group.LOCAL_PREFIX)) {
            return groups.get(name.substring(com.wm.app.b2b.server.Group.LOCAL_PREFIX.length()));
        }
        com.wm.app.b2b.server.Group g = groups.get(name);
        if (g != null) return g;
        // Unlike getUser, LDAP is asked only for names that carry the LDAP/ prefix.
        if (ldap() != null && name.startsWith("LDAP/")) {
            return ldap().getGroup(name.substring(5), true);
        }
        if (CDSUserManager.isRunning()) {
            return CDSUserManager.getInstance().getGroup(name);
        }
        return null;
    }

    public static com.wm.app.b2b.server.Group getAdminGroup() {
        return groups.get(ADMINISTRATORS);
    }

    public static com.wm.app.b2b.server.Group getReplicatorGroup() {
        return groups.get(REPLICATORS);
    }

    /** The local group of the name, created if missing. */
    public static synchronized com.wm.app.b2b.server.Group addGroup(String name) {
        // An existing group of that name is returned as it is, so repeated calls add nothing.
        // Nothing is saved.
        com.wm.app.b2b.server.Group g = groups.get(name);
        if (g == null) {
            g = new com.wm.app.b2b.server.Group(name);
            groups.put(name, g);
        }
        return g;
    }

    /** Removes a local group from its members and from every ACL. */
    public static synchronized boolean deleteGroup(String name) {
        // The group is removed from every local user before ACLManager is told to drop it, and the
        // users file is not rewritten.
        com.wm.app.b2b.server.Group g = groups.remove(name);
        if (g == null) return false;
        for (com.wm.app.b2b.server.User u : users.values()) {
            u.remove(g);
        }
        ACLManager.groupDeleted(g);
        return true;
    }

    public static Enumeration listGroups() {
        List<String> l = new ArrayList<String>(groups.keySet());
        Collections.sort(l);
        return Collections.enumeration(l);
    }

    /** Adds a group to the allowed list of an ACL and saves the ACLs. */
    public static boolean addGroupToISAcl(String aclName, String groupName) {
        // Every failure path logs and returns false. false is also returned when the ACL already
        // allows the group.
        if (aclName == null || groupName == null) {
            JournalLogger.logError(13, 24, aclName == null ? "aclName" : "groupName");
            return false;
        }
        ACLGroup acl = ACLManager.getGroup(aclName);
        if (acl == null) {
            JournalLogger.logError(14, 24, groupName, aclName);
            return false;
        }
        // getGroup resolves local, plain and LDAP/ names, so directory groups can be added too.
        com.wm.app.b2b.server.Group g = getGroup(groupName);
        if (g == null) {
            JournalLogger.logError(15, 24, groupName, aclName);
            return false;
        }
        if (acl.allows(g)) {
            JournalLogger.logInfo(16, 24, groupName, aclName);
            return false;
        }
        try {
            acl.addAllow(g);
            // The ACLs are saved right after the change. An exception from adding or saving is
            // logged with its message and gives false.
            ACLManager.save();
            JournalLogger.logInfo(17, 24, groupName, aclName);
            return true;
        } catch (Exception e) {
            JournalLogger.logError(18, 24, new Object[] {groupName, aclName, e.getMessage()});
            return false;
        }
    }

//----------------------------------------------------------------------------
// Authentication
//----------------------------------------------------------------------------

    /**
     * Checks a name and password: a local user by its stored password, any
     * other name against the directories.
     *
     * @return the result, or null if the name is unknown
     * @exception LoginException if the password does not match
     */
    public static AuthnResult authenticateUser(String name, String password) throws LoginException {
        // A local user is checked only against its stored password and never falls through to the
        // directories. A null password fails.
        if (name == null) return null;
        com.wm.app.b2b.server.User u = users.get(name);
        if (u != null) {
            if (password == null || !u.checkPassword(password)) {
                throw new FailedLoginException(name);
            }
            return createAuthnResult(u);
        }
        com.wm.app.b2b.server.User found = null;
        if (ldap() != null) {
            // LDAP is tried first with any LDAP/ prefix stripped, and then the central directory
            // with the full name.
            found = ldap().authenticateUser(name.startsWith("LDAP/") ? name.substring(5) : name, password);
        }
        if (found == null && CDSUserManager.isRunning()) {
            found = CDSUserManager.getInstance().authenticateUser(name, password);
        }
        if (found == null) {
            // An unknown name fails with FailedLoginException when any directory runs. Only when
            // none runs does the method return null.
            if (ldap() != null || CDSUserManager.isRunning()) throw new FailedLoginException(name);
            return null;
        }
        return createAuthnResult(found);
    }

    public static AuthnResult createAuthnResult(com.wm.app.b2b.server.User user) {
        return new AuthnResult(user);
    }

//----------------------------------------------------------------------------
// Directory search results
//----------------------------------------------------------------------------

    public static String getMessage(int kind) {
        // Any kind other than Group or Role, including unknown ones, reads as User.
        switch (kind) {
            case Group: return "Group";
            case Role:  return "Role";
            default:    return "User";
        }
    }

    public static IData makeIData(String dirID, String dirName, String type, String name) {
        // Builds one directory search hit under the keys dirID, dirName, type and name; the
        // five-argument form adds id.
        return IDataFactory.create(new Object[][] {{"dirID", dirID}, {"dirName", dirName}, {"type", type}, {"name", name}});
    }

    public static IData makeIData(String dirID, String dirName, String type, String name, String id) {
        return IDataFactory.create(new Object[][] {{"dirID", dirID}, {"dirName", dirName}, {"type", type}, {"name", name}, {"id", id}});
    }
}
