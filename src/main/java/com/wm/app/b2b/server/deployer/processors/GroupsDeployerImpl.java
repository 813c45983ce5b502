/*
 * Adds references to user groups onto components so the groups are deployed along with them.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.wm.app.b2b.server.deployer.config.ComponentConfig;

/**
 * The user groups that other assets refer to.
 */
public class GroupsDeployerImpl {
	public static final String ASSET_TYPE = "isgroup";

	private GroupsDeployerImpl() {
	}

	/** Makes the component refer to the group, so the group is deployed with it. */
	public static void addGroupReference(ComponentConfig component, String groupName) {
		// Null or empty names add nothing. The name admins adds a reference keyed group.admins
		// with asset type isgroup.
		if (groupName != null && groupName.length() > 0) {
			component.addReference(groupName, "group." + groupName, null, ASSET_TYPE);
		}
	}
}
