/*
 * Writes proxy server aliases into proxy.cnf. Each property group becomes one record keyed by
 * proxyAlias and is rendered from ProxyServerAlias_Template.xml by the inherited processIDataXML.
 * The "password" property is routed to the template's "handle" entry. setPasswordHandle builds
 * that handle from the alias key and the password-manager suffix for the alias's protocol.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesConfig;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.talrero.is.dynamicvariables.DynamicVariablesRecord;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ProxyServerDynamicVariablesProcessor extends XMLCoderDynamicVariablesProcessor {

	private static final String PROTOCOL_KEY = "protocol";
	private static final String PSW_HANDLE_KEY = "handle";
	private static final String RECORD_KEY = "proxyAlias";
	private static final String LOCAL_HANDLE_INFIX = ".proxy.";
	/**
	 * Lookups are exact and case-sensitive, so a protocol of "https" finds no suffix and is
	 * rejected, while "HTTPS" maps to "secureHttp".
	 */
	private static final Map<String, String> PROTOCOL_NAMES = new HashMap<String, String>();
	
	static {
		PROTOCOL_NAMES.put("HTTP", "http");
		PROTOCOL_NAMES.put("HTTPS", "secureHttp");
		PROTOCOL_NAMES.put("FTP", "ftp");
		PROTOCOL_NAMES.put("SOCKS", "socks");
	}
	
	@Override
	public String getType() {
		return "proxyserver";
	}
	
	@Override
	public String getPasswordHandleInfix() {
		return LOCAL_HANDLE_INFIX;
	}

	@Override
	public void process(Properties p) throws DynamicVariablesException {
		File configFile = Server.getResources().getConfigFile("proxy.cnf");
		// The config file is checked or recreated before the record configuration is built on it.
		checkAndRecreateFile(configFile);
		DynamicVariablesConfig config = new DynamicVariablesConfig(configFile);
		config.setTemplateFileName("ProxyServerAlias_Template.xml");
		config.setPasswordHandleKey(PSW_HANDLE_KEY);
		config.setRecordKey(RECORD_KEY);
		// Each group name is taken as a proxy alias.
		Map<String,Properties> groupProperties = DynamicVariablesHelper.groupProperties(p);
		Set<String> aliases = groupProperties.keySet();
		for(String alias : aliases){
			DynamicVariablesRecord record = new DynamicVariablesRecord(alias, groupProperties.get(alias));
			config.addDynamicVariablesRecord(record);
		}
		processIDataXML(config);
	}

	@Override
	protected Properties getPasswordFields() {
		Properties passwordProps = new Properties();
		// Maps the incoming "password" property to the template's "handle" key.
		passwordProps.put("password",PSW_HANDLE_KEY);
		return passwordProps;
	}
	
	@Override
	protected void setPasswordHandle(IData templateData, String key, String passwordHandleKey, Properties properties) throws DynamicVariablesException {
		IDataCursor templateCursor = templateData.getCursor();
		
		// Determine which protocol user is intending to use
		String protocolValue = DynamicVariablesHelper.replaceDynamicVariable(properties.getProperty(PROTOCOL_KEY));
		// A missing protocol defaults to HTTP, giving the suffix "http".
		String protocol = protocolValue == null ? "HTTP" : protocolValue;
		String protocolSuffix = PROTOCOL_NAMES.get(protocol);
				
		if(protocolSuffix == null) { 
			// If user enters protocol that's not one of HTTP, HTTPS, FTP, or SOCKS throw exception
			throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(34, protocol));
		} else {
			// Valid protocol so add to local handle infix
			if(templateCursor.first(passwordHandleKey)) {
				// The template value is replaced only when the template has the handle key. The
				// new handle is built from the protocol suffix and the key.
				templateCursor.setValue(getNewPasswordHandle(new String[] {protocolSuffix, key}));
			}
		}
		
		// The cursor is destroyed only on the normal path. After the exception above it is left
		// open.
		templateCursor.destroy();
	}

}
