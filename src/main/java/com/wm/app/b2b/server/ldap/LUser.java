package com.wm.app.b2b.server.ldap;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Credential;
import com.wm.app.b2b.server.UGClass;
import com.wm.app.b2b.server.User;
import com.wm.util.JournalLogger;
import com.wm.util.SecurityUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * User object for use in supporting an LDAP backed user manager.
 *
 */
public class LUser extends User {

	String gDN;

	ConfiguredServer gConfiguredServer;

/**
* @return the gDN
*/
String getDN() {
	return gDN;
}


    /** initialize g* and add dummy LCredential to credential list */
    public LUser(String name, String dn,  ConfiguredServer configured_server) {
		super(name);
		gDN = dn;
		gConfiguredServer = configured_server;
		setSource(3);
		// Generic credential checks go through LCredential, which calls checkPassword, so LDAP
		// binding and the digest cache apply.
		addCredential(new LCredential(this));
		try {
			// If the algorithm is unavailable gDigest stays null and checkPassword computes no
			// digest.
			gDigest = MessageDigest.getInstance(SecurityUtil.getReplacementForSha1());
		}catch(NoSuchAlgorithmException e)   {
				gDigest = null;
		}
		LDAPUserManagerV2.debug("LUser: creating " + this);
    }
    
    /** digest of the last password that bound successfully, and when it was cached */
    byte[] gCachedCreds = null;
    long gCacheTimestamp;
    MessageDigest gDigest;

    
    
    /**
	 * Clears the local cache of groups and the negative membership cache.
	 * Called whenever checkPassword falls through to a bind.
	 */
    private void clearMemberCache() {
		// Emptying members makes the next hasMember refetch groups from LDAP; clearing the
		// negative cache lets previously unmatched groups be checked again.
		members.clear();
		gNegativeCache.clear();
    }
    
    
	/** check if the user can log into a server.
	 *
	 * if the digest of the password matches unexpired cached credentials,
	 * succeed without contacting LDAP. otherwise clear the member cache and
	 * try to bind; on success, cache the digest of the password.
	 */
	@Override
	public synchronized boolean checkPassword(String guess) {
        boolean db = LDAPUserManagerV2.debugEnabled();
		if (db)  // avoid creating this string if we're not going to be printing it.
			LDAPUserManagerV2.debug("LUser.checkPassword: " + this);
		
		LDAPUserManagerV2 lum = LDAPUserManagerV2.getInstance();
		if (lum == null) {
			JournalLogger.logError(20, 2); // "Unable to get the User Manager instance"
			return false;
		}
		
		/* check our credential cache, using the configured message digest */
		byte[] dg = null;
		if(null != gDigest){
			byte raw[] = guess.getBytes();
			dg = gDigest.digest(raw);
		}

		if (gCachedCreds != null) {
			long age = System.currentTimeMillis() - gCacheTimestamp;
			// cache expiry is configured in minutes
			long expiryInMillis = Duration.ofMinutes(lum.getCacheExpire()).toMillis();
			if (age > expiryInMillis) {
				if (db)  // avoid creating this string if we're not going to be printing it.
				 LDAPUserManagerV2.debug("LUser.checkPassword cached credentials expired: " + getName());
			} else if (Arrays.equals(dg, gCachedCreds)) {
				if (db)  // avoid creating this string if we're not going to be printing it.
					LDAPUserManagerV2.debug("LUser.checkPassword using cached credentials: " + getName());
				return true;
			} else {
				if (db)  // avoid creating this string if we're not going to be printing it.
					LDAPUserManagerV2.debug("LUser.checkPassword cached credentials didn't match: " + getName());
			}
		}
		// Reached when there is no cache entry, it expired, or it didn't match; done before the
		// bind so group data is refreshed whenever LDAP is asked to authenticate.
		clearMemberCache(); 
		if (db)  // avoid creating this string if we're not going to be printing it.
			LDAPUserManagerV2.debug("LUser.checkPassword trying bind: " + this);
		
		/* bind to the server, using the password passed in */
		if (lum.bind(gConfiguredServer, gDN, guess)) {
			// Only the digest is kept, never the password itself; the timestamp restarts the
			// expiry window.
			gCachedCreds = dg;
			gCacheTimestamp = System.currentTimeMillis();
			if (db)  // avoid creating this string if we're not going to be printing it.
				LDAPUserManagerV2.debug("LUser.checkPassword bind succeeded: " + this);
			return true;
		} else {
			if (db)  // avoid creating this string if we're not going to be printing it.
				LDAPUserManagerV2.debug("LUser.checkPassword bind failed: " + this);
			return false;
		}
	}

