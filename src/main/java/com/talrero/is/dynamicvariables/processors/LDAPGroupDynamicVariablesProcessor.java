/*
 * Registers LDAP groups from properties grouped by alias: each alias and its "dn" value become an
 * LGroup stored under the alias in the Groups record of ldap.cnf. An existing entry with the same
 * alias is replaced. Each mapping is also added to the DNGroupMapper instance, and the file is
 * saved once after all aliases.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesConfig;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ldap.DNGroupMapper;
import com.wm.app.b2b.server.ldap.LGroup;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class LDAPGroupDynamicVariablesProcessor extends IDataXMLCoderDynamicVariablesProcessor {

	private static final String GROUPS_KEY = "Groups";

	public String getType() {
		return "ldapgroup";
	}

	@Override
	public void process(Properties p) throws DynamicVariablesException {
		File configFile = Server.getResources().getConfigFile("ldap.cnf");
		checkAndRecreateFile(configFile);
		Map<String, Properties> groupProperties = DynamicVariablesHelper.groupProperties(p);
		Set<String> aliases = groupProperties.keySet();
		
		DynamicVariablesConfig config = new DynamicVariablesConfig(configFile);
		IData data = readConfigFile(config.getConfigFile());
		
		IDataCursor dataCursor = data.getCursor();
		if (!dataCursor.first(GROUPS_KEY)) {
			// A missing Groups record is created, and the cursor is moved back onto it so the
			// record can be read.
			dataCursor.insertAfter(GROUPS_KEY, IDataFactory.create());
		}
		dataCursor.first(GROUPS_KEY);
		IData groupsRecord = (IData) dataCursor.getValue();
		IDataCursor groupsCursor = groupsRecord.getCursor();

		DNGroupMapper mapper = DNGroupMapper.getInstance();
		for(String alias : aliases) {
			String dn = (String) groupProperties.get(alias).get("dn");
			LGroup group = new LGroup(alias, dn);
			if(groupsCursor.first(alias)) {
				groupsCursor.setValue(group);
			}
			else {
				groupsCursor.insertAfter(alias, group);
			}
			// The DN mapping is registered in memory for every alias, even when its "dn" property
			// is absent and dn is null.
			mapper.addMapping(dn, alias);
		}
		save(data, config.getConfigFile());
		dataCursor.destroy();
	}

	@Override
	protected void createEmptyConfig(File cfgFile) throws DynamicVariablesException {
		// Writes the LDAP template with ConfiguredServers nulled, so the recreated file starts
		// with no servers.
		IData templateData = getIDataTemplate("LDAP_Template.xml");
		IDataCursor arrayCursor = templateData.getCursor();
		if(arrayCursor.first("ConfiguredServers")) {
			arrayCursor.setValue(null);
		}
		save(templateData, cfgFile);	
	}

}
