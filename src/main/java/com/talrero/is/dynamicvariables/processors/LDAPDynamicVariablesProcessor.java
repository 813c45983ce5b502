/*
 * Writes LDAP server definitions into ldap.cnf from properties grouped by alias. Each alias except
 * "settings" becomes a record in the ConfiguredServers array, matched by uuid, built from
 * LDAP_Template.xml, with its password stored via credhandle. Aliases are added in ascending
 * "order" value, and postProcess rearranges the server array to follow the record order, with
 * unmatched servers kept at the end. A "settings" group then sets CacheSize and CacheExpire in a
 * separate read, modify and save of the same file.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesConfig;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.talrero.is.dynamicvariables.DynamicVariablesLogger;
import com.talrero.is.dynamicvariables.DynamicVariablesRecord;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public class LDAPDynamicVariablesProcessor extends IDataXMLCoderDynamicVariablesProcessor {

	private static final String LOCAL_HANDLE_INFIX = ".ldap.ConfiguredServer.";
	private static final String GROUP_KEY = "group";
	private static final String ORDER_KEY = "order";

	public String getType() {
		return "ldap";
	}

	@Override
	public String getPasswordHandleInfix() {
		return LOCAL_HANDLE_INFIX;
	}

	@Override
	public void process(Properties p) throws DynamicVariablesException {

		File configFile = Server.getResources().getConfigFile("ldap.cnf");
		checkAndRecreateFile(configFile);
		// Sets the JNDI provider system property to the LDAPUserManagerV2 class before the config
		// is written.
		System.setProperty("watt.server.jndi.provider","com.wm.app.b2b.server.ldap.LDAPUserManagerV2");

		DynamicVariablesConfig config = new DynamicVariablesConfig(configFile);
		config.setArray(true);
		config.setArrayKey("ConfiguredServers");
		config.setRecordKey("uuid");
		config.setTemplateFileName("LDAP_Template.xml");
		config.setPasswordHandleKey("credhandle");
		config.addNonTemplateProperty(ORDER_KEY);

		Map<String, Properties> groupProperties = DynamicVariablesHelper.groupProperties(p);
		Set<String> aliases = groupProperties.keySet();

		// aliases without an order value are sorted last
		List<String> sortedAliases = aliases.stream().sorted(Comparator.comparing(alias -> groupProperties.get(alias).get(ORDER_KEY) == null ? Integer.MAX_VALUE : Integer.parseInt((String)groupProperties.get(alias).get(ORDER_KEY)))).toList();

		// Records are added in sorted order, e.g. a with order 2, b with 1 and c with none gives
		// b, a, c; a non-numeric order makes the earlier parseInt throw NumberFormatException
		// before any record is added.
		for(String alias: sortedAliases) {
			if(!"settings".equals(alias)) {
				DynamicVariablesRecord dvRecord = new DynamicVariablesRecord(alias, groupProperties.get(alias));

				config.addDynamicVariablesRecord(dvRecord);
				// An alias without a group property is still added; only an info message is
				// logged.
				if (!groupProperties.get(alias).containsKey(GROUP_KEY)) {
					DynamicVariablesLogger.logInfo(51, alias);
				}
			}
		}
		processIDataXML(config);
		// Settings are applied after processIDataXML, so they re-read and overwrite the file it
		// just saved.
		if(aliases.contains("settings")) {
			addGlobalSettings(config, groupProperties);
		}
	}

	@Override
	protected Properties getPasswordFields() {
		Properties passwordProps = new Properties();
		passwordProps.put("password", "credhandle");
		return passwordProps;
	}

	/**
	 * Ignores key and properties and fills the template's handle slot, if present, with a new
	 * handle built from the current time in milliseconds.
	 */
	@Override
	protected void setPasswordHandle(IData templateData, String key, String passwordHandleKey, Properties properties) {
	    IDataCursor templateCursor = templateData.getCursor();
	    if(templateCursor.first(passwordHandleKey)) {
		    templateCursor.setValue(getNewPasswordHandle(new String[] {java.lang.Long.toString(System.currentTimeMillis())}));
	    }
	    templateCursor.destroy();
	}

	@Override
	protected boolean processVariables(IData data, Properties dynamicProperties, String fileName)
			throws DynamicVariablesException {
		IDataCursor dc = data.getCursor();
		// A missing uuid is generated so the server can later be matched to its record in
		// postProcess.
		if (!dc.first("uuid")) {
			dc.insertAfter("uuid", UUID.randomUUID().toString());
		}
	    dc.destroy();
		return super.processVariables(data, dynamicProperties, fileName);


	}
	
	@Override
	protected void createEmptyConfig(File cfgFile) throws DynamicVariablesException {
		IData templateData = getIDataTemplate("LDAP_Template.xml");
		IDataCursor arrayCursor = templateData.getCursor();
		if(arrayCursor.first("ConfiguredServers")) {
			// The template is saved with ConfiguredServers set to null, giving a config with no
			// servers.
			arrayCursor.setValue(null);
		}
		save(templateData, cfgFile);	
	}
	@Override
	protected void postProcess(IData data, DynamicVariablesConfig config) {
		IDataCursor ldapConfigCursor = data.getCursor();
		if(ldapConfigCursor.first("ConfiguredServers")) {
			// Servers whose uuid matches a record are moved into record order and nulled in the
			// source array so they are not appended twice; the rest follow in their original
			// order.
			List<IData> sortedServers = new ArrayList<>();
			IData[] ldapServers = (IData[]) ldapConfigCursor.getValue();
			for (DynamicVariablesRecord record: config.getDynamicVariablesRecords().values()) {
				for(int j = 0; j < ldapServers.length; j++) {
					if(ldapServers[j] != null) {
						IDataMap ldapServer = new IDataMap(ldapServers[j]);
						if(ldapServer.getAsString("uuid").equals(record.getRecordValue())) {
							sortedServers.add(ldapServers[j]);
							ldapServers[j]=null;
						}
					}		
				}		
			}
			for(IData ldapServer: ldapServers) {
				if(ldapServer != null) {
					sortedServers.add(ldapServer);
				}
			}		
			ldapConfigCursor.setValue(sortedServers.toArray());			
		}
	}
	
	/**
	 * CacheSize comes from the settings key CacheSize and CacheExpire from CacheTimeToLive; a
	 * missing value makes Long.valueOf throw NumberFormatException.
	 */
	private void addGlobalSettings(DynamicVariablesConfig config, Map<String, Properties> groupProperties) throws DynamicVariablesException {
		Properties settings = groupProperties.get("settings");
		if(settings == null) return;
		
		IData data = readConfigFile(config.getConfigFile());
		
		IDataCursor cursor = data.getCursor();
		if(cursor.first("CacheSize")) {
			cursor.setValue(java.lang.Long.valueOf(settings.getProperty("CacheSize")));
		}
		else {
			cursor.insertAfter("CacheSize", java.lang.Long.valueOf(settings.getProperty("CacheSize")));
		}
		if(cursor.first("CacheExpire")) {
			cursor.setValue(java.lang.Long.valueOf(settings.getProperty("CacheTimeToLive")));
		}
		else {
			cursor.insertAfter("CacheExpire", java.lang.Long.valueOf(settings.getProperty("CacheTimeToLive")));
		}		
		cursor.destroy();		
		save(data, config.getConfigFile());
	}

}
