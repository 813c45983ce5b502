/*
 * Writes grouped "jdbcfunc" properties into JDBC function XML files under conf/jdbc/function
 * through the inherited processIDataXML, but only into files that already exist. An alias with no
 * file is logged as error 42 and skipped, because no template is used here to create one.
 * getTemplateProperties reads every function XML from the server's function directory and emits
 * connPoolAlias and failFastMode for each function that is bound to a non-embedded pool. This
 * asset type declares no password fields.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.talrero.is.dynamicvariables.DynamicVariablesLogger;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Server;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * JDBC Function Dynamic Variables Processor.
 */
public class JDBCFunctionDynamicVariablesProcessor extends IDataXMLCoderDynamicVariablesProcessor {

    /**
     * Prefix for the scaffolded keys, for example "jdbcfunc.MyFunc.connPoolAlias".
     */
    private static final String ASSET_TYPE = "jdbcfunc";

    private static final String JDBC_FUNCTION_CONFIG_DIRECTORY = "function";
    private static final String JDBC_CONFIG_DIRECTORY = "jdbc";
    private static final String LOCAL_HANDLE_INFIX = ".jdbcfunc.";

    public String getType() {
        return ASSET_TYPE;
    }

    protected String getPasswordHandleInfix() {
        return LOCAL_HANDLE_INFIX;
    }

    /**
     * Processes JDBC Function asset properties.
     * Updates existing JDBC Function configurations.
     * 
     * @param properties The properties containing JDBC Function asset information to be used for processing.
     * @throws DynamicVariablesException If one or more directories containing the JDBC Functions cannot be found or created.
     */
    public void process(Properties properties) throws DynamicVariablesException {
        Map<String, Properties> jdbcProperties = DynamicVariablesHelper.groupProperties(properties);
        Set<String> jdbcAliases =  jdbcProperties.keySet();
        
        // The folders are ensured even though this processor never creates files inside them.
        checkAndCreateFolder(Server.getConfDir(), JDBC_CONFIG_DIRECTORY);
        File jdbcFolder = new File(Server.getConfDir(), JDBC_CONFIG_DIRECTORY);
        checkAndCreateFolder(jdbcFolder, JDBC_FUNCTION_CONFIG_DIRECTORY);

        File functionFolder = new File(jdbcFolder, JDBC_FUNCTION_CONFIG_DIRECTORY);

        for (String alias : jdbcAliases) {
            File f = new File(functionFolder, alias + ".xml");
            Properties jdbcAliasProperties = jdbcProperties.get(alias);
            // A missing file only logs an error, so the loop goes on with the other aliases
            // instead of creating the file or failing.
            if (!f.exists()) {
                DynamicVariablesLogger.logError(42, alias);
                continue;
            }
            super.processIDataXML(f, jdbcAliasProperties);
        }
    }

    /**
     * Get a collection of all existing JDBC function properties from the JDBC function directory. Used for properties scaffolding.
     */
    public Properties getTemplateProperties() {
        Properties templateProperties = new Properties();

        try {
            // Yields null when the directory is absent, and the check below handles that case.
            File[] configFiles = Server.getResources().getJdbcFunctionDir().listFiles((dir, name) -> name.endsWith(".xml"));

            if (configFiles != null && configFiles.length != 0) {
                for (File functionFile : configFiles) {
                    IDataXMLCoder fileCoder = new IDataXMLCoder();
                    IDataMap functionData = new IDataMap(fileCoder.readFromFile(functionFile));
                    String poolAlias = functionData.getAsString("connPoolAlias");
                    // A function whose pool alias is missing, empty or the embedded pool
                    // contributes no properties.
                    if (poolAlias != null && !poolAlias.isEmpty() && !"Embedded Database Pool".equals(poolAlias)) {
                        String alias = functionData.getAsString("alias");
                        templateProperties.put(getType() + "." + alias + ".connPoolAlias", poolAlias);
                        // put, not setProperty, stores whatever getAsBoolean returns as the value,
                        // so the value is not converted to a String here.
                        templateProperties.put(getType() + "." + alias + ".failFastMode", functionData.getAsBoolean("failFastMode"));
                    }
                }
            }
        } catch (IOException e) {
            // Only an IOException is caught, and the entries gathered before the failure are still
            // returned.
            JournalLogger.logError(9999, 178, new Object[]{String.format("Error generating JDBC Function properties for scaffolding: %s.", e.getMessage())});
        }
        return templateProperties;
    }

    /**
     * An empty set means no property of this type is treated as a password.
     */
    protected Properties getPasswordFields() {
        return new Properties();
    }
}