    /** Checks whether this user belongs to the given group.
     *
     * the configured default group always matches. otherwise the user's
     * LDAP groups are fetched into the members map when it is empty, and the
     * group (or the group mapped to its DN by alias) is looked up there.
     * groups that don't match are negatively cached.
    */
    	
    @Override
    public synchronized boolean hasMember(UGClass member) {
		boolean db = LDAPUserManagerV2.debugEnabled();
		if (db)  // avoid creating this string if we're not going to be printing it.
			LDAPUserManagerV2.debug("LUser.("+this+")hasMember: " + member);
		if (member == null){
			if (db)  // avoid creating this string if we're not going to be printing it.
		 		LDAPUserManagerV2.debug("LUser.("+this+")hasMember: member is null");
			return false;
		
		}else if (member.getName().equals(gConfiguredServer.getDefaultGroup())){
			if (db)  // avoid creating this string if we're not going to be printing it.
				LDAPUserManagerV2.debug("LUser.("+this+")hasMember: " + member + " is default group");
			return true;
		}else if(!(member instanceof LGroup)){
			if (db)  // avoid creating this string if we're not going to be printing it.
				LDAPUserManagerV2.debug("LUser.("+this+")hasMember: " + member + " not a LGroup");
			return false;
		}else{
			LDAPUserManagerV2 lum = LDAPUserManagerV2.getInstance();
			if (lum == null) {
				JournalLogger.logError(21, 2); // "Unable to get the User Manager instance"
				if (db)  // avoid creating this string if we're not going to be printing it.
					LDAPUserManagerV2.debug("LUser.("+this+")hasMember: LDAPUserManagerV2 instance is null");

				return false;
			}
			// The negative cache is keyed by group name, so any group with a cached name is
			// rejected here without an LDAP call.
			if (notMember(member)){  // avoid talking to LDAP as much as possible.
				if (db)  // avoid creating this string if we're not going to be printing it.
					LDAPUserManagerV2.debug("LUser.("+this+")hasMember: " + member + ": group negatively cached to prevent extra lookups");
				return false;
			}


		LGroup lgroup = (LGroup) member;
		String groupDN = lgroup.getDN();
		String groupName = lgroup.getName();
		
		if (db) {
			LDAPUserManagerV2.debug("LUser.(" + this + ")hasMember: checking group DN: " + groupDN + 
					", name: " + groupName);
		}
		
		// Check if this group has an alias mapping
		DNGroupMapper mapper = DNGroupMapper.getInstance();
		String alias = null;
		// Groups created below have an empty DN, so they never get an alias lookup.
		if (groupDN != null && !groupDN.isEmpty()) {
			alias = mapper.getAliasByDN(groupDN);
			if (db && alias != null) {
				LDAPUserManagerV2.debug("LUser.(" + this + ")hasMember: found alias " + alias + " for DN " + groupDN);
			}
		}

		// Groups are fetched only while members is empty; a user with no LDAP groups leaves it
		// empty, so every call fetches again.
		if (members.isEmpty()){
			if (db)  // avoid creating this string if we're not going to be printing it.
				LDAPUserManagerV2.debug("LUser.("+this+")hasMember: members is empty, fetching groups from LDAPUserManagerV2");

			List<String> ldapGroups = lum.getUserGroups(this);
			// Distinguish null (technical error) from empty list (legitimately no groups)
			if (ldapGroups == null) {
				if (db) {
					LDAPUserManagerV2.debug("LUser.(" + this + ")hasMember: " + member + ": technical failure occurred while fetching the groups.");
				}
				// A fetch failure returns false without a negative cache entry, so the next call
				// retries.
				return false;
			}
			if (db) {
				LDAPUserManagerV2.debug("LUser.(" + this + ")hasMember: groups from lum.getUserGroups: " + ldapGroups);
			}
			for (String grpName : ldapGroups) {
				if (db)  // avoid creating this string if we're not going to be printing it.
					LDAPUserManagerV2.debug("LUser.(" + this + ")hasMember: processing group: " + grpName);

				// Groups unknown to the manager are registered with an empty DN so later lookups
				// by name find them.
				LGroup lg = (LGroup) lum.getGroup(grpName);
				if (lg == null){
					lg = new LGroup(grpName, "") ;// created without a DN
					lum.addGroup(lg);
					if (db)  // avoid creating this string if we're not going to be printing it.
						LDAPUserManagerV2.debug("LUser.(" + this + ") created new LGroup: " + grpName);
				} else {
					if (db)  // avoid creating this string if we're not going to be printing it.
						LDAPUserManagerV2.debug("LUser.(" + this + ") found existing LGroup: " + grpName);
				}

				add(lg);
				if (db)  // avoid creating this string if we're not going to be printing it.
					LDAPUserManagerV2.debug("LUser.(" + this + ") added group to members: " + grpName);
			}

		}
		if (db)  // avoid creating this string if we're not going to be printing it.
			LDAPUserManagerV2.debug("LUser.(" + this + ")hasMember: members map: " + members);

		// The members map is now filled, so this checks against the LDAP groups just loaded or
		// cached.
		boolean superResult = super.hasMember(member);
		if (superResult) {
			if (db)
				LDAPUserManagerV2.debug("LUser.(" + this + ")hasMember: " + member + ": super has member");
			return true;
		} 
		
		// Check if user is a member of the alias group
		if (alias != null) {
			// The alias is looked up by name; an alias with no registered group is skipped.
			LGroup aliasGroup = (LGroup) lum.getGroup(alias);
			if (aliasGroup != null && super.hasMember(aliasGroup)) {
				if (db) {
					LDAPUserManagerV2.debug("LUser.(" + this + ")hasMember: user is member of alias group: " + aliasGroup);
				}
				return true;
			}
		}
		// remember this group as not matched until the member cache is cleared
		addNotMember(member);
		return false;
		}
    }

