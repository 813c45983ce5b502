/*
 * A group of users that reuses the membership handling of UGClass and adds the name under which
 * ACLs list it, according to its source.
 */
package com.wm.app.b2b.server;

//----------------------------------------------------------------------------
// Group
//----------------------------------------------------------------------------

/**
  A group of users. Its members map holds the names of its users.
*/
public class Group extends UGClass
{
    public Group() {
        super();
    }

    public Group(String name) {
        super(name);
    }

    // add user as member of this group and make this group a
    // member of the user
    public User add(User user) {
        return (User) super.add(user);
    }

    /**
     * Name under which ACLs list this group: local groups carry the "local/" prefix, LDAP
     * groups the "LDAP/" prefix.
     */
    public String getSourceName() {
        // For example, a local group admins gives local/admins and an LDAP group admins gives
        // LDAP/admins; a group from any other source keeps its plain name.
        if (source == WM) return LOCAL_PREFIX + name;
        return (source == LDAP) ? "LDAP/" + name : name;
    }

    public static final String LOCAL_PREFIX = "local/";
}
