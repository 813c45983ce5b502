/*
 * Collects audit logger settings keyed by logger display name, and builds template properties from
 * the server's current logger configuration. process turns each property-group key into a display
 * name and passes Security and Messaging groups to their own processors. It strips fields that
 * those processors handle, or that the Document Logger doesn't use, and stores the rest in
 * auditLoggersDynamicVarsMap. Service Logger settings are also stored under the ServiceAssoc and
 * Service Custom Field logger names. appendTemplateProperties goes the other way, writing each
 * logger's current settings as prefixed properties. instance() creates one shared object, and its
 * map keeps entries from every process call.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesLogger;
import com.talrero.is.dynamicvariables.DynamicVariablesUtils;
import com.wm.app.audit.config.IAuditLoggerConfig;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.audit.config.AuditConfigurator;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class AuditLoggersDynamicVariablesProcessor {

    /**
     * Maps logger display name to its properties. For Service Logger, one Properties object is
     * stored under three names, so a change made through any one of them is seen through all
     * three.
     */
    private Map<String, Properties> auditLoggersDynamicVarsMap = new HashMap<String, Properties>();

    public Map<String, Properties> getAuditLoggersDynamicVarsMap() {
      return auditLoggersDynamicVarsMap;
    }
    
    private SecurityLoggerDynamicVariablesProcessor securityLoggerDynamicVarsProcessor = new SecurityLoggerDynamicVariablesProcessor();
    private MessagingLoggerDynamicVariablesProcessor messagingLoggerDynamicVarsProcessor = new MessagingLoggerDynamicVariablesProcessor();
    
    /**
     * Created on the first instance() call and returned on every later one; the constructor is
     * private, so instance() is the only way to get an object.
     */
    private static AuditLoggersDynamicVariablesProcessor auditLoggersDynamicVariablesProcessor = null;
    
    private AuditLoggersDynamicVariablesProcessor () {}
    public static AuditLoggersDynamicVariablesProcessor instance() {
     if ( auditLoggersDynamicVariablesProcessor == null) {
      auditLoggersDynamicVariablesProcessor = new AuditLoggersDynamicVariablesProcessor();
     }
     return auditLoggersDynamicVariablesProcessor;
   }  
    
    public void process(final Map<String, Properties> p) throws DynamicVariablesException {
        for (String loggerKey : p.keySet()) {
            Properties auditLoggerProps = p.get(loggerKey);
            // For example, key "Service" becomes "Service Logger" and key
            // "GuaranteedDeliveryInbound" becomes "Guaranteed Delivery Inbound Logger", which are
            // the names compared below.
            String loggerName = generateLoggerNameFromLoggerKey(loggerKey);
            if ("Service Logger".equals(loggerName)) {
            	// ServiceAssoc and Service Custom Field loggers are coupled with Service Logger
            	auditLoggersDynamicVarsMap.put("ServiceAssoc Logger", auditLoggerProps);
            	auditLoggersDynamicVarsMap.put("Service Custom Field Logger", auditLoggerProps);
            } else if ("Security Logger".equals(loggerName)) {
            	securityLoggerDynamicVarsProcessor.process(auditLoggerProps);
            } else if ("Messaging Logger".equals(loggerName)) {
            	// The messaging processor sees the full properties first. The fields it handles
            	// are then removed from that same object, which also changes the caller's
            	// Properties, so they do not reach the generic map entry.
            	messagingLoggerDynamicVarsProcessor.process(auditLoggerProps);
            	// Below properties, which are part of Messaging basic loggerconfiguration, 
            	// are already processed separately and thus need to be ignored here:
            	auditLoggerProps.remove("destination");
            	auditLoggerProps.remove("connectionAlias");
            	auditLoggerProps.remove("maxRetries");
            	auditLoggerProps.remove("retryWait");
            	auditLoggerProps.remove("readerThreads");
            	
            } else if ("Document Logger".equals(loggerName)) {
                // We don't need destination for Document Logger
                auditLoggerProps.remove("destination");
            }
            
            // Every group is stored under its generated name, including Security and Messaging
            // groups after their own processors have run.
            auditLoggersDynamicVarsMap.put(loggerName, auditLoggerProps);
        }
    }
    
    /*
     * Builds the logger name from its key: a space is inserted before each upper-case
     * letter that starts a new word, and " Logger" is appended.
     */
    private static String generateLoggerNameFromLoggerKey(String loggerKey) {
        StringBuilder loggerName = new StringBuilder();
        for (int i = 0; i < loggerKey.length(); i++) {
            char currentChar = loggerKey.charAt(i);
            // A space goes before an upper-case letter only when it is not first and the next
            // character exists and is lower case. For example, "XMLParser" becomes "XML Parser"
            // and "DocumentA" gets no space. An empty key yields " Logger".
            if (i > 0 && Character.isUpperCase(currentChar) && (i + 1 < loggerKey.length()) && !Character.isUpperCase(loggerKey.charAt(i + 1))) {
                loggerName.append(" ");
            }
            loggerName.append(currentChar);
        }
        
        loggerName.append(" ").append("Logger");
        return loggerName.toString();
    }
    
    /**
     * Appends the audit loggers property to the properties file.
     *
     * @param templateProperties the template properties
     */
    public void appendTemplateProperties(Properties templateProperties) {
        try {
            Map<String, IAuditLoggerConfig> auditLoggers = AuditConfigurator.instance().getAuditLoggers();
            for (String loggerName : auditLoggers.keySet()) {
                IAuditLoggerConfig auditLoggerConfig = auditLoggers.get(loggerName);
                // ServiceAssoc and Service Custom Field are left out because process fills them
                // from the Service Logger entry. Security and both Guaranteed Delivery loggers are
                // left out when their log feature is not licensed.
                if ("ServiceAssoc Logger".equals(loggerName) || "Service Custom Field Logger".equals(loggerName)
                        || ("Security Logger".equals(loggerName) && !AuditLogManager.isSecurityLogLicensed())
                        || ("Guaranteed Delivery Inbound Logger".equals(loggerName) && !AuditLogManager.isGDLogLicensed())
                        || ("Guaranteed Delivery Outbound Logger".equals(loggerName) && !AuditLogManager.isGDLogLicensed())) {
                        continue;
                    }
                String prefix = LoggerBaseProcessor.getPropertyPrefix(loggerName);
                // The flags are stored as Boolean values, not strings, alongside the other
                // prefixed settings.
                templateProperties.put(prefix + "isEnabled", auditLoggerConfig.isEnabled());
                DynamicVariablesUtils.putIfNotNull(templateProperties, prefix + "level", auditLoggerConfig.getLevel());
                templateProperties.put(prefix + "isAsynchronous", auditLoggerConfig.isAsynchronous());
                templateProperties.put(prefix + "isGuaranteed", auditLoggerConfig.isGuaranteed());
                // Destination is written as "database" or "file". The Messaging and Document
                // branches below remove it again, matching what process strips.
                if (auditLoggerConfig.isDestinationDatabase()) {
                    templateProperties.put(prefix + "destination", "database");
                } else {
                    templateProperties.put(prefix + "destination", "file");
                }

                DynamicVariablesUtils.putIfNotNull(templateProperties, prefix + "maxQueueSize", auditLoggerConfig.getQueueSize());
                DynamicVariablesUtils.putIfNotNull(templateProperties, prefix + "queueType", auditLoggerConfig.getQueueProviderType());
                DynamicVariablesUtils.putIfNotNull(templateProperties, prefix + "connectionAlias", auditLoggerConfig.getConnectionAlias());
                DynamicVariablesUtils.putIfNotNull(templateProperties, prefix + "maxRetries", auditLoggerConfig.getRetries());
                DynamicVariablesUtils.putIfNotNull(templateProperties, prefix + "retryWait", auditLoggerConfig.getBackoff());
                DynamicVariablesUtils.putIfNotNull(templateProperties, prefix + "readerThreads",
                        auditLoggerConfig.getNumberOfReadersForQueue());
                if ("Security Logger".equals(loggerName)) {
                    securityLoggerDynamicVarsProcessor.appendTemplateProperties(templateProperties);
                }

                // The generic queue and connection fields are removed before the messaging
                // processor adds its own properties, mirroring the removals in process.
                if ("Messaging Logger".equals(loggerName)) {

                    // Remove unnecessary properties for Messaging Logger
                    templateProperties.remove(prefix + "destination");
                    templateProperties.remove(prefix + "connectionAlias");
                    templateProperties.remove(prefix + "maxRetries");
                    templateProperties.remove(prefix + "retryWait");
                    templateProperties.remove(prefix + "readerThreads");

                    messagingLoggerDynamicVarsProcessor.appendTemplateProperties(templateProperties);
                } else if ("Document Logger".equals(loggerName)) {
                    // Destination property is not necessary for Document Logger
                    templateProperties.remove(prefix + "destination");
                }
            }
        } catch (Exception e) {
            // Any exception is logged with code 9999 and swallowed, so properties written before
            // the failure stay in templateProperties and the template is left partly filled.
            DynamicVariablesLogger.logError(9999, e);
        }
    }
}