    /**
     * Holds group names, not group objects; transient, so it is not serialized with the user.
     */
    private transient HashSet gNegativeCache = new HashSet();
    private boolean notMember(UGClass member) {
    	return gNegativeCache.contains(member.getName());
    }
    private void addNotMember(UGClass member) {
    	gNegativeCache.add(member.getName());

    }

    /** password credential that delegates the check to the LDAP-backed checkPassword */
    class LCredential extends Credential {
	LUser u;

	LCredential(LUser u) {
	    setType(1);
	    this.u = u;
	}

	@Override
	public boolean check(String pass) {
	    // Delegates to the owning user, so the digest cache and bind apply to every credential
	    // check.
	    return u.checkPassword(pass);
	}
    }

    @Override
    public boolean isAdministrator() {
	// Administrator status comes from the "Administrators" ACL, evaluated for this user on each
	// call.
	return ACLManager.allow("Administrators", this);
    }

    @Override
    public boolean isReplicator() {
        // Replicator status likewise comes from the "Replicators" ACL.
        return ACLManager.allow("Replicators", this);
    }

    /** Name prefixed with "LDAP/" for LDAP-sourced users */
    @Override
    public String getSourceName() {
		if (getSource() == 3)
	    	return "LDAP/" + getName();
		else
	    	return getName();
    }

}
