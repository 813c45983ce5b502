package com.wm.app.b2b.server.deployer.processors;

/**
 * The access control lists exported with packages; whether each ACL must name groups that exist.
 */
public class ACLsDeployerImpl {
	private static volatile boolean enforceAclGroupAssociation;

	private ACLsDeployerImpl() {
	}

	public static void setEnforceAclGroupAssociation(boolean enforce) {
		enforceAclGroupAssociation = enforce;
	}

	public static boolean isEnforceAclGroupAssociation() {
		return enforceAclGroupAssociation;
	}
}
