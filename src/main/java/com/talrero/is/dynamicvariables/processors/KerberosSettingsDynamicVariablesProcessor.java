/*
 * Writes Kerberos settings into kerberos.cnf under the server resources config directory. process
 * first calls checkAndRecreateFile on that file. It then renames the four known KerberosConfig
 * keys to their java.security and javax.security property names and passes the result to the
 * inherited processProperties. Any other key keeps its name.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.wm.app.b2b.server.Server;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class KerberosSettingsDynamicVariablesProcessor extends PropertiesDynamicVariablesProcessor {
    private static Map<String, String> kerberosProperties = new HashMap<>();

    static {
        kerberosProperties.put("KerberosConfig.kerberosRealm", "java.security.krb5.realm");
        kerberosProperties.put("KerberosConfig.kerberosKDC", "java.security.krb5.kdc");
        kerberosProperties.put("KerberosConfig.kerberosConfig", "java.security.krb5.conf");
        kerberosProperties.put("KerberosConfig.useSubjectCreds", "javax.security.auth.useSubjectCredsOnly");
    }

    @Override
    public String getType() {
        return "kerberos";
    }

    /**
     * Returns a new Properties object and leaves the input unchanged. For example,
     * KerberosConfig.kerberosRealm=X becomes java.security.krb5.realm=X.
     */
    private Properties transformToPersistedProperties(Properties props) {
        Properties newProperties = new Properties();
        Set<String> keys = props.stringPropertyNames();
        for(String key : keys) {
            String newKey = key;
            String value = props.getProperty(key);
            if(kerberosProperties.containsKey(key)) {
                newKey = kerberosProperties.get(key);
            }
            newProperties.put(newKey, value);
        }
        return newProperties;
    }

    @Override
    public void process(Properties p) throws DynamicVariablesException {
        File f = Server.getResources().getConfigDir();
        File kerberosCnfFile = new File(f, "kerberos.cnf");
        checkAndRecreateFile(kerberosCnfFile);
        super.processProperties(kerberosCnfFile, transformToPersistedProperties(p));
    }

}
