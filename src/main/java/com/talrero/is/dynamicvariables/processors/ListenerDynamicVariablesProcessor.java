/*
 * Writes listener aliases into each package's listeners.cnf from a flat set of properties, which
 * groupProperties splits first by package and then by port alias. For each package, process
 * creates the file from the subclass's XML template when it is missing, or otherwise appends any
 * alias not yet present. It then builds a DynamicVariablesConfig that finds each alias record
 * under "listeners" by its portAlias value and passes it to processIDataXML. The file must already
 * exist and hold every alias before that step, so the create-or-append work always runs first.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesConfig;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.talrero.is.dynamicvariables.DynamicVariablesLogger;
import com.talrero.is.dynamicvariables.DynamicVariablesRecord;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public abstract class ListenerDynamicVariablesProcessor extends XMLCoderDynamicVariablesProcessor {

	public static final String LISTENERS_KEY = "listeners";
	protected static final String PORT_ALIAS_KEY = "portAlias";
	protected static final String PACKAGE_KEY = "pkg";

	/**
	 * Supplies the per-alias template; getListeners and getAccess expect it to hold a "listeners"
	 * entry and an "access" entry.
	 */
	protected abstract IData getXMLDataTemplate() throws DynamicVariablesException;

	public void process(Properties props) throws DynamicVariablesException {

		// need to split the props across all the Email alias instances
		Map<String, Properties> emailProperties = DynamicVariablesHelper.groupProperties(props);
		DynamicVariablesConfig config = null;
		// for each file, create the IData instance with substituted values.
		Set<String> emailPkgs = emailProperties.keySet();
		for (String pkg : emailPkgs) {
			Properties emailProp = emailProperties.get(pkg);
			Map<String, Properties> emailProps = DynamicVariablesHelper.groupProperties(emailProp);

			// get listeners.cnf from the package config directory
			File listenerCfgFile = getListenerCfgFile(pkg);
			// first check if the cnf file exists
			boolean add = checkIfFileRequired(listenerCfgFile, emailProps, pkg);

			// A newly created file already holds every alias, so only an existing file is checked
			// for missing ones.
			if (!add) {
				// check if any new alias required
				checkIfNewAliasRequired(listenerCfgFile, emailProps, pkg);
			}

			// creates the config instance that is used to update the existing listeners.cnf
			// then creates a Record for each alias to be changed
			config = new DynamicVariablesConfig(listenerCfgFile);
			config.setIData(true);
			// record is within this "listeners"
			config.setRecordKey(LISTENERS_KEY);
			// find the alias within the list of listeners
			config.setSearchIData(true);
			// Records are matched by the portAlias value inside each entry under "listeners".
			config.setSearchKey(PORT_ALIAS_KEY);

			Set<String> emailPropkeys = emailProps.keySet();
			for (String propkey : emailPropkeys) {
				// One record per alias, carrying only that alias's properties.
				DynamicVariablesRecord rec = new DynamicVariablesRecord(propkey, emailProps.get(propkey));
				config.addDynamicVariablesRecord(rec);
			}

			// Each package's listeners.cnf is updated with its own config.
			super.processIDataXML(config);
		}
	}

	/**
	 * Maps the "password" field to "handle" for the XML coder base.
	 */
	protected Properties getPasswordFields() {
		Properties pswdKeys = new Properties();
		pswdKeys.setProperty("password", "handle");
		return pswdKeys;
	}

	/**
	 * For package P this gives <home>/packages/P/config/listeners.cnf.
	 */
	protected File getListenerCfgFile(String packageName) throws DynamicVariablesException {
		String fileName = Server.getHomeDir() + File.separator + "packages" + File.separator + packageName + File.separator
				+ "config" + File.separator + "listeners.cnf";
		return new File(fileName);
	}

	protected boolean checkIfFileRequired(File cfgFile, Map<String, Properties> emailProps, String packageName)
			throws DynamicVariablesException {
		boolean rc = false;
		// Returns true only when the file was missing and has now been written; parent directories
		// are made first so save can write it.
		if (!cfgFile.exists()) {
			rc = true;
			cfgFile.getParentFile().mkdirs();
			IData template = getXMLDataTemplate();

			// find all the alias names for this package
			Set<String> templatekeys = emailProps.keySet();
			String portAlias = null;
			Properties tmpProps = null;
			IData alias = null;
			IData cfgData = null;
			DynamicVariablesLogger.logInfo(110, new Object[] { packageName, cfgFile.getAbsolutePath() });

			for (String tmpkey : templatekeys) {
				portAlias = tmpkey;
				tmpProps = emailProps.get(tmpkey);
				if (tmpProps == null) {
					DynamicVariablesLogger.logInfo(108, portAlias);
					throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(108, new Object[] { portAlias }));
				}
				// portAlias and pkg are put into the alias's own properties so substitution can
				// fill them into the template; this changes the caller's map entries.
				tmpProps.setProperty(PORT_ALIAS_KEY, portAlias);
				tmpProps.setProperty(PACKAGE_KEY, packageName);

				alias = DynamicVariablesHelper.substituteRequiredValues(template, tmpProps);

				// The first alias's substituted template becomes the document, and each later
				// alias's listener and access entries are merged into it; for aliases A and B, B's
				// entries go into A's document.
				if (cfgData == null)
					cfgData = alias;
				else
					addNewAlias(cfgData, alias);
			}

			save(cfgData, cfgFile);
		}

		return rc;
	}

	protected void checkIfNewAliasRequired(File cfgFile, Map<String, Properties> emailProps, String packageName)
			throws DynamicVariablesException {
		// read the cnf file
		IData cfg = readConfigFile(cfgFile).getIData();
		IData listeners = null;
		// get the root record
		IDataCursor cursor = cfg.getCursor();
		// Without a "listeners" entry nothing is added and the file is not saved.
		if (cursor.first(LISTENERS_KEY)) {
			listeners = (IData) cursor.getValue();
		}

		if (listeners != null) {
			// find all the alias names for this package, can be multiple
			Set<String> templatekeys = emailProps.keySet();
			String key = null;
			String tmpkey = null;
			Properties tmpProps = null;
			IData template = null;
			for (Iterator<String> iterator = templatekeys.iterator(); iterator.hasNext();) {
				tmpkey = iterator.next();

				tmpProps = emailProps.get(tmpkey);
				tmpProps.setProperty(PORT_ALIAS_KEY, tmpkey);
				tmpProps.setProperty(PACKAGE_KEY, packageName);
				boolean found = false;

				// need to check whether alias exists
				IDataCursor lisCursor = listeners.getCursor();
				IData lis;
				IDataCursor cur;
				// Linear scan of the existing listener entries, comparing each portAlias with the
				// wanted alias; entries lacking portAlias are skipped, and the first match ends
				// the scan.
				while (lisCursor.next()) {
					lis = (IData) lisCursor.getValue();
					cur = lis.getCursor();

					if (cur.first(PORT_ALIAS_KEY)) {
						key = (String) cur.getValue();

						if (key.equals(tmpkey)) {
							found = true;
							cur.destroy();
							break;
						}
					}
					cur.destroy();
				}
				lisCursor.destroy();

				if (!found) {
					// A fresh template is fetched for each missing alias before substitution.
					template = getXMLDataTemplate();
					template = DynamicVariablesHelper.substituteRequiredValues(template, tmpProps);
					addNewAlias(cfg, template);
				}
			}

			// The file is saved even when every alias was already present.
			save(cfg, cfgFile);
		}
	}

	/**
	 * Copies only the first entry under the new alias's "listeners" and "access" and inserts each
	 * after the first entry of the matching section in cfgData, so a template holding more than
	 * one entry per section loses the rest.
	 */
	protected void addNewAlias(IData cfgData, IData newAlias) {

		IData tmp = getListeners(cfgData);
		IDataCursor tempCsr = tmp.getCursor();
		IData newals = getListeners(newAlias);
		IDataCursor aliasCsr = newals.getCursor();
		tempCsr.first();
		aliasCsr.first();
		String key = aliasCsr.getKey();
		Object val = aliasCsr.getValue();

		tempCsr.insertAfter(key, val);

		tmp = getAccess(cfgData);
		tempCsr = tmp.getCursor();
		newals = getAccess(newAlias);
		aliasCsr = newals.getCursor();
		tempCsr.first();
		aliasCsr.first();
		key = aliasCsr.getKey();
		val = aliasCsr.getValue();

		tempCsr.insertAfter(key, val);

		aliasCsr.destroy();
		tempCsr.destroy();

		// Logs the key of the access entry just copied.
		DynamicVariablesLogger.logInfo(109, key);
	}

	/**
	 * Returns the value stored under "access" in the given document.
	 */
	protected IData getAccess(IData access) {

		IDataCursor cursor = access.getCursor();
		cursor.first("access");
		IData acc = (IData) cursor.getValue();

		cursor.destroy();

		return acc;
	}

	/**
	 * Returns the value stored under "listeners" in the given document.
	 */
	protected IData getListeners(IData listeners) {

		IDataCursor cursor = listeners.getCursor();
		cursor.first(LISTENERS_KEY);
		IData lis = (IData) cursor.getValue();

		cursor.destroy();

		return lis;
	}
}
