/*
 * Writes statistics collector settings into monitor.cnf in the server monitor directory. Incoming
 * keys of the form "monitorConfig.x" are renamed to the plain names used in that file, and other
 * keys pass through unchanged. The renamed properties then go to the inherited processIDataXML
 * after the file is checked for existence.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.wm.app.b2b.server.Server;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class StatsDataCollectorDynamicVariablesProcessor extends IDataXMLCoderDynamicVariablesProcessor {

    private static final String MONITOR_CONFIG_FILE = "monitor.cnf";
    private static final String STATS_COLLECTOR = "monitorConfig";
    
    /**
     * Static rename table from incoming key to monitor.cnf key, filled once when the class loads
     * and only read afterwards.
     */
    private static Map<String, String> monitorProperties = new HashMap<String, String>();
    static {
    	monitorProperties.put("monitorConfig.enabled", "enabled");
    	monitorProperties.put("monitorConfig.luceneMemorySize", "luceneMemorySize");
    	monitorProperties.put("monitorConfig.retentionDays", "retentionDays");
    	monitorProperties.put("monitorConfig.maxJdbcPoolConnections", "maxJdbcPoolConnections");
    	monitorProperties.put("monitorConfig.searcherThreadCount", "searcherThreadCount");
    	monitorProperties.put("monitorConfig.indexerThreadCount", "indexerThreadCount");
    	monitorProperties.put("monitorConfig.maxResults", "maxResults");
	}
    
    /**
     * Builds a new Properties object and leaves the input unchanged; for example,
     * "monitorConfig.retentionDays" becomes "retentionDays", and an unlisted key such as
     * "monitorConfig.other" is kept as it is.
     */
    private Properties transformToProperties(Properties props) {
    	Properties newProperties = new Properties();
    	
    	Set<String> keys = props.stringPropertyNames();
    	
    	for (String key : keys) {
    		String newKey = key;
    		String value = props.getProperty(key);
    		
    		if(monitorProperties.containsKey(key)) {
    			newKey = monitorProperties.get(key);
    		}
    		
    		// If a bare name and its "monitorConfig." form are both given, both land on the same
    		// key, and the one read last wins; the iteration order of stringPropertyNames is not
    		// specified.
    		newProperties.put(newKey, value);
    	}
    	return newProperties;
    }

    @Override
    public String getType() {
        return "statisticsdatacollector";
    }

    @Override
    public void process(Properties properties) throws DynamicVariablesException {
    	File monitorFile = new File(Server.getResources().getMonitorDir(), MONITOR_CONFIG_FILE);
    	// The existence check runs before the transformation and write.
    	checkIfFileExists(monitorFile);
    	super.processIDataXML(monitorFile, transformToProperties(properties));
    }
}
