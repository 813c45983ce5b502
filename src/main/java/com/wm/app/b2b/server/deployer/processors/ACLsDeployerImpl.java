/*
 * Extracts every ACL known to ACLManager into a component whose allow and deny properties hold the
 * group names joined by commas. The enforcement switch is a static flag shared by all instances
 * and threads, and it decides whether the groups also become references. Existence checks go to
 * ACLManager, and the settings file is looked up in the server's config directory.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.ACLGroup;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.DeployerConfigConstants;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * The access control lists (acls.cnf), one component per ACL with its allowed and denied groups.
 * With enforceAclGroupAssociation each of those groups is also a reference of the ACL, so the
 * groups are deployed with it.
 */
public class ACLsDeployerImpl extends AbstractDeployerImpl {
	/**
	 * Volatile so a change made by one thread is seen by extractions running in others.
	 */
	private static volatile boolean enforceAclGroupAssociation;

	public static void setEnforceAclGroupAssociation(boolean enforce) {
		enforceAclGroupAssociation = enforce;
	}

	public static boolean isEnforceAclGroupAssociation() {
		return enforceAclGroupAssociation;
	}

	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		List<ComponentConfig> components = new ArrayList<ComponentConfig>();
		for (Enumeration<?> e = ACLManager.groupKeys(); e.hasMoreElements();) {
			ACLGroup acl = ACLManager.getGroup((String) e.nextElement());
			ComponentConfig component = ComponentConfigFactory.createComponentConfig(
					DeployerUtils.formRuntimeComponentName(DeployerConfigConstants.ACL_NAME_PREFIX, acl.getName()),
					getAssetImplementationType());
			List<String> allow = Collections.list(acl.getAllowList());
			List<String> deny = Collections.list(acl.getDenyList());
			// Groups are joined with commas and no spaces, e.g. allow [A, B] gives "A,B" and an
			// empty list gives an empty value.
			component.addProperty(new PropertyConfig("allow", String.join(",", allow), getDisplayName("allow")));
			component.addProperty(new PropertyConfig("deny", String.join(",", deny), getDisplayName("deny")));
			if (isEnforceAclGroupAssociation()) {
				// A group in both lists appears twice here.
				List<String> groups = new ArrayList<String>(allow);
				groups.addAll(deny);
				for (String source : groups) {
					// the lists name a group by its source ("local/Developers")
					Group group = UserManager.getGroup(source);
					// When no group is found for that source, the raw entry is used as the
					// reference name.
					GroupsDeployerImpl.addGroupReference(component, group == null ? source : group.getName());
				}
			}
			components.add(component);
		}
		// Every ACL counts as a success, so the summary always reports zero failures.
		handleSummaryOnExtract(messages, components.size(), 0);
		return components;
	}

	public String getAssetImplementationType() {
		return DeployerConfigConstants.IMPL_TYPE_ACL;
	}

	protected boolean assetExists(String assetName) {
		return ACLManager.getGroup(assetName) != null;
	}

	/**
	 * Extraction is possible only when this file exists, as canExtractAssets checks.
	 */
	protected File getConfigFile(FileHandler fileHandler) {
		return new File(fileHandler.getResources().getConfigDir(), ACLManager.ACL_FILE);
	}
}
