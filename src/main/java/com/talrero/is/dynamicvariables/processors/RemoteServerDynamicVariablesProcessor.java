/*
 * Writes remote server alias settings into remote.cnf from grouped properties. process passes the
 * file through checkAndRecreateFile and then sets the template, password handle key and record key
 * "alias". It turns each property group into one record and hands the config to processIDataXML,
 * while getPasswordFields maps the "password" field to the "handle" key.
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

/*
 * A Remote Server Alias Dynamic Variables Processor
 */
public class RemoteServerDynamicVariablesProcessor extends XMLCoderDynamicVariablesProcessor{

    private static final String TYPE = "remoteserver";
    private static final String CONFIG_FILE = "remote.cnf";
    private static final String PSW_HANDLE_KEY = "handle";
    private static final String LOCAL_HANDLE_INFIX = ".remote.server.";
    private static final String RECORD_KEY = "alias";
    
    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getPasswordHandleInfix() {
        return LOCAL_HANDLE_INFIX;
    }
    
    @Override
    public void process(Properties props) throws DynamicVariablesException{
        // get config file
        File configFile = Server.getResources().getConfigFile(CONFIG_FILE);
        // The file is checked before DynamicVariablesConfig reads it.
        checkAndRecreateFile(configFile);     
        DynamicVariablesConfig config = new DynamicVariablesConfig(configFile);
        //set three keys
        config.setTemplateFileName("RemoteServerAlias_Template.xml");
        config.setPasswordHandleKey(PSW_HANDLE_KEY);
        config.setRecordKey(RECORD_KEY);
        //group the records
        Map<String,Properties> recordsMap = DynamicVariablesHelper.groupProperties(props);
        Set<String> keys = recordsMap.keySet();
        for (String key : keys) {
            DynamicVariablesRecord record = new DynamicVariablesRecord(key, recordsMap.get(key));
            config.addDynamicVariablesRecord(record);
        }
        
        processIDataXML(config);
    }
    
    @Override
    protected Properties getPasswordFields() {
        Properties props = new Properties();
        props.put("password", PSW_HANDLE_KEY);
        return props;
    }

}
