/*
 * Applies grouped properties to the server's ACL configuration. process first initialises the user
 * manager offline from users.cnf, then makes sure the ACL config file exists and turns each alias
 * group into one record. It hands off to processIDataXML, which reads the coded config, creates
 * each named group or rewrites its allow and deny lists, and saves only if something changed. It
 * then merges the execute, list, read and write mappings gathered on the way into their own
 * permission files. Those four maps are instance fields that processPermissions fills and
 * persistPermissions reads, and nothing clears them, so entries build up across calls on the same
 * instance.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesConfig;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.talrero.is.dynamicvariables.DynamicVariablesLogger;
import com.talrero.is.dynamicvariables.DynamicVariablesRecord;
import com.talrero.is.dynamicvariables.DynamicVariablesUtils;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ACLGroup;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ACLDynamicVariablesProcessor extends XMLCoderDynamicVariablesProcessor {

	/** The asset type. */
	private static final String TYPE = "acl"; //$NON-NLS-1$

	private static final String CONFIG_FILE = "acls.cnf"; //$NON-NLS-1$
	private static final String USERS_CONFIG_FILE = "users.cnf"; //$NON-NLS-1$
	private static final String ARRAY_KEY = "groups"; //$NON-NLS-1$
	private static final String RECORD_KEY = "name"; //$NON-NLS-1$
	private static final String ALLOW_KEY = "allow"; //$NON-NLS-1$
	private static final String DENY_KEY = "deny"; //$NON-NLS-1$

	private static final String EXECUTE_KEY = "execute"; //$NON-NLS-1$
	private static final String LIST_KEY = "list"; //$NON-NLS-1$
	private static final String READ_KEY = "read"; //$NON-NLS-1$
	private static final String WRITE_KEY = "write"; //$NON-NLS-1$

	/**
	 * Maps each permission kind to the file that holds its service-to-ACL entries; the same keys
	 * are the property names read in processPermissions.
	 */
	private static final Map<String, String> permissionFiles;

	static {
		permissionFiles = new HashMap<>();
		permissionFiles.put(EXECUTE_KEY, "aclmap_sm.cnf"); //$NON-NLS-1$
		permissionFiles.put(LIST_KEY, "acllist.cnf"); //$NON-NLS-1$
		permissionFiles.put(READ_KEY, "aclread.cnf"); //$NON-NLS-1$
		permissionFiles.put(WRITE_KEY, "aclwrite.cnf"); //$NON-NLS-1$
	}

	/**
	 * Each of these maps goes from service name to ACL name. A service listed under two ACLs keeps
	 * only the ACL of whichever record is processed last, because put replaces the earlier value.
	 */
	private final Map<String, String> executeACLs = new HashMap<>();
	private final Map<String, String> readACLs = new HashMap<>();
	private final Map<String, String> writeACLs = new HashMap<>();
	private final Map<String, String> listACLs = new HashMap<>();

	/**
	 * @return String The processor type.
	 */
	@Override
	public String getType() {
		return TYPE;
	}

	/**
	 * Process.
	 *
	 * @param p the p
	 * @throws DynamicVariablesException the dynamic variables exception
	 */
	@Override
	public void process(Properties p) throws DynamicVariablesException {
		File configFile = Server.getResources().getConfigFile(CONFIG_FILE);
		try {
			// The user manager must be ready before the ACL file is checked or regenerated;
			// createEmptyConfig does the same initialisation. Any failure is wrapped and stops
			// processing before the ACL file is touched.
			UserManager.initOffline(Server.getResources().getConfigFile(USERS_CONFIG_FILE));
		} catch (Exception e) {
			throw new DynamicVariablesException(e);
		}
		checkAndRecreateFile(configFile);
		// The config is array-shaped: group entries sit under "groups" and are matched by their
		// "name" field, which processNewACLGroup later reads back through getRecordKey.
		DynamicVariablesConfig config = new DynamicVariablesConfig(configFile);
		config.setTemplateFileName("ACL_Template.xml"); //$NON-NLS-1$
		config.setArray(true);
		config.setArrayKey(ARRAY_KEY);
		config.setRecordKey(RECORD_KEY);
		// Each alias key becomes one record carrying that alias's properties, so the alias is the
		// ACL group name used for lookup.
		Map<String, Properties> groupProperties = DynamicVariablesHelper.groupProperties(p);
		Set<String> aliases = groupProperties.keySet();
		for (String alias : aliases) {
			DynamicVariablesRecord dvRecord = new DynamicVariablesRecord(alias, groupProperties.get(alias));
			config.addDynamicVariablesRecord(dvRecord);
		}
		processIDataXML(config);
	}

	/**
	 * Process idata XML.
	 *
	 * @param config the config
	 * @throws DynamicVariablesException the dynamic variables exception
	 */
	@Override
	protected void processIDataXML(DynamicVariablesConfig config) throws DynamicVariablesException {
		File file = config.getConfigFile();
		Values values = readConfigFile(file);
		// The IData is changed in place through Values.use, so saving the outer values writes
		// those changes. The file is rewritten only when the call reports a change.
		if (processIDataXML(values.getIData(), config)) { // modified?
			save(values, config.getConfigFile());
		}
		// Permission files are written even when no group changed, because the permission entries
		// are collected separately from the group lists.
		persistPermissions();
	}

	private void persistPermissions() throws DynamicVariablesException {
		// An empty map is skipped, so a permission file is neither created nor rewritten unless
		// some record named that permission.
		if (!executeACLs.isEmpty()) {
			mergeAndSavePermissions(EXECUTE_KEY, executeACLs);
		}
		if (!listACLs.isEmpty()) {
			mergeAndSavePermissions(LIST_KEY, listACLs);
		}
		if (!readACLs.isEmpty()) {
			mergeAndSavePermissions(READ_KEY, readACLs);
		}
		if (!writeACLs.isEmpty()) {
			mergeAndSavePermissions(WRITE_KEY, writeACLs);
		}
	}

	private void mergeAndSavePermissions(String permissionKey, final Map<String, String> aclData)
			throws DynamicVariablesException {
		File aclFile = Server.getResources().getConfigFile(permissionFiles.get(permissionKey));
		// A missing or zero-length file is first written as an empty IData, so the decode below
		// always has a document to parse.
		if (!aclFile.exists() || aclFile.length() == 0) { // create a empty file
			createEmptyPermissionsFile(aclFile);
		}
		XMLCoder coder = new XMLCoder();
		IData permissionsData;
		try {
			FileInputStream fis = new FileInputStream(aclFile);
			permissionsData = coder.decode(fis);
		} catch (IOException e) {
			throw new DynamicVariablesException(e);
		}
		IDataMap permissionsMap = new IDataMap(permissionsData);
		// Entries go in through the IDataMap view over permissionsData, and permissionsData itself
		// is then saved. A service already in the file is repointed to the new ACL, and services
		// not named keep their entries.
		permissionsMap.putAll(aclData);
		save(permissionsData, aclFile);
	}

	/**
	 * Process idata XML.
	 *
	 * @param data   the data
	 * @param config the config
	 * @return true, if successful
	 * @throws DynamicVariablesException the dynamic variables exception
	 */
	protected boolean processIDataXML(IData data, DynamicVariablesConfig config) throws DynamicVariablesException {
		boolean modified = false;
		Values values = Values.use(data); // root - acl
		Values aclGroups = values.getValues(ARRAY_KEY);
		// If the config has no "groups" entry, a fresh empty Values is used for the lookups and
		// additions below.
		if (aclGroups == null) { // no aclGroup
			aclGroups = new Values();
		}
		Map<String, DynamicVariablesRecord> dynamicVariablesRecords = config.getDynamicVariablesRecords();
		// With no records, the method returns early and no permissions are collected, so
		// persistPermissions has nothing to write for this call.
		if (dynamicVariablesRecords == null || dynamicVariablesRecords.size() == 0) {
			return false; // nothing to be updated
		}
		Set<String> keySet = dynamicVariablesRecords.keySet();
		for (String key : keySet) {
			DynamicVariablesRecord dynamicVariablesRecord = config.getDynamicVariablesRecord(key);
			if (dynamicVariablesRecord == null) {
				continue;
			}
			// The entry is cast to ACLGroup, so values under "groups" are expected to decode as
			// ACLGroup objects.
			ACLGroup aclGroup = (ACLGroup) aclGroups.get(key);
			if (aclGroup == null) { // new aclGroup
				processNewACLGroup(config, dynamicVariablesRecord, key, aclGroups);
				modified = true;
			} else { // update existing aclGroup
				// processExistingACLGroup returns true on every path, so any matching existing
				// group marks the config as modified.
				modified = processExistingACLGroup(dynamicVariablesRecord, aclGroup, aclGroups);
			}
			// Permissions are collected for every record, whether the group was new or already
			// existed.
			processPermissions(dynamicVariablesRecord.getProperties(), key);
		}
		return modified;
	}



	/**
	 * Splits each non-blank execute, list, read or write property on commas and maps every piece
	 * to aclName. For example, execute="a:svc1,a:svc2" for ACL "Admins" adds a:svc1→Admins and
	 * a:svc2→Admins to executeACLs. Pieces are not trimmed, so "x, y" stores " y".
	 */
	private void processPermissions(Properties aclProperties, String aclName) {
		String executeList = (String) aclProperties.get(EXECUTE_KEY);
		if (executeList != null && !executeList.isBlank()) {
			Arrays.asList(executeList.split(",")).forEach(service -> { //$NON-NLS-1$
				executeACLs.put(service, aclName);
				DynamicVariablesLogger.logInfo(43, new Object[] { EXECUTE_KEY, service, aclName });
			});

		}
		String listList = (String) aclProperties.get(LIST_KEY);
		if (listList != null && !listList.isBlank()) {
			Arrays.asList(listList.split(",")).forEach(service -> { //$NON-NLS-1$
				listACLs.put(service, aclName);
				DynamicVariablesLogger.logInfo(43, new Object[] { LIST_KEY, service, aclName });
			});
		}
		String readList = (String) aclProperties.get(READ_KEY);
		if (readList != null && !readList.isBlank()) {
			Arrays.asList(readList.split(",")).forEach(service -> { //$NON-NLS-1$
				readACLs.put(service, aclName);
				DynamicVariablesLogger.logInfo(43, new Object[] { READ_KEY, service, aclName });
			});
		}
		String writeList = (String) aclProperties.get(WRITE_KEY);
		if (writeList != null && !writeList.isBlank()) {
			Arrays.asList(writeList.split(",")).forEach(service -> { //$NON-NLS-1$
				writeACLs.put(service, aclName);
				DynamicVariablesLogger.logInfo(43, new Object[] { WRITE_KEY, service, aclName });
			});
		}
	}

	/*
	 * It also add created aclGroup with aclGroups.
	 */
	private void processNewACLGroup(DynamicVariablesConfig config, DynamicVariablesRecord dynamicVariablesRecord,
			String key, Values aclGroups) {
		Properties aclProperties = dynamicVariablesRecord.getProperties();
		// The alias is written into the record's own properties under the record key ("name"),
		// which is why the next lines can read RECORD_KEY back as the group's name.
		aclProperties.put(config.getRecordKey(), key);
		ACLGroup newACLGroup = new ACLGroup();
		newACLGroup.setValue(RECORD_KEY, aclProperties.get(RECORD_KEY));

		// If there is no allow property, the list stays empty, no allow groups are added, and the
		// log entry below records null as the new value.
		String allowList = aclProperties.getProperty(ALLOW_KEY);
		List<String> newAllowList = new ArrayList<>();
		if (allowList != null) {
			newAllowList.addAll(Arrays.asList(allowList.split(",")));// $NON-NLS-1$
		}

		// update allow list
		newAllowList.forEach(group -> DynamicVariablesUtils.addGroup(group, newACLGroup::addAllow));
		DynamicVariablesLogger.logInfo(7, new Object[] { "ACL " + aclProperties.get(RECORD_KEY), "", allowList, ALLOW_KEY }); //$NON-NLS-1$

		String denyList = aclProperties.getProperty(DENY_KEY);
		List<String> newDenyList = new ArrayList<>();
		if (denyList != null) {
			newDenyList.addAll(Arrays.asList(denyList.split(",")));// $NON-NLS-1$
		}

		// update deny list
		newDenyList.forEach(group -> DynamicVariablesUtils.addGroup(group, newACLGroup::addDeny)

		);
		DynamicVariablesLogger.logInfo(7, new Object[] { "ACL " + aclProperties.get(RECORD_KEY), "", denyList, DENY_KEY }); //$NON-NLS-1$ //$NON-NLS-2$

		// save new acl
		aclGroups.put(key, newACLGroup);
	}

	/**
	 * Unlike a new group, an existing group's list is changed only when its property is present.
	 * In that case the property replaces the list rather than extending it. For example, an old
	 * allow of {Admins, Developers} with allow="Admins,Everybody" removes both entries and then
	 * adds Admins and Everybody.
	 */
	private boolean processExistingACLGroup(DynamicVariablesRecord dynamicVariablesRecord, ACLGroup aclGroup,
			Values aclGroups) {
		boolean modified = true;
		Properties aclProperties = dynamicVariablesRecord.getProperties();

		// update allow list
		String allowList = aclProperties.getProperty(ALLOW_KEY);
		if (allowList != null) {
			// The current entries are collected into a set first, so the removals run over that
			// copy and not over the group's own enumeration.
			Set<String> oldAllowList = enumerationToSet(aclGroup.getAllowList());
			oldAllowList.forEach(aclGroup::removeAllow);
			// The HashSet drops repeated names in the property, so "A,A" adds A once.
			Set<String> newAllowList = new HashSet<>(Arrays.asList(allowList.split(",")));// $NON-NLS-1$
			newAllowList.forEach(allowGroup -> DynamicVariablesUtils.addGroup(allowGroup, aclGroup::addAllow));

			DynamicVariablesLogger.logInfo(7, new Object[] { "ACL " + aclProperties.get(RECORD_KEY), oldAllowList, //$NON-NLS-1$
					allowList, ALLOW_KEY });
		}

		// update deny list
		String denyList = aclProperties.getProperty(DENY_KEY);
		// If the property is absent, the existing deny list is left exactly as it was.
		if (denyList != null) {
			Set<String> oldDenyList = enumerationToSet(aclGroup.getDenyList());
			oldDenyList.forEach(aclGroup::removeDeny);
			Set<String> newDenyList = new HashSet<>(Arrays.asList(denyList.split(",")));// $NON-NLS-1$
			newDenyList.forEach(denyGroup -> DynamicVariablesUtils.addGroup(denyGroup, aclGroup::addDeny)

			);

			DynamicVariablesLogger.logInfo(7,
					new Object[] { "ACL " + aclProperties.get(RECORD_KEY), oldDenyList, denyList, DENY_KEY }); //$NON-NLS-1$
		}

		// save acl group
		aclGroups.put(aclGroup.getName(), aclGroup);
		return modified;
	}

	/**
	 * Creates the empty config.
	 *
	 * @param cfgFile the cfg file
	 * @throws DynamicVariablesException the dynamic variables exception
	 */
	@Override
	protected void createEmptyConfig(File cfgFile) throws DynamicVariablesException {
		// Generates a fresh ACL config file from the server's ACL manager after initialising the
		// user manager offline; any exception is wrapped in DynamicVariablesException.
		try {
			UserManager.initOffline(Server.getResources().getConfigFile(USERS_CONFIG_FILE));
			ACLManager.generateConfigFile(cfgFile);
		} catch (Exception e) {
			throw new DynamicVariablesException(e);
		}
	}

	/**
	 * Writes an empty IData document, which gives mergeAndSavePermissions a decodable file with no
	 * entries to merge into.
	 */
	private void createEmptyPermissionsFile(File cfgFile) throws DynamicVariablesException {
		IData data = IDataFactory.create();
		save(data, cfgFile);
	}

	/**
	 * Drains the enumeration completely; repeated names collapse to one entry.
	 */
	private Set<String> enumerationToSet(Enumeration<String> enumeration) {
		Set<String> result = new HashSet<>();
		while (enumeration.hasMoreElements()) {
			result.add(enumeration.nextElement());
		}
		return result;
	}

}
