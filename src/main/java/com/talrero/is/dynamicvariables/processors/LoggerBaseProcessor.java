package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;

import java.util.Map;
import java.util.Properties;

/**
 * LoggerBaseProcessor processes Server, Audit, and other loggers
 */
public class LoggerBaseProcessor extends AbstractDynamicVariablesProcessor {

	public static final String CONST_LOGGER = "Logger";
	public static final String CONST_TYPE = "logger";

	private ServerLoggerDynamicVariablesProcessor serverLoggerDynamicVarsProcessor; 
	private AuditLoggersDynamicVariablesProcessor  auditLoggersDynamicVarsProcessor;
	private SecurityLoggerDynamicVariablesProcessor securityLoggerDynamicVarsProcessor;
	private MessagingLoggerDynamicVariablesProcessor messagingLoggerDynamicVarsProcessor;
	
	public LoggerBaseProcessor(){
		 serverLoggerDynamicVarsProcessor = new ServerLoggerDynamicVariablesProcessor();
	     auditLoggersDynamicVarsProcessor = AuditLoggersDynamicVariablesProcessor.instance();
	     securityLoggerDynamicVarsProcessor = new SecurityLoggerDynamicVariablesProcessor();
	     messagingLoggerDynamicVarsProcessor = new MessagingLoggerDynamicVariablesProcessor();
	}
	
	public String getType() {
		return CONST_TYPE;
	}

	@Override
	//keys contains things like: logger.javaServices.appenderService.type=asynchAppender    
	//                           logger.javaMethods.asynchParms.useCodeLocation=N           
	public void process(Properties props) throws DynamicVariablesException {     
		// Groups on the second dotted segment, so "logger.Server.x=1" lands under key "Server"
		// with the remainder as its properties.
		Map<String, Properties> loggerToPropertiesMap = DynamicVariablesHelper.groupProperties(props); //map of 2nd part of logger.name[something].more.stuff=value
		//ie. groups server properties, audit properties, as well as special loggers
		String serverLoggerKey =  getLoggerKeyFromLoggerName("Server Logger"); //"Server Logger" to "Server"
		Properties serverLoggerProperties = (Properties) loggerToPropertiesMap.get(serverLoggerKey);
		if (null != serverLoggerProperties){
		    serverLoggerDynamicVarsProcessor.process(serverLoggerProperties);
		    // Only the server group is removed; security and messaging groups stay in the map and
		    // are also passed to the audit processor below.
		    loggerToPropertiesMap.remove(serverLoggerKey); //don't treat as custom logger
		}
		//security logger settings
		Properties securityLoggerProperties = (Properties) loggerToPropertiesMap.get(getLoggerKeyFromLoggerName("Security Logger"));
		if (null != securityLoggerProperties)
			securityLoggerDynamicVarsProcessor.process(securityLoggerProperties);
		//messaging logger settings
		Properties messagingLoggerProperties = (Properties) loggerToPropertiesMap.get(getLoggerKeyFromLoggerName("Messaging Logger"));
		if (null != messagingLoggerProperties) 			
			messagingLoggerDynamicVarsProcessor.process(messagingLoggerProperties);
		//Audit loggers							
		auditLoggersDynamicVarsProcessor.process(loggerToPropertiesMap);
	}

	@Override
	public Properties getTemplateProperties() {
		Properties templateProperties = new Properties();
		// Templates come only from the server and audit processors; security and messaging add
		// none.
		serverLoggerDynamicVarsProcessor.appendTemplateProperties(templateProperties);
		auditLoggersDynamicVarsProcessor.appendTemplateProperties(templateProperties);
		return templateProperties;
	}
	
	/**
	 * "Audit Logger" gives "logger.Audit.", the prefix matching the grouping key used in process.
	 */
	public static String getPropertyPrefix(String loggerName){
		StringBuilder prefix = new StringBuilder(CONST_TYPE);
		prefix.append(".");
		prefix.append(getLoggerKeyFromLoggerName(loggerName));
		prefix.append(".");
		return prefix.toString();
	}

	/**
	 * Returns the contracted version of the logger name: "Logger" and all spaces removed.
	 * 
	 * @param loggerName The name used for the logger.
	 * @return The contracted version(key) of the loggerName. ie. Server Logger -> Server; Audit Logger -> Audit
	 */
	public static String getLoggerKeyFromLoggerName(String loggerName){
		// Removes every occurrence of "Logger" and every space, so "Server Logger" becomes
		// "Server"; a null name throws NullPointerException.
		String loggerKey = loggerName.replace(CONST_LOGGER, "").replaceAll(" ", "");
		return loggerKey;
	}

}
