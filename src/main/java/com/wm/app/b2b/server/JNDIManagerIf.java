/*
 * Declares what the user manager needs from an outside directory of users and groups: start and
 * stop, single lookups, full listings, a group search, its settings and the raw directory context.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.directory.DirContext;

/**
  A directory of users and groups outside the server (LDAP, central users)
  that the UserManager consults for names it does not hold itself.
*/
public interface JNDIManagerIf
{
    boolean initialize();

    void shutdown();

    User getUser(String name);

    Group getGroup(String name);

    Enumeration listUsers();

    Enumeration listGroups();

    Vector<IData> searchGroups(String searchString);

    Values getConfiguration();

    DirContext getDirContext();
}
