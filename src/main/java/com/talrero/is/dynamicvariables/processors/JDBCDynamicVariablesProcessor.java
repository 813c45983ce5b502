/*
 * Writes grouped "jdbc" properties into connection pool XML files under the server's
 * conf/jdbc/pool directory, and reads existing pool files back out as properties for scaffolding.
 * For each alias that process receives, a missing file is first built from JDBCPool_Template.xml
 * with a newly issued password handle, and then every file is passed to the inherited
 * processIDataXML with that alias's properties. getTemplateProperties goes the other way: it turns
 * each pool XML into "jdbc.<alias>.<key>" entries and replaces the stored password handle with the
 * encrypted password. getPasswordFields links the "password" property name to the pswdHandle key
 * that these files use.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesEncryptor;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * JDBC Dynamic Variables Processor
 */
public class JDBCDynamicVariablesProcessor extends IDataXMLCoderDynamicVariablesProcessor {

    /**
     * Serves as the getType value and as the first segment of every scaffolded key, for example
     * "jdbc.MyPool.url".
     */
    private static final String ASSET_TYPE = "jdbc";

    private static final String JDBC_POOL_CONFIG_DIRECTORY = "pool";
    private static final String JDBC_CONFIG_DIRECTORY = "jdbc";
    private static final String LOCAL_HANDLE_INFIX = ".jdbc.";

    private static final String PWD_HANDLE_KEY = "pswdHandle";
    private static final String ALIAS_KEY = "alias";
    private static final String ALIAS_NAME_KEY = "aliasName";

    public String getType() {
        return ASSET_TYPE;
    }

    protected String getPasswordHandleInfix() {
        return LOCAL_HANDLE_INFIX;
    }

    /**
     * Processes JDBC asset properties.
     * Creates JDBC configurations based on properties, if the configuration file does not already exist using the provided resource template.
     * Configures values in an existing JDBC configuration file.
     * 
     * @param properties The properties containing JDBC asset information to be used for processing.
     * @throws DynamicVariablesException If one or more directories containing the JDBC pools cannot be found or created.
     */
    public void process(Properties properties) throws DynamicVariablesException {
        // Each key of the grouped map is treated as an alias and becomes the file name
        // pool/<alias>.xml below.
        Map<String, Properties> jdbcProperties = DynamicVariablesHelper.groupProperties(properties);
        Set<String> jdbcAliases =  jdbcProperties.keySet();
        
        // The parent folder is ensured first, because the pool folder can only be created inside
        // an existing jdbc folder.
        checkAndCreateFolder(Server.getConfDir(), JDBC_CONFIG_DIRECTORY);
        File jdbcFolder = new File(Server.getConfDir(), JDBC_CONFIG_DIRECTORY);
        checkAndCreateFolder(jdbcFolder, JDBC_POOL_CONFIG_DIRECTORY);

        File poolFolder = new File(jdbcFolder, JDBC_POOL_CONFIG_DIRECTORY);

        for (String alias : jdbcAliases) {
            File f = new File(poolFolder, alias + ".xml");
            Properties jdbcAliasProperties = jdbcProperties.get(alias);
            // Only a missing file is created from the template; an existing file skips this block
            // and goes straight to processIDataXML.
            if (!f.exists()) {
                try {
                    // A false result means the file appeared after the exists check, and that case
                    // throws message 31 instead of overwriting the file.
                    if (f.createNewFile()) {
                        // aliasName is added only so the template substitution can fill in the
                        // alias; the password handle is generated from the alias alone.
                        jdbcAliasProperties.put(ALIAS_NAME_KEY, alias);
                        jdbcAliasProperties.put(PWD_HANDLE_KEY, getNewPasswordHandle(new String[]{alias}));

                        // Save JDBC pool created from template.
                        IData resultData = DynamicVariablesHelper.substituteRequiredValues(getIDataTemplate("JDBCPool_Template.xml"), jdbcAliasProperties);
                        // aliasName is removed after substitution, so the properties passed to
                        // processIDataXML below no longer carry it, while pswdHandle stays in
                        // them.
                        jdbcAliasProperties.remove(ALIAS_NAME_KEY);
                        save(resultData, f);
                    } else {
                        throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(31, new Object[]{f.getAbsolutePath(), alias}));
                    }
                } catch (IOException e) {
                    // Any IOException in this block becomes message 32 and ends the whole run, so
                    // the remaining aliases are not processed.
                    throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(32, new Object[]{alias, e.getMessage()}));
                }
            }
            // A file that was just created is also processed here with the same properties,
            // including the new pswdHandle.
            super.processIDataXML(f, jdbcAliasProperties);
        }
    }

    /**
     * Get a collection of all existing JDBC pool properties from the JDBC pool directory. Used for properties scaffolding.
     */
    public Properties getTemplateProperties() {
        Properties templateProperties = new Properties();
        
        try {
            // listFiles returns null when the directory is missing, and the null check below
            // treats that case as no files.
            File[] configFiles = Server.getResources().getJdbcPoolDir().listFiles((dir, name) -> name.endsWith(".xml"));

            // Go through each file and extract JDBC information.
            if (configFiles != null && configFiles.length != 0) {
                for (File poolFile : configFiles) {
                    IDataXMLCoder fileCoder = new IDataXMLCoder();
                    IData poolData = fileCoder.readFromFile(poolFile);
                    String alias = getAlias(poolData);

                    // The embedded pool is left out; a file with no alias key gets the alias "",
                    // which produces keys such as "jdbc..url".
                    if (!"Embedded Database Pool".equals(alias)) {
                        templateProperties.putAll(convertIDataToProperties(alias, poolData));
                    }
                }
            }
        } catch (Exception e) {
            // The catch sits outside the loop, so one unreadable file stops the scan, and the
            // properties collected up to that point are still returned.
            JournalLogger.logError(9999, 178, new Object[]{String.format("Error generating JDBC Pool properties for scaffolding: %s.", e.getMessage())});
        }
        
        return templateProperties;
    }

    /**
     * The "password" suffix that convertIDataToProperties writes corresponds to the pswdHandle key
     * in the pool XML.
     */
    protected Properties getPasswordFields() {
        Properties passwordProps = new Properties();
        passwordProps.put("password", PWD_HANDLE_KEY);
        return passwordProps;
    }

    /**
     * Returns "" when the pool data has no alias entry.
     */
    private String getAlias(IData poolData) {
        String result = "";
        IDataCursor dc = poolData.getCursor();
        if (dc.first(ALIAS_KEY)) {
            result = (String) dc.getValue();
        } 
        dc.destroy();
        return result;
    }

    private Properties convertIDataToProperties(String alias, IData poolData) throws Exception {
        Properties result = new Properties();
        IDataCursor cursor = poolData.getCursor();
        while (cursor.next()) {
            String key = cursor.getKey();
            if (ALIAS_KEY.equals(key)) {
                continue;
            } else if (PWD_HANDLE_KEY.equals(key)) {
                // The handle is resolved to the plaintext, which is encrypted into
                // "jdbc.<alias>.password", and then erase clears the secure string.
                String handle = (String) cursor.getValue();
                WmSecureString password = OutboundPasswordManager.getPasswordManager().retrievePassword(handle);
                result.put(getType() + "." + alias + ".password", DynamicVariablesEncryptor.instance().encryptData(password.toString()));
                password.erase();
            } else {
                Object attr = cursor.getValue();
                // Null values are dropped, and every other value is stored through its toString
                // form.
                if (attr != null) {
                    result.put(getType() + "." + alias + "." + key, attr.toString());
                }
            }
        }
        cursor.destroy();
        return result;
    }
}
