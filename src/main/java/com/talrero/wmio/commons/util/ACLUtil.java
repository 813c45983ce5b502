package com.talrero.wmio.commons.util;

import com.wm.app.b2b.server.ACLGroup;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;

public class ACLUtil {

    private ACLUtil() {
    }

    /**
     * Creates the tenant executors ACL, allowing the tenant administrator
     * group (which gets the given user added), if the ACL does not exist yet.
     *
     * @param tenantId
     * @param runAsUser
     * @throws Exception
     */
    public static void createTenantExecutorsACLIfNotPresent(String tenantId, User runAsUser) throws Exception {

        // The ACL name doubles as the existence check, for example tenant "42" gives
        // "42_stage00_IntegrationLiveTenantExecutors".
        String tenantIntegrationLiveExecutorsACL = tenantId + "_stage00_IntegrationLiveTenantExecutors";
        ACLGroup group = ACLManager.getGroup(tenantIntegrationLiveExecutorsACL);
        if (group == null) {

            String tenantAdministratorGroupName = tenantId + "_stage00_Administrator";

            // Runs only when the ACL is missing; the group is added and read back before the user
            // is placed in it, and the ACL allows that single group with no deny groups.
            UserManager.addGroup(tenantAdministratorGroupName);
            Group tenantAdministratorGroup = UserManager.getGroup(tenantAdministratorGroupName);
            tenantAdministratorGroup.add(runAsUser);
            Group[] allowGroups = new Group[] { tenantAdministratorGroup };
            Group[] denyGroups = new Group[] {};
            ACLManager.addGroup(tenantIntegrationLiveExecutorsACL, allowGroups, denyGroups);
        }

    }

}
