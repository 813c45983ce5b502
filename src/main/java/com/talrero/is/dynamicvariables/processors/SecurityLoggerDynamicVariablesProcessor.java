/*
 * Persists security audit logging settings to secAudit.cnf in the server config directory, and
 * supplies their current values as template properties. process copies only the categories, result
 * and audit-on-startup keys from its input, so other entries never reach the file.
 * appendTemplateProperties reads the live SecurityEventConf and adds the same three fields, each
 * under the Security Logger property prefix.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesUtils;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.util.security.SecurityEventConf;

import java.io.File;
import java.util.Properties;

public class SecurityLoggerDynamicVariablesProcessor extends PropertiesDynamicVariablesProcessor{
	
	private static final String FIELD_CATEGORIES = "CATEGORIES";
    private static final String FIELD_RESULT = "RESULT";
    private static final String FIELD_AUDIT_STARTUP = "AUDIT_STARTUP";
    private static final String SECURITY_LOGGER_FILE = "secAudit.cnf";

	@Override
	public String getType() {
		return null;
	}

	@Override
	public void process(Properties p) throws DynamicVariablesException {
        // Only keys present in the input are copied; a missing key is left out entirely rather
        // than added with an empty value.
        Properties additionalSecurityProps = new Properties();
        if (p.get(FIELD_CATEGORIES) != null) {
            additionalSecurityProps.put(FIELD_CATEGORIES, p.get(FIELD_CATEGORIES));
        }
        if (p.get(FIELD_RESULT) != null) {
            additionalSecurityProps.put(FIELD_RESULT, p.get(FIELD_RESULT));
        }
        if (p.get(FIELD_AUDIT_STARTUP) != null) {
            additionalSecurityProps.put(FIELD_AUDIT_STARTUP, p.get(FIELD_AUDIT_STARTUP));
        }

		// The file is recreated before the filtered properties are written into it.
		File f = Server.getResources().getConfigDir();
		File serverCnfFile = new File(f, SECURITY_LOGGER_FILE);
		checkAndRecreateFile(serverCnfFile);
		
		super.processProperties(serverCnfFile, additionalSecurityProps);
	}

	@Override
	public Properties appendTemplateProperties (Properties templateProperties) {
        SecurityEventConf securityEventConfInstance = SecurityEventConf.getInstance();
        String categories[] = securityEventConfInstance.getEventCategories();
        // Categories are joined with commas, e.g. {"A","B"} becomes "A,B"; a null or empty array
        // adds no categories entry.
        if (categories != null && categories.length > 0) {
            String eventCategories = String.join(",", categories);
            DynamicVariablesUtils.putIfNotNull(templateProperties,
                    LoggerBaseProcessor.getPropertyPrefix("Security Logger") + FIELD_CATEGORIES, eventCategories);
        }
        // Each template key is the Security Logger prefix followed by the bare field name, and
        // null values are not added.
        DynamicVariablesUtils.putIfNotNull(templateProperties,
                LoggerBaseProcessor.getPropertyPrefix("Security Logger") + FIELD_RESULT,
                securityEventConfInstance.getEventResult());
        DynamicVariablesUtils.putIfNotNull(templateProperties,
                LoggerBaseProcessor.getPropertyPrefix("Security Logger") + FIELD_AUDIT_STARTUP,
                securityEventConfInstance.getAuditOnStartup());
        return templateProperties;
    }
}
