/*
 * Translates a named messaging log level into its numeric code, stores it as LEVEL in
 * messagingAudit.cnf, and reports the current level back as a named property. process accepts
 * Info, Debug or Trace in any letter case and maps them to 0, 1 and 2. Any other value, or no
 * LEVEL at all, leaves the file untouched. appendTemplateProperties maps the live log level back
 * to its name.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesUtils;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.wmmessaging.MessagingEventConf;

import java.io.File;
import java.util.Properties;

/**
 * The {@link MessagingLoggerDynamicVariablesProcessor} class is Dynamic Variables Processor for Messaging logger entries present in
 * messagingAudit.cnf
 *
 */
public class MessagingLoggerDynamicVariablesProcessor extends PropertiesDynamicVariablesProcessor {

    private static final String FIELD_LEVEL = "LEVEL";

    private static final String MESSAGING_LOGGER_FILE = "messagingAudit.cnf";

    /**
     * Method called to get the type.
     *
     * @return String
     */
    public String getType() {

        return null;
    }

    public void process(Properties p) throws DynamicVariablesException {

        Properties additionalSecurityProps = new Properties();
        if (p.get(FIELD_LEVEL) != null) {
            String value = p.get(FIELD_LEVEL).toString();
            String level = null;
            if ("Info".equalsIgnoreCase(value)) {
                level = "0";
            } else if ("Debug".equalsIgnoreCase(value)) {
                level = "1";
            } else if ("Trace".equalsIgnoreCase(value)) {
                level = "2";
            }

            // Only a recognised level leads to the file being checked and updated; "debug" writes
            // LEVEL=1, while "Warn" writes nothing.
            if (level != null) {
                additionalSecurityProps.put(FIELD_LEVEL, level);
                File f = Server.getResources().getConfigDir();
                File serverCnfFile = new File(f, MESSAGING_LOGGER_FILE);
                checkAndRecreateFile(serverCnfFile);
                super.processProperties(serverCnfFile, additionalSecurityProps);
            }
        }
    }

    public Properties appendTemplateProperties(Properties templateProperties) {
        // The key is the Messaging Logger property prefix followed by LEVEL.
        String key = LoggerBaseProcessor.getPropertyPrefix("Messaging Logger") + FIELD_LEVEL;

        String value = null;
        int logLevel = MessagingEventConf.getInstance().getLogLevel();
        // A log level outside 0 to 2 leaves value null.
        if (logLevel == 0) {
            value = "Info";
        } else if (logLevel == 1) {
            value = "Debug";
        } else if (logLevel == 2) {
            value = "Trace";

        }
        DynamicVariablesUtils.putIfNotNull(templateProperties, key, value);

        return templateProperties;
    }
    
}
