/*
 * Writes connection settings from dynamic variable properties into connections.cnf inside the
 * integrationlive folder of the server configuration directory. process ensures the folder and
 * file exist and switches the config to array mode. It then adds one record per property group and
 * hands the config to the inherited processIDataXML. No password fields are declared.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesConfig;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.talrero.is.dynamicvariables.DynamicVariablesRecord;
import com.wm.app.b2b.server.Server;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class WmCloudConnectionsDynamicVariablesProcessor extends IDataXMLCoderDynamicVariablesProcessor {
	
	private static final String WMCLOUD_CONNECTIONS_CONFIGURATION = "IntegrationLiveConnections";
	private static final String WMCLOUD_CONNECTIONS__ALIAS_KEY_NAME = "aliasName";
	private static final String WMCLOUD_CONNECTIONS_FOLDER = "integrationlive";
	private static final String WMCLOUD_CONNECTIONS__CONFIG_FILE = "connections.cnf";
	

    @Override
    public String getType() {
    	return "wmcloudaccount";
    }
    
    
    @Override
	public void process(Properties p) throws DynamicVariablesException {
    	// The folder must exist before the file check below can look inside it.
    	checkAndCreateFolder(Server.getConfDir(), WMCLOUD_CONNECTIONS_FOLDER);
    	File wmCloudFolder = new File(Server.getConfDir(), WMCLOUD_CONNECTIONS_FOLDER);

    	File root = new File(wmCloudFolder, WMCLOUD_CONNECTIONS__CONFIG_FILE);
    	checkIfFileExists(root);
    	
        DynamicVariablesConfig config = new DynamicVariablesConfig(root);
        
        // Unlike the accounts processor, the config uses array mode, with
        // IntegrationLiveConnections as the array key and aliasName as the record key. These three
        // settings must be made before processIDataXML runs.
        config.setArray(true);
        config.setArrayKey(WMCLOUD_CONNECTIONS_CONFIGURATION);
        config.setRecordKey(WMCLOUD_CONNECTIONS__ALIAS_KEY_NAME);
        //Here, we are just grouping different properties under the same record.
        Map<String, Properties> cloudAcctProperties = DynamicVariablesHelper.groupProperties(p);
        Set<String> cloudAcctKeys = cloudAcctProperties.keySet();
        
        //Each group of properties becomes one record added to the config.
        for (String cloudAcctKey: cloudAcctKeys) {
			DynamicVariablesRecord record = new DynamicVariablesRecord(cloudAcctKey, cloudAcctProperties.get(cloudAcctKey));
			config.addDynamicVariablesRecord(record);
		}

        processIDataXML(config);        
        
	}


	@Override
	protected Properties getPasswordFields() {
		// An empty Properties declares that connections have no password fields to map.
		return new Properties();
	}

}
