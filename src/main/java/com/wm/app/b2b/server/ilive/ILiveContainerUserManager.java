/*
 * Keeps a shared, name-keyed map of users built from security tokens, each wrapped in an
 * AuthnUserNode that counts active sessions and records last use. addUser builds a fresh user from
 * the token's group and role principals, matched against existing server groups, then either
 * refreshes the existing node or stores a new one. removeUser lowers the count and drops the entry
 * only when no sessions remain and enough idle time has passed. getUser looks a name up.
 */
package com.wm.app.b2b.server.ilive;

import com.talrero.sin.common.jaas.principals.WebmethodsGroupPrincipal;
import com.talrero.sin.common.jaas.principals.WebmethodsRolePrincipal;
import com.talrero.sin.identity.WebmethodsSecurityToken;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.AuthnUserNode;
import com.wm.app.b2b.server.auth.jaas.SamlILiveAuthUtil;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

public class ILiveContainerUserManager {
  /**
   * Keyed by the user principal's name. The user in a node is replaced on each addUser, so getUser
   * returns the user built from the latest token for that name.
   */
  static Map<String, AuthnUserNode> containerUsers = new ConcurrentHashMap<>(1);

  public static synchronized ILiveContainerUser addUser(WebmethodsSecurityToken token) {
    if (token == null) {
      JournalLogger.logDebugPlus(45, 24, new Object[] { "null" });
      return null;
    }

    if (token.getWebmethodsUserPrincipal() == null) {
      JournalLogger.logWarning(65, 24, new Object[] { token });
      return null;
    }

    SamlILiveAuthUtil.extractTenantInfo(token);

    String userName = token.getWebmethodsUserPrincipal().getName();

    JournalLogger.logDebugPlus(45, 24, new Object[] { getTokenString(token) });

    ILiveContainerUser iLiveContainerUser = null;
    // A principal with a null name yields null, as do a null token or a missing user principal,
    // and nothing is stored.
    if (userName != null) {
      iLiveContainerUser = createUser(userName, token);

      AuthnUserNode authnUserNode = containerUsers.get(userName);
      // A repeat login under the same name counts one more active session on the same node, so
      // removeUser must run once per addUser for the count to fall to zero.
      if (authnUserNode != null) {
        authnUserNode.incrementActiveSessions();
        authnUserNode.setLastUsedTime();
        authnUserNode.setUser(iLiveContainerUser);
        JournalLogger.logDebugPlus(47, 24, new Object[] { authnUserNode.toString() });
      }
      else {
        authnUserNode = new AuthnUserNode(iLiveContainerUser);
        JournalLogger.logDebugPlus(48, 24, new Object[] { authnUserNode.toString() });
      }
      containerUsers.put(userName, authnUserNode);
    }
    return iLiveContainerUser;
  }

  /**
   * Group memberships come from group principal names, split at commas, and from role principal
   * names, each treated as a group name. Names with no matching server group are logged and
   * skipped.
   */
  private static ILiveContainerUser createUser(String username, WebmethodsSecurityToken token) {

    ILiveContainerUser user = new ILiveContainerUser(username);

    WebmethodsGroupPrincipal[] saggroups = token.getWebmethodsGroupPrincipals();
    ArrayList<String> groups = convertGroupsToArray(saggroups);
    if (!groups.isEmpty()) {
      for (String saggroup : groups) {
        Group group = UserManager.getGroup(saggroup);
        if (group != null) {
          JournalLogger.logDebugPlus(52, 24, new Object[] { group.getName() });
          user.add(group);
          JournalLogger.logDebugPlus(53, 24, new Object[] { username, group.getName() });
        }
        else {
          JournalLogger.logDebugPlus(54, 24, new Object[] { saggroup, username });
        }
      }
    }

    WebmethodsRolePrincipal[] roles = token.getWebmethodsRolePrincipals();
    if (roles != null) {
      for (WebmethodsRolePrincipal role: roles) {
        Group group = UserManager.getGroup(role.getName());
        if (group != null) {
          JournalLogger.logDebugPlus(55, 24, new Object[] { group.getName() });
          user.add(group);
          JournalLogger.logDebugPlus(56, 24, new Object[] { username, group.getName() });
        }
        else {
          JournalLogger.logDebugPlus(57, 24, new Object[] { role.getName(), username });
        }
      }
    }

    // Anonymous is added only when the token has neither array. Empty arrays, or names that match
    // no group, leave the user with no group at all.
    if (saggroups == null && roles == null) {
      Group group = UserManager.getGroup("Anonymous");
      user.add(group);
    }

    return user;
  }

