/*
 * Keeps two lists of group source names for one named ACL and decides access from them. Groups
 * enter through the constructor, addAllow or addDeny as Group objects but are stored only by
 * source name, so every later test compares strings, and removal takes a name. allow(User,
 * boolean) copies both lists under the object's lock and then tests membership outside it,
 * checking deny before allow. The same three values (name, allow, deny) travel through the Codable
 * accessors and the IData form, and both go through getValue and setValue.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.auth.jaas.SystemClaimSet;
import com.wm.app.b2b.server.cds.CDSGroup;
import com.wm.app.b2b.server.cds.CDSUser;
import com.wm.app.b2b.server.cds.CDSUserManager;
import com.wm.data.IData;
import com.wm.data.IDataPortable;
import com.wm.util.Values;
import com.wm.util.coder.Codable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

//----------------------------------------------------------------------------
// ACLGroup
//----------------------------------------------------------------------------

/**
  An access control list: the groups it allows and the groups it denies,
  each kept under the group's source name ("local/Administrators", ...).
*/
public class ACLGroup
    implements Codable, IDataPortable
{
    /**
     * The ACL's own name, also returned by toString; null until a constructor or setter gives one.
     */
    String name;
    /**
     * Source names in insertion order; addAllow and addDeny keep them unique, but setValue loads a
     * list as given, duplicates included.
     */
    List allow = new ArrayList();
    List deny = new ArrayList();

    private static final String[] valueKeys = {"name", "allow", "deny"};

    public ACLGroup() {
    }

    public ACLGroup(String name) {
        this.name = name;
    }

    public ACLGroup(String name, Group[] allow, Group[] deny) {
        this.name = name;
        if (allow != null) for (Group g : allow) addAllow(g);
        if (deny != null) for (Group g : deny) addDeny(g);
    }

    public String getName()             { return name;}
    public void setName(String name)    { this.name = name;}

    public synchronized void addAllow(Group g) {
        // Null groups and names already present are ignored, so adding the same group twice leaves
        // one entry.
        if (g != null && !allow.contains(g.getSourceName())) allow.add(g.getSourceName());
    }

    public synchronized void addDeny(Group g) {
        if (g != null && !deny.contains(g.getSourceName())) deny.add(g.getSourceName());
    }

    public synchronized void removeAllow(String group) { allow.remove(group);}
    public synchronized void removeDeny(String group)  { deny.remove(group);}

    public synchronized Enumeration<String> getAllowList() {
        // Enumerates a copy taken under the lock, so later adds and removes do not disturb a
        // caller walking the result.
        return Collections.enumeration(new ArrayList<String>(allow));
    }

    public synchronized Enumeration<String> getDenyList() {
        return Collections.enumeration(new ArrayList<String>(deny));
    }

    /**
     * Tests the source name directly, with no membership lookup; a null group is neither allowed
     * nor denied.
     */
    public boolean allows(Group g) { return g != null && allow.contains(g.getSourceName());}
    public boolean denies(Group g) { return g != null && deny.contains(g.getSourceName());}

    // remove a group from both lists, return the number of entries removed
    public synchronized int remove(String group) {
        // Removes every occurrence, since lists loaded through setValue may hold duplicates; a
        // group listed once in each list gives 2, an absent one 0.
        int count = 0;
        while (allow.remove(group)) count++;
        while (deny.remove(group)) count++;
        return count;
    }

    /**
     * A user in any denied group is refused; else a user in any allowed group
     * is admitted; a user in neither gets the default access.
     */
    public boolean allow(User user, boolean defAccess) {
        if (user == null) return false;
        List a, d;
        // Only the copy is made under the lock; the membership lookups below, which for directory
        // users go to CDSUserManager, run without holding it.
        synchronized (this) {
            a = new ArrayList(allow);
            d = new ArrayList(deny);
        }
        // Deny is checked first, so a user in both an allowed and a denied group is refused.
        for (Object g : d) {
            if (isMember(user, (String) g)) return false;
        }
        for (Object g : a) {
            if (isMember(user, (String) g)) return true;
        }
        // A user in no listed group, or any user of an ACL with both lists empty, gets defAccess
        // unchanged.
        return defAccess;
    }

    /**
     * A claim set is a member of the groups it names (claims.cnf keys them by group name); a
     * central directory user of his directory groups and roles, as the directory answers.
     */
    private static boolean isMember(User user, String sourceName) {
        // g is null when no group has this source name; each branch below handles that case.
        Group g = UserManager.getGroup(sourceName);
        if (user instanceof SystemClaimSet) {
            Map groups = ((SystemClaimSet) user).getGroups();
            // With no Group found, the claim key is matched against the source name itself.
            return groups != null && groups.containsKey(g == null ? sourceName : g.getName());
        }
        // Without a Group object only the user's own answer for the source name counts.
        if (g == null) return user.hasMember(sourceName);
        if (user instanceof CDSUser && g instanceof CDSGroup) {
            return CDSUserManager.getInstance().hasMember((CDSUser) user, (CDSGroup) g);
        }
        // Either side may hold the membership, so both the user and the group are asked.
        return user.hasMember(g.getName()) || g.hasMember(user);
    }

    // Codable
    public String[] getValueKeys() {
        return valueKeys;
    }

    public Object getValue(String key) {
        if (key.equals("name")) return name;
        // Returns new arrays, so a caller cannot change the lists through them.
        if (key.equals("allow")) return allow.toArray(new String[0]);
        if (key.equals("deny")) return deny.toArray(new String[0]);
        return null;
    }

    public void setValue(String key, Object value) {
        // Each key replaces its whole value; unknown keys are ignored.
        if (key.equals("name")) name = (String) value;
        else if (key.equals("allow")) allow = toList(value);
        else if (key.equals("deny")) deny = toList(value);
    }

    private static List toList(Object value) {
        List l = new ArrayList();
        // An array loses its null entries and the rest become strings; a List is copied as is; any
        // other non-null value becomes a one-entry list; null gives an empty list.
        if (value instanceof Object[]) {
            for (Object o : (Object[]) value) if (o != null) l.add(o.toString());
        } else if (value instanceof List) {
            l.addAll((List) value);
        } else if (value != null) {
            l.add(value.toString());
        }
        return l;
    }

    // IDataPortable
    public IData getAsData() {
        Values v = new Values();
        // Uses the same keys in the same order as the Codable form, so both forms carry the same
        // three values.
        for (String k : valueKeys) v.put(k, getValue(k));
        return v.getIData();
    }

    public void setFromData(IData data) {
        Values v = Values.use(data);
        for (String k : valueKeys) setValue(k, v.get(k));
    }

    public String toString() {
        return name;
    }
}
