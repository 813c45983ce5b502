/*
 * Writes account settings from dynamic variable properties into accounts.cnf inside the
 * integrationlive folder of the server configuration directory. process first ensures the folder
 * and file exist, then turns each property group into one record of the config and passes the
 * config to the inherited processIDataXML. getPasswordFields supplies the password-to-pswdHandle
 * mapping for the inherited processing.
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

public class WmCloudAccountsDynamicVariablesProcessor extends IDataXMLCoderDynamicVariablesProcessor {
	
	private static final String WMCLOUD_ACCOUNTS_FOLDER = "integrationlive";
	private static final String WMCLOUD_ACCOUNTS_CONFIG_FILE = "accounts.cnf";
    
    @Override
    public String getType() {
    	return "wmcloudsettings";
    }
    
    
    @Override
	public void process(Properties p) throws DynamicVariablesException {
    	// The folder is checked and created before the file inside it is checked.
    	checkAndCreateFolder(Server.getConfDir(), WMCLOUD_ACCOUNTS_FOLDER);
    	File wmCloudFolder = new File(Server.getConfDir(), WMCLOUD_ACCOUNTS_FOLDER);

    	File root = new File(wmCloudFolder, WMCLOUD_ACCOUNTS_CONFIG_FILE);
    	checkIfFileExists(root);
    	
        DynamicVariablesConfig config = new DynamicVariablesConfig(root);
        
        Map<String, Properties> accountsProperties = DynamicVariablesHelper.groupProperties(p);
        Set<String> accountsKeys = accountsProperties.keySet();
 
		for (String accountsKey: accountsKeys) {
			// The group key becomes the record's name, and the group's properties become its
			// values.
			DynamicVariablesRecord record = new DynamicVariablesRecord(accountsKey, accountsProperties.get(accountsKey));
			config.addDynamicVariablesRecord(record);
		}

        processIDataXML(config);        
        
	}


	@Override
	protected Properties getPasswordFields() {
		Properties passwordProps = new Properties();
		// A single field, password, is mapped to pswdHandle.
		passwordProps.put("password", "pswdHandle");
		
		return passwordProps;
	}

}
