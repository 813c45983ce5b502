/*
 * Applies group definitions from grouped properties to the server's users and ACL configuration
 * files, and exposes the server's groups as assets that can be listed, described and updated. The
 * file path starts in process, which initializes the user and ACL managers offline and builds one
 * record per property alias. processIDataXML then loads the ACL file, creates missing groups from
 * a template, replaces their user membership and adds them to named ACLs, before saving. The
 * fields aclData and aclsDataMap carry ACL state from readACLs through processGroupACLs to
 * persistACLs, so readACLs must run first. The asset path reads the live UserManager and
 * ACLManager and writes changes by invoking the server's access services with delimited strings.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesConfig;
import com.talrero.is.dynamicvariables.DynamicVariablesConfigException;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.talrero.is.dynamicvariables.DynamicVariablesLogger;
import com.talrero.is.dynamicvariables.DynamicVariablesRecord;
import com.talrero.is.dynamicvariables.assets.IAsset;
import com.talrero.is.dynamicvariables.assets.impl.SimpleAsset;
import com.talrero.is.dynamicvariables.assets.impl.SimpleAssetPropertyGroup;
import com.talrero.is.dynamicvariables.assets.impl.StringProperty;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ACLGroup;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.incava.ijdk.lang.Strings;

public class GroupDynamicVariablesProcessor extends XMLCoderDynamicVariablesProcessor {

	private static final String TYPE = "group";
	private static final String CONFIG_FILE = "users.cnf";
	private static final String ACL_CONFIG_FILE = "acls.cnf";
	private static final String ARRAY_KEY = "groups";
	/**
	 * The ACL file keeps its ACL entries under the same "groups" key that the users file uses for
	 * its groups, and readACLs reads them from there.
	 */
	private static final String ACL_ARRAY_KEY = "groups";
	private static final String RECORD_KEY = "name";

	private static final String USERS_KEY = "users";
	private static final String GROUPS_KEY = "groups";
	private static final String ALLOW_ACLS_KEY = "allowACLs";
	private static final String DENY_ACLS_KEY = "denyACLs";

	private static final String ALLOW_TYPE = "allow";
	private static final String DENY_TYPE = "deny";
	/**
	 * processIDataXML never alters this group, and every user that processUserGroups creates is
	 * also added to it.
	 */
	private static final String EVERYBODY_GROUP_KEY = "Everybody";

	private static final String KEY_FORMAT = "{0}.{1}.{2}"; // "<processor name>.<asset id>.<property>"
	/**
	 * Map by ACL name over the groups array of the ACL file; it is set by readACLs and read by
	 * processGroupACLs, so it is null until readACLs has run.
	 */
	private IDataMap aclsDataMap;
	/**
	 * The whole parsed ACL file, kept from readACLs until persistACLs writes it back, so all ACL
	 * edits of one run go out in a single save.
	 */
	private Values aclData;

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void process(Properties p) throws DynamicVariablesException {
		// The user and ACL managers are initialized offline from their files first; any failure is
		// wrapped and stops the run before any record is built.
		final File configFile = Server.getResources().getConfigFile(CONFIG_FILE);

		try {			
			UserManager.initOffline(configFile);
			ACLManager.initOffline(Server.getResources().getConfigFile(ACL_CONFIG_FILE), true);
			ACLManager.cleanNonLocalGroupsOffline();
		}catch (Exception e) {
			throw new DynamicVariablesException(e);
		}
		
		checkAndRecreateFile(configFile);

		final DynamicVariablesConfig config = new DynamicVariablesConfig(configFile);
		config.setTemplateFileName("Group_Template.xml");
		config.setArray(true);
		config.setArrayKey(ARRAY_KEY);
		config.setRecordKey(RECORD_KEY);

		// One record is built per alias, holding that alias's properties, such as users, allowACLs
		// and denyACLs, which processExistingGroup reads later.
		final Map<String, Properties> groupProperties = DynamicVariablesHelper.groupProperties(p);
		final Set<String> aliases = groupProperties.keySet();
		for(final String alias : aliases) {
			final DynamicVariablesRecord groupRecord = new DynamicVariablesRecord(alias, groupProperties.get(alias));
			config.addDynamicVariablesRecord(groupRecord);
		}
		setUseOIDs(true);

		processIDataXML(config);
	}

	@Override
	protected void processIDataXML(final DynamicVariablesConfig config) throws DynamicVariablesException {

		readACLs();  // Load ACL configuration so groups can be added to ACL allow/deny lists.

		final File file = config.getConfigFile();

		final Values values = readConfigFile(file);

		// The users file is saved only when some group changed, but persistACLs runs even when
		// nothing was modified.
		if(processIDataXML(values.getIData(), config))
			save(values, config.getConfigFile());	

		persistACLs();
	}

	/**
	 * Process all group records of the configuration against the users configuration and update matching groups
	 * (creating missing ones)
	 * 
	 * @param data users configuration data
	 * @param config {@link DynamicVariablesConfig}
	 * @return true if data was modified, false otherwise
	 * @throws DynamicVariablesException
	 */
	protected boolean processIDataXML(final IData data, final DynamicVariablesConfig config) throws DynamicVariablesException {

		boolean modified = false;
		final Values values = Values.use(data);

		// A missing groups array yields a fresh empty Values, so every lookup below misses and
		// each record goes through processNewGroup.
		Values groups = values.getValues(GROUPS_KEY);
		if (groups == null) {
			groups = new Values();
		}
		final Map<String,DynamicVariablesRecord> dynamicVariablesRecords = config.getDynamicVariablesRecords();
		if (dynamicVariablesRecords == null || dynamicVariablesRecords.isEmpty()) {
			return false;
		}

		final Set<String> keySet = dynamicVariablesRecords.keySet();
		for(final String key : keySet) {
			final DynamicVariablesRecord dynamicVariablesRecord = config.getDynamicVariablesRecord(key);
			if (dynamicVariablesRecord == null) {
				continue;
			}
			if(EVERYBODY_GROUP_KEY.equals(key)) { 
				continue; // The Everybody group is skipped
			}
			final Group group = (Group) groups.get(key);
			if(group == null) {				
				// A new group always counts as a modification, whatever processExistingGroup
				// reports for it.
				processNewGroup(config, dynamicVariablesRecord, key, groups, values);
				modified = true;
			} else {
				modified |= processExistingGroup(dynamicVariablesRecord, group, values);
			}
		}	

		return modified;
	}

	private void processNewGroup(final DynamicVariablesConfig config, final DynamicVariablesRecord dynamicVariablesRecord, final String key, 
			final Values groups, final Values values) throws DynamicVariablesException {
		// The template's groups array supplies a preset Group object; its first entry is taken and
		// renamed to the record key, so the template must hold at least one group.
		final Values groupTemplate = (Values)getXMLDataTemplate(config.getTemplateFileName());
		final Values groupsData = (Values) groupTemplate.get(GROUPS_KEY);
		final IDataCursor dcc = groupsData.getIData().getCursor();
		dcc.first();
		final Group newGroup = (Group)dcc.getValue();
		newGroup.setName(key);
		
		try {
			// The group is also registered with the UserManager; a failure there aborts the run
			// before the group is put into the users data.
			UserManager.addGroup(key);
		}catch (Exception e) {
			throw new DynamicVariablesException(e);
		}
		groups.put(key, newGroup);

		DynamicVariablesLogger.logInfo(44, key);

		// The new group then gets users and ACLs exactly like an existing one; the returned flag
		// is not needed because the caller already counts this as a change.
		processExistingGroup(dynamicVariablesRecord, newGroup, values);
	}

	private boolean processExistingGroup(final DynamicVariablesRecord dynamicVariablesRecord, final Group group, final Values values) {
		boolean modified = false;
		final Properties dynamicProperties = dynamicVariablesRecord.getProperties();

		final String userList = dynamicProperties.getProperty(USERS_KEY);
		if(userList != null) {
			// Names are split on commas without trimming, so "alice, bob" yields "alice" and "
			// bob".
			final List<String> newUsers = new ArrayList<>(Arrays.asList(userList.split(",")));		
			processUserGroups(values, group, newUsers);	
			modified = true;	
			DynamicVariablesLogger.logInfo(45, new Object[] {userList, group.getName()});
		}

		final String allowAClList = dynamicProperties.getProperty(ALLOW_ACLS_KEY);		
		if(allowAClList != null) {
			final List<String> newAllowACLs = new ArrayList<>(Arrays.asList(allowAClList.split(",")));			
			processGroupACLs(group, newAllowACLs, ALLOW_TYPE);
			modified = true;
		}

		final String denyACLList = dynamicProperties.getProperty(DENY_ACLS_KEY);
		if(denyACLList != null) {
			final List<String> newDenyACLs = new ArrayList<>(Arrays.asList(denyACLList.split(",")));
			processGroupACLs(group, newDenyACLs, DENY_TYPE);
			modified = true;
		}
		return modified;
	}

	/**
	 * Makes the list the exact membership of the group: with existing users alice and carol and
	 * the list alice,bob, alice gets the group, carol loses it, and bob is created as a new user.
	 */
	private void processUserGroups(Values values, Group group, List<String> newUsers) {
		final Values existingUsers = values.getValues(USERS_KEY);
		final Values existingGroups = values.getValues(GROUPS_KEY);
		final Enumeration<String> userKeys = existingUsers.keys();
		while(userKeys.hasMoreElements()) {
			final String userKey = userKeys.nextElement();
			final User user = (User) existingUsers.get(userKey);
			if(newUsers.contains(userKey)) {
				user.add(group);
				// Matched names are removed from the list so that, after the loop, only names with
				// no existing user remain.
				newUsers.remove(userKey);
			} else {
				user.remove(group);
			}
		}
		if(!newUsers.isEmpty()) {
			newUsers.forEach(username -> {
				// Each new user is linked to the group in both directions, also joins the
				// Everybody group taken from the same users data, and is stored under its name.
				final User newUser = new User();
				newUser.setName(username);
				newUser.add(group);
				group.add(newUser);		
				final Group everybody = (Group)existingGroups.get(EVERYBODY_GROUP_KEY);
				newUser.add(everybody);		
				existingUsers.put(username, newUser);
			});
		}
	}

	/**
	 * Only adds the group to the named ACLs; ACLs not in the list keep any allow or deny entry
	 * they already have for it.
	 */
	private void processGroupACLs(Group group, List<String> newACLs, String type) {				
		for(final String acl : newACLs) {
			final ACLGroup aclGroup = (ACLGroup) aclsDataMap.get(acl);
			// An ACL missing from the ACL file is logged and skipped.
			if (aclGroup == null) {
				DynamicVariablesLogger.logWarning(9, new Object[] { acl, ACL_CONFIG_FILE });
				continue;
			}
			if(ALLOW_TYPE.equals(type)) {
				aclGroup.addAllow(group);
			} else if(DENY_TYPE.equals(type)) {
				aclGroup.addDeny(group);
			}
			DynamicVariablesLogger.logInfo(46, new Object[] {group.getName(), type, acl});
		}
	}

	@Override
	protected void createEmptyConfig(final File cfgFile) throws DynamicVariablesException {
		try {
			UserManager.initOffline(cfgFile);
		}catch (Exception e) {
			throw new DynamicVariablesException(e);
		}		
	}

	/**
	 * Loads the ACL file into aclData and builds aclsDataMap from its groups array;
	 * processGroupACLs depends on this having run first.
	 */
	private void readACLs() throws DynamicVariablesException {
		final File file = Server.getResources().getConfigFile(ACL_CONFIG_FILE);
		aclData = readConfigFile(file);
		final Values aclValues = Values.use(aclData.getIData());
		final Values aclGroups = aclValues.getValues(ACL_ARRAY_KEY);
		aclsDataMap = new IDataMap(aclGroups.getIData());
		ACLManager.removeOfflineSuffix(aclsDataMap);
	}

	private void persistACLs() throws DynamicVariablesException {
		// Writes the whole ACL file back from aclData, the structure aclsDataMap was built from.
		save(aclData, Server.getResources().getConfigFile(ACL_CONFIG_FILE));
	}

	/**
	 * Asset interface implementations
	 * starts here
	 */

	@Override
	public List<? extends IAsset> listAssets() throws DynamicVariablesConfigException {

		// Reads the live UserManager rather than the users file and uses each group name as both
		// the asset id and its display name.
		List<IAsset> assets=  new ArrayList<>();

		Enumeration groups = UserManager.listGroups();
		while(groups.hasMoreElements()){
			String name = (String)groups.nextElement();
			Group group = UserManager.getGroup(name);
			assets.add(new SimpleAsset(getProcessorInfo().getCategory(), getProcessorInfo().getName(),group.getName(), group.getName()));
		}

		return assets;
	}

	@Override
	public IAsset describeAsset(final String assetId) throws DynamicVariablesConfigException{

		// find Group by Name
		final Group group = searchGroup(assetId);

		// searchGroup matches case-insensitively, but the property keys below are built from
		// assetId as given, so updateAsset must get the same spelling to find them.
		if(Objects.isNull(group)){
			throw new DynamicVariablesConfigException("Asset Id is either invalid or no details found.");
		}

		// group properties
		Vector<String> users = group.membershipNames();

		// group simple asset
		SimpleAsset simpleAsset = new SimpleAsset(getProcessorInfo().getCategory(),getType(),assetId,assetId);

		// default property group
		SimpleAssetPropertyGroup defaultGroup = new SimpleAssetPropertyGroup("Default","Default");
		simpleAsset.addPropertyGroup(defaultGroup);

		// users
		String usernameKey = MessageFormat.format(
				KEY_FORMAT,getProcessorInfo().getName(),assetId,USERS_KEY);
		// With processor name P and asset id Dev, KEY_FORMAT gives the key P.Dev.users.
		StringProperty userProperty = new StringProperty(usernameKey,USERS_KEY,USERS_KEY,true,false);
		userProperty.setValue(Strings.join(users,","));
		defaultGroup.addProperty(userProperty);

		// allow or deny ACLs
		Map<String, ArrayList<String>> groupToAclMap = groupToAclMap(group);

		// allow acl
		String allowListCsv = Strings.join(groupToAclMap.get(ALLOW_TYPE), ","); // Note: this is String and not array
		// groupToAclMap always holds both keys, so neither lookup returns null.
		String denyListCsv = Strings.join(groupToAclMap.get(DENY_TYPE),",");
		String allowACLKey = MessageFormat.format(KEY_FORMAT,getProcessorInfo().getName(),assetId,ALLOW_ACLS_KEY);
		StringProperty allowACLProperty = new StringProperty(allowACLKey, ALLOW_ACLS_KEY, ALLOW_ACLS_KEY, true, false);
		allowACLProperty.setValue(allowListCsv);
		defaultGroup.addProperty(allowACLProperty);

		// deny ACL
		String denyACLKey = MessageFormat.format(KEY_FORMAT,getProcessorInfo().getName(), assetId,DENY_ACLS_KEY);
		StringProperty denyACLProperty = new StringProperty(denyACLKey, DENY_ACLS_KEY, DENY_ACLS_KEY, true, false);
		denyACLProperty.setValue(denyListCsv);
		defaultGroup.addProperty(denyACLProperty);

		// return populated SimpleAsset
		return simpleAsset;
	}

	/**
	 * Collects, from every ACL known to ACLManager, the names of those that allow the group and
	 * those that deny it.
	 */
	private Map<String, ArrayList<String>> groupToAclMap(Group group){
		// Map.ofEntries fixes the map itself, but the two lists it holds stay mutable and are
		// filled below.
		final Map<String, ArrayList<String>> groupToAclMap = Map.ofEntries(
				Map.entry(ALLOW_TYPE,new ArrayList<>()),
				Map.entry(DENY_TYPE,new ArrayList<>())
				);
		// get existing ACLs
		final Enumeration groupKeys = com.wm.app.b2b.server.ACLManager.groupKeys();
		while(groupKeys.hasMoreElements()){
			String aclKey = String.valueOf(groupKeys.nextElement());
			// An ACL that both allows and denies the group is listed under both keys.
			ACLGroup aclGroupObj = ACLManager.getGroup(String.valueOf(aclKey));

			// allow
			if(aclGroupObj.allows(group)){	// true if the group is allowed by this ACL
				groupToAclMap.get(ALLOW_TYPE).add(aclGroupObj.getName());
			}

			// deny
			if(aclGroupObj.denies(group)){
				groupToAclMap.get(DENY_TYPE).add(aclGroupObj.getName());
			}

		}
		return groupToAclMap;
	}

	/**
	 * After assetIdRequired checks the id, scans the group names and returns the first one equal
	 * to it ignoring case, or null when none matches.
	 */
	private Group searchGroup(final String assetId) throws DynamicVariablesConfigException {
		assetIdRequired(assetId);
		// groups
		Enumeration groups = UserManager.listGroups();
		while(groups.hasMoreElements()){
			String name = (String)groups.nextElement();
			if(assetId.equalsIgnoreCase(name)){
				return UserManager.getGroup(name);
			}
		}
		return null;
	}


	/**
	 * The users entry is applied only when its value is non-null. The ACL update runs when either
	 * ACL key is present, and a missing one is passed as null, which counts as an empty list:
	 * sending only allowACLs=A leaves the group allowed on A and removes it from every deny list.
	 */
	@Override
	public boolean updateAsset(String assetId, Map<String, String> assetProperties) throws DynamicVariablesConfigException {

		// find Group by Name
		final Group group = searchGroup(assetId);

		if(Objects.isNull(group)){
			throw new DynamicVariablesConfigException("Asset Id is either invalid or no details found.");
		}

		// create Keys
		String usernamesKey = MessageFormat.format(KEY_FORMAT,getProcessorInfo().getName(),assetId, USERS_KEY);
		String allowAclsKey = MessageFormat.format(KEY_FORMAT,getProcessorInfo().getName(),assetId,ALLOW_ACLS_KEY);
		String denyAclsKey = MessageFormat.format(KEY_FORMAT,getProcessorInfo().getName(),assetId,DENY_ACLS_KEY);

		try{
			// Add/Replace user to Group
			if(Objects.nonNull(assetProperties.get(usernamesKey))){
				updateUsersForGroup(assetId,assetProperties.get(usernamesKey));
			}

			// add/Replace ACL properties
			if(assetProperties.containsKey(allowAclsKey) || assetProperties.containsKey(denyAclsKey)){
				//  groupname, allowACL and denyACL
					updateACLForGroup(group,assetProperties.get(allowAclsKey),assetProperties.get(denyAclsKey));
			}

		}catch(Exception e){
			// Any failure from either service path, including a failed ACL validation, is rethrown
			// as a DynamicVariablesConfigException.
			throw new DynamicVariablesConfigException(e);
		}
		// The boolean from the user update is not checked; a failure reported by that service only
		// shows up as the warning logged in svcUsersForGroup.
		return true;
	}

	/**
	 * Rebuilds the allow and deny lists of every ACL for the group's source name, sends all of
	 * them in one acldata string, then rereads the ACLs to confirm the result.
	 */
	private void updateACLForGroup(Group group, String allowAclsCsv, String denyAclsCsv) throws Exception {
		StringBuilder acldata = new StringBuilder();

		List<String> newAllowAclForGroup = new ArrayList<>(Arrays.asList(Objects.nonNull(allowAclsCsv) && !allowAclsCsv.isEmpty() ? allowAclsCsv.split(",") : new String[] {}));
		List<String> newDenyAclForGroup = new ArrayList<>(Arrays.asList(Objects.nonNull(denyAclsCsv) && !denyAclsCsv.isEmpty() ? denyAclsCsv.split(",") : new String[] {}));

		String groupSourceName = group.getSourceName();


		// get existing ACLs
		final Enumeration aclKeys = ACLManager.groupKeys();
		while(aclKeys.hasMoreElements()){
			String aclName = String.valueOf(aclKeys.nextElement());
			ACLGroup aclGroup = ACLManager.getGroup(aclName);

			ArrayList<String> oldAllowedGroupsInAcl = Collections.list(aclGroup.getAllowList());
			ArrayList<String> oldDeniedGroupsInAcl = Collections.list(aclGroup.getDenyList());

			// Update group deny/allow for each acl
			//  remove from allow if present in deny for new update
			if(newDenyAclForGroup.contains(aclName)){
				if(!oldDeniedGroupsInAcl.contains(groupSourceName)){
					oldDeniedGroupsInAcl.add(groupSourceName);
				}
				oldAllowedGroupsInAcl.removeIf(groupSourceName::equalsIgnoreCase);
				newAllowAclForGroup.removeIf(aclName::equalsIgnoreCase);

			}else {
				oldDeniedGroupsInAcl.removeIf(groupSourceName::equalsIgnoreCase);
			}

			if(newAllowAclForGroup.contains(aclName)){
				if(!oldAllowedGroupsInAcl.contains(groupSourceName)){
					oldAllowedGroupsInAcl.add(groupSourceName);
				}
				oldDeniedGroupsInAcl.removeIf(groupSourceName::equalsIgnoreCase);
			}else{
				oldAllowedGroupsInAcl.removeIf(groupSourceName::equalsIgnoreCase);
			}

			// Each ACL becomes name;allowed;denied followed by a colon, for example
			// Dev;Admin,Ops;Guest: when Ops is newly allowed on Dev, so the whole string ends with
			// a colon.
			acldata.append(aclName)
					.append(";")
					.append(Strings.join(oldAllowedGroupsInAcl,","))
					.append(";")
					.append(Strings.join(oldDeniedGroupsInAcl,","));
			acldata.append(":");
		}
		// The service message is used only in the error log when validation fails.
		String responseMsg = svcUpdateACLs(acldata);

		// Success is judged by rereading the live ACLs rather than by the service reply.
		if(!validateACLsForGroup(group,allowAclsCsv,denyAclsCsv)){
			DynamicVariablesLogger.logError(9999,responseMsg);
			throw new DynamicVariablesConfigException(MessageFormat.format("Error updating ACls for group {0}.",groupSourceName));
		}
	}

	/**
	 * Empty names are filtered out, so "A,,B" expects [A, B]. A match needs equal sizes and
	 * containment: actual [B, A] passes, while actual [A, B, C] fails on size.
	 */
	private boolean validateACLsForGroup(Group group, String allowAclsCsv, String denyAclsCsv) {
		List<String> expectedAllowAcls = new ArrayList<>(Arrays.asList(Objects.nonNull(allowAclsCsv) && !allowAclsCsv.isEmpty() ? allowAclsCsv.split(",") : new String[] {}))
				.stream().filter( entry -> !entry.isEmpty()).toList();

		List<String> expectedDenyAcls = new ArrayList<>(Arrays.asList(Objects.nonNull(denyAclsCsv) && !denyAclsCsv.isEmpty() ? denyAclsCsv.split(",") : new String[] {}))
				.stream().filter( entry -> !entry.isEmpty()).toList();

		// groupAclMap
		Map<String, ArrayList<String>> groupToAclMap = groupToAclMap(group);
		// compare
		boolean allowListUpdated = groupToAclMap.get(ALLOW_TYPE).size() == expectedAllowAcls.size()
				&& groupToAclMap.get(ALLOW_TYPE).containsAll(expectedAllowAcls);

		boolean denyListUpdated = groupToAclMap.get(DENY_TYPE).size() == expectedDenyAcls.size()
				&& groupToAclMap.get(DENY_TYPE).containsAll(expectedDenyAcls);

		return allowListUpdated && denyListUpdated;
	}

	/**
	 * Invokes the updateACLs access service with the builder as acldata and returns the service's
	 * message field.
	 */
	protected String svcUpdateACLs(final StringBuilder acldata) throws Exception {
		final IData inData =  IDataFactory.create("acldata", acldata);
		final IData responseData = Service.doInvoke(NSName.create("wm.server.access:updateACLs"), inData);
		return IDataUtil.getString( responseData.getCursor(), "message" );
	}

	/**
	 * Resends the current membership of every other group and replaces only the target's, so
	 * services that rewrite all groups keep the others intact. Groups Dev (alice), Ops (target,
	 * bob,carol) and an empty QA in that order give Dev;alice:Ops;bob,carol.
	 */
	private boolean updateUsersForGroup(final String assetId, String usersCSV) throws Exception {

		// format data string for wm.server.access:updateUsersGroups
		// GrpName;Usr1,Usr2:GrpName2;Usr1,Usr4
		StringBuilder usergroupdata = new StringBuilder();

		//groups names
		Enumeration groups = UserManager.listGroups();
		while(groups.hasMoreElements()){
			String name = (String)groups.nextElement();
			if(name.equalsIgnoreCase(assetId)){
				// The target entry always starts with a colon, so when it is listed first the
				// string begins with one.
				usergroupdata
						.append(":")
						.append(name)
						.append(";")
						.append(usersCSV);
			}
			else{

				Group group = UserManager.getGroup(name);
				String members = Strings.join(group.membershipNames(), ",");

				// Other groups with no members are left out, and a colon is added only when
				// something is already in the builder.
				if(!group.membershipNames().isEmpty()){
					if(!usergroupdata.isEmpty()){
					usergroupdata.append(":");
				}
				usergroupdata.append(name).append(";").append(members);
				}

			}
		}
		return svcUsersForGroup(assetId, usergroupdata);
	}

	/**
	 * Passes the current invoking user's name as users and the asset id as groups along with the
	 * data string; on failure the service message is logged as a warning, and the success flag is
	 * returned.
	 */
	protected boolean svcUsersForGroup(final String assetId,final StringBuilder usergroupdata) throws Exception {
		final IData inData =  IDataFactory.create(
				// in data
				"usergroupdata", usergroupdata,
				"users", InvokeState.getCurrentUser().getName(),
				"groups", assetId
		);
		final IData responseData = Service.doInvoke(NSName.create("wm.server.access:updateUsersGroups"), inData);
		boolean success = IDataUtil.getBoolean(responseData.getCursor(),"success");
		String message = IDataUtil.getString(responseData.getCursor(),"message");
		if(!success)
		   DynamicVariablesLogger.logWarning(9999,message);
		return success;
	}
}
