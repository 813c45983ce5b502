package com.wm.app.b2b.server.ldap;

import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.UGClass;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Config;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Group whose members are not stored here: membership is kept on the LUser side, or queried from
 * the LDAP servers when watt.server.ldap.queryUsersForGroup is true.
 */
public class LGroup extends Group {
	String gDN;
	String configuredServerUUID;

/**
 * @return the gDN
 */
String getDN() {
	return gDN;
}

	/** Configuration parameter for user Querying for group   */
	public static final String LDAP_USER_QUERY_FOR_GROUP = "watt.server.ldap.queryUsersForGroup";

	/** create group with name 'name'. set DN to dn supplied */
	public LGroup(String name, String dn){
		super(name);
		gDN = dn;
		// Source 3 is what getSourceName checks, so this group reports as "LDAP/" plus its name,
		// e.g. "LDAP/admins".
		setSource(3);

		LDAPUserManagerV2.debug("LGroup: creating " + this);
	}
	
	
	/** create group with name 'name'. set DN to dn supplied and remember the configured server */
	public LGroup(String name, String dn, String uuid) {
		super(name);
		gDN = dn;
		setSource(3);

		LDAPUserManagerV2.debug("LGroup: creating " + this);
		// Assigned after the debug line, so that output is built before the server UUID is set.
		configuredServerUUID = uuid;
	}

	/** is member
	 * 
	 * this will do an internal getUserGroups , via the LUser
	 *
	 * @param member
	 * @return true if member is an LUser that belongs to this group
	 */
	@Override
	public boolean hasMember(UGClass member) {
		boolean db = LDAPUserManagerV2.debugEnabled();
		if (db)  // avoid creating this string if we're not going to be printing it.
			LDAPUserManagerV2.debug("LGroup.("+this+")hasMember: " + member);
		// Only LUser members can belong; the answer comes from the user, so its group cache and
		// negative cache are used.
		if (! (member instanceof LUser)) {
			if (db)  // avoid creating this string if we're not going to be printing it.
				LDAPUserManagerV2.debug("LGroup.("+this+")hasMember: " + member + " not a LUser");
			return false;
		} else
			return ((LUser)member).hasMember(this);
	}
	
    /** for persistence */
    public LGroup() {
	}

    /** return object as IData */
    @Override
    public synchronized IData getAsData() {
		IData data = IDataFactory.create();
		IDataCursor c = data.getCursor();
		// Only dn and name are persisted; configuredServerUUID is not, so a restored group has no
		// UUID and membershipNames queries every configured server.
		c.insertAfter("dn", gDN);
		c.insertAfter("name", getName());
		c.destroy();
		return data;
    }

    /** init object from IData */
    @Override
    public synchronized void setFromData(IData data) {
		IDataCursor c = data.getCursor();
		if (c.first("name"))
			setName((String)c.getValue());
		if (c.first("dn"))
			gDN =  (String)c.getValue();
		c.destroy();
		LDAPUserManagerV2.debug("LGroup: restoring from disk: " + this);
	}

	/** do nothing; will be ignored in getAsData */
    @Override
    public synchronized String add(String name) {
    	// Returns the name unchanged and records nothing.
    	return name;
	}
	
	/** Add member to group.
	 *
	 * if member is LUser, tell it to add me to it's groups. 
	 * the group itself keeps no member list.
	 *
	 * @param member
	 * @param calledInternally
	 * @return UGClass
	 */
	synchronized UGClass add(UGClass member, boolean calledInternally) {
		// Membership is recorded on the user; any other member type is returned unchanged without
		// being added.
		if(member instanceof LUser)
			member.add(this);
		return member;
    }

	/**
	 * Queries the LDAP servers for all users of this group.
	 * This is enabled via the 
	 * "watt.server.ldap.queryUsersForGroup=true" property.
	 * 
	 */
	@Override
	public Vector<String> membershipNames() {
		// Read on every call, defaulting to false, so changing the property takes effect without
		// rebuilding the group.
		boolean queryLDAPUsers =
				Config.getBooleanProperty(false, LDAP_USER_QUERY_FOR_GROUP);
		if(queryLDAPUsers) {
			Vector<String>	v = new Vector<String>();
			LDAPUserManagerV2	lum = LDAPUserManagerV2.getInstance();
			Vector<ConfiguredServer> listOfConfiguredServers = lum.getConfiguredServers();
			Iterator<ConfiguredServer> cs_it = listOfConfiguredServers.iterator();
			
			// With a UUID only the matching server is asked; without one every server is asked and
			// names are appended as returned, so a user found on two servers appears twice.
			if(configuredServerUUID != null) {
				while(cs_it.hasNext()) {
					ConfiguredServer cs = cs_it.next();
					if(cs.getUUID().equals(configuredServerUUID)) {
						List<String> users = cs.retrieveAllUsersForGroup(this);
						// Null and empty results are both skipped, so a failing server adds
						// nothing.
						if((users == null) || (users.isEmpty()))
							continue;
						v.addAll(users);			
					}					
				}
			} else {
				while(cs_it.hasNext()) {
					ConfiguredServer cs = cs_it.next();
					List<String> users = cs.retrieveAllUsersForGroup(this);
					if((users == null) || (users.isEmpty()))
						continue;
					v.addAll(users);			
				}
			}
			return v;
		}
		
		return super.membershipNames();
	}

	@Override
	public Enumeration membership() {
		boolean queryLdap = Config.getBooleanProperty(false, LDAP_USER_QUERY_FOR_GROUP );		

		if(queryLdap){
			// Builds a fresh Vector per call; the enumeration does not reflect later changes.
			return  Collections.enumeration(this.membershipNames());
		}else{
			return super.membership();
		}
	}



	
	/** Name prefixed with "LDAP/" for LDAP-sourced groups */
    @Override
    public String getSourceName() {
		if (getSource() == 3)
	    	return "LDAP/" + getName();
		else
	    	return getName();
    }
}