  private static ArrayList<String> convertGroupsToArray(WebmethodsGroupPrincipal[] saggroups) {
    ArrayList<String> groups = new ArrayList<>();
    if (saggroups != null) {
      for (WebmethodsGroupPrincipal saggroup : saggroups) {

        // a group principal may carry several comma-separated group names; split them into separate entries
        if (saggroup.getName().indexOf(",") > 0) {
          StringTokenizer grps = new StringTokenizer(saggroup.getName(), ",");
          while (grps.hasMoreTokens()) {
            groups.add(grps.nextToken());
          }
        }
        else {
          groups.add(saggroup.getName());
        }
      }
    }
    return groups;
  }

  public static void removeUser(User user) {
    if (user == null) {
      return;
    }

    // Users from other sources are not tracked in this map, so they are left alone.
    if (user.getSource() != 7) {
      return;
    }

    AuthnUserNode authnUserNode = containerUsers.get(user.getName());
    if (authnUserNode != null) {
      JournalLogger.logDebugPlus(49, 24, new Object[] { authnUserNode.toString() });

      int activeSessions = authnUserNode.decrementActiveSessions();

      // The idle time is measured from the last use before this one, then the last-used time is
      // set to now.
      boolean idleExpired = authnUserNode.getLastUsedTime() + 900000L < System.currentTimeMillis();
      authnUserNode.setLastUsedTime();

      // Example: the count falls to 0 and the previous use was 10 minutes ago (600000 ms, under
      // 900000), so the entry stays and its last-used time is reset to now. Only a later
      // removeUser, more than 15 minutes after the previous use, removes it.
      if (activeSessions < 1 && idleExpired) {
        JournalLogger.logDebugPlus(49, 24, new Object[] { authnUserNode.toString() });
        containerUsers.remove(user.getName());
        JournalLogger.logDebugPlus(50, 24, new Object[] { authnUserNode.toString() });
      }
    }
  }

  /**
   * Returns the user of a tracked node, or null. A miss is logged together with the current invoke
   * state's hash and text and the current session.
   */
  public static User getUser(String name) {
    JournalLogger.logDebugPlus(58, 24, new Object[] { name });

    AuthnUserNode authnUserNode = containerUsers.get(name);
    if (authnUserNode != null) {
      JournalLogger.logDebugPlus(59, 24, new Object[] { authnUserNode.toString() });
      return authnUserNode.getUser();
    }
    else {
      StringBuilder sb = new StringBuilder();
      InvokeState state = InvokeState.getCurrentState();
      if (state != null) {
        sb.append(" ; (InvokeState=").append(state.hashCode());
        sb.append(") (IState.string=").append(state);
      }
      else {
        sb.append(" ; (InvokeState=InvokeState is <<null>>");
      }
      sb.append(") (Session=").append(InvokeState.getCurrentSession() == null ? "Session is <<null>>" : InvokeState.getCurrentSession().toString());
      JournalLogger.logDebugPlus(51, 24, new Object[] { name + sb });
    }
    return null;
  }

  /**
   * Builds the debug text for addUser: the token's own string, then role names and group names,
   * each followed by ", ", leaving out an empty list.
   */
  private static String getTokenString(WebmethodsSecurityToken token) {
    if (token == null) {
      return null;
    }
    final StringBuilder sb = new StringBuilder();
    sb.append(token);

    WebmethodsRolePrincipal[] rolePrincipals = token.getWebmethodsRolePrincipals();

    if (rolePrincipals != null && rolePrincipals.length > 0) {
      sb.append("Roles: ");
      for (WebmethodsRolePrincipal rolePrincipal : rolePrincipals) {
        sb.append(rolePrincipal.getName());
        sb.append(", ");
      }
    }

    WebmethodsGroupPrincipal[] groups = token.getWebmethodsGroupPrincipals();
    if (groups != null && groups.length > 0) {
      sb.append("\nGroups: ");
      for (WebmethodsGroupPrincipal group : groups) {
        sb.append(group.getName());
        sb.append(", ");
      }
    }
    return sb.toString();
  }
}
