/*
 * Applies grouped dynamic-variable properties to web service endpoint alias configuration files in
 * the server's config "endpoints" directory. It also exposes the live endpoints as assets that can
 * be listed, described and updated. During process, properties are split by endpoint type, then
 * protocol, then alias, and each alias becomes one IData config written through the inherited XML
 * processor. Any field whose name contains "password" is kept out of the file and stored
 * afterwards in the password manager, under a handle built from type, protocol and alias. The
 * asset methods read endpoints from WSEndpointManager, parse IDs and build or rebuild endpoint
 * parts through WSEndpointsProcessingHelper, and save through WSEndpointManagerFacade, with
 * WSKeyStore supplying the shared keys, labels and required flags.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesConfig;
import com.talrero.is.dynamicvariables.DynamicVariablesConfigException;
import com.talrero.is.dynamicvariables.DynamicVariablesEncryptionException;
import com.talrero.is.dynamicvariables.DynamicVariablesEncryptor;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.talrero.is.dynamicvariables.DynamicVariablesLogger;
import com.talrero.is.dynamicvariables.DynamicVariablesRecord;
import com.talrero.is.dynamicvariables.assets.IAsset;
import com.talrero.is.dynamicvariables.assets.impl.SimpleAsset;
import com.talrero.is.dynamicvariables.assets.impl.SimpleAssetPropertyGroup;
import com.talrero.is.dynamicvariables.assets.impl.StringProperty;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.ws.util.WSEndpointManagerFacade;
import com.wm.lang.websvc.ReliableMessagingConfiguration;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.lang.websvc.WSEndpointManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

public class WSEndpointsDynamicVariablesProcessor extends XMLCoderDynamicVariablesProcessor {

	/**
	 * Subdirectory of the server config directory that holds the per-type, per-protocol endpoint
	 * .cnf files; process creates it when absent before any file under it is resolved.
	 */
	private static final String WSENDPOINTS_CONFIG_DIRECTORY = "endpoints";
	/**
	 * Built with this processor so the helper can call back into it; it handles asset ID
	 * formatting and parsing, endpoint lookup, endpoint creation and the transport, message,
	 * addressing and reliable-messaging parts.
	 */
	private final WSEndpointsProcessingHelper wsHelper;
	
	public WSEndpointsDynamicVariablesProcessor() {
		this.wsHelper = new WSEndpointsProcessingHelper(this);
	}
	
	@Override
	public String getType() {
		return "webserviceendpoint";
	}

	
	@Override
	public void process(Properties properties) throws DynamicVariablesException {
		// The first grouping gives one entry per endpoint type; each is grouped again by protocol
		// here, then by alias and attribute in processEndpointProtocol.
		Map<String, Properties> endpointsProperties = DynamicVariablesHelper.groupProperties(properties);
		Set<String> endpointTypes = endpointsProperties.keySet();
		// The folder must exist before the per-protocol File objects below are resolved against
		// it.
		checkAndCreateFolder(Server.getConfDir(),  WSENDPOINTS_CONFIG_DIRECTORY);
		File root = new File(Server.getConfDir(), WSENDPOINTS_CONFIG_DIRECTORY);
		// Each type and protocol pair maps to its own .cnf file and is processed independently of
		// the others.
		for(String type : endpointTypes) {
			Properties endpointProp = endpointsProperties.get(type);
			Map<String, Properties> endpointProtocol = DynamicVariablesHelper.groupProperties(endpointProp);
			Set<String> endpointProtocols = endpointProtocol.keySet();
			for(String protocol : endpointProtocols) {
				processEndpointProtocol(root,type, protocol, endpointProtocol);
			}
		}
	}
	
	/**
	 * Returns a new empty set on each call; password fields for this processor are not declared
	 * here but detected by name in processEndpointKey.
	 */
	protected Properties getPasswordFields() {
		return new Properties();
	}
	
	/**
	 * Applies the withheld passwords: each key is split at its last dot into an alias handle and a
	 * field name, the handle is normalised by convertKey, the value is decrypted if the encryptor
	 * reports it as encrypted, and processPasswordKey stores it. Null or empty values are logged
	 * as error 11 and skipped.
	 */
	private void processWSEndpointsPasswords(Properties properties) throws DynamicVariablesException {
		Set<Object> keys = properties.keySet();
		for(Object key : keys) {
			String value= properties.getProperty((String)key);
			if(value==null || value.isEmpty()) {
				DynamicVariablesLogger.logError(11, key);
				continue;
			}
			String handle = (String) key;
			String pswdKey  = null;
			// Example: abc.HTTP.a1.transportPassword gives pswdKey transportPassword and handle
			// abc.HTTP.a1; a key with no dot leaves pswdKey null and is logged as error 13 further
			// down.
			int indx = handle.lastIndexOf('.');
			if(indx > -1) {
				pswdKey = handle.substring(indx+1);
				handle = handle.substring(0,indx);
			}
			
			// upper-case the first segment; message types become MESSAGE_ADDRESSING
			handle = convertKey(handle);
			// A decryption failure throws and ends the loop, so later password keys in the same
			// set are not applied; the message names the handle but not the value.
			try {
				if(DynamicVariablesEncryptor.instance().isEncrypted(value)) {
					value = DynamicVariablesEncryptor.instance().decryptData(value);
				}
			} catch (Exception e) {
				throw new DynamicVariablesException(new Exception("Error in processing password handle:" + handle, e));
			}
			if(pswdKey!=null) {
				processPasswordKey(pswdKey, handle, (String)key, value);
			} else {
				DynamicVariablesLogger.logError(13, key);
			}
			
		}
		
	}

	/**
	 * Maps each recognised field name to a password-manager handle prefix (message, transport, or
	 * message.krb for clientPassword) followed by the converted alias handle. A store failure is
	 * logged as error 12 and does not stop the other passwords, and an unrecognised name is logged
	 * as error 13.
	 */
	private void processPasswordKey(String pswdKey, String handle, String key, String value) {
		if(pswdKey.equals("messagePassword")) {
			try {
				// dynamicVariablesEncryptor is inherited from a superclass. Example handle:
				// wm.is.admin.WSEndpoint.message.ABC.HTTP.a1.
				dynamicVariablesEncryptor.updatePasswordInPassMan("wm.is.admin.WSEndpoint.message." + handle, value);
				logPasswordChange(key);
		    	
			} catch(Exception e) {
				DynamicVariablesLogger.logError(12, new Object[] {key, e});
			}
		} else if (pswdKey.equals("transportPassword")) {
			try {
				dynamicVariablesEncryptor.updatePasswordInPassMan("wm.is.admin.WSEndpoint.transport." + handle, value);
				logPasswordChange(key);
		    	
			} catch(Exception e) {
				DynamicVariablesLogger.logError(12, new Object[] {key, e});
			}
		} else if (pswdKey.equals("clientPassword")) {
			try {
				dynamicVariablesEncryptor.updatePasswordInPassMan("wm.is.admin.WSEndpoint.message.krb." + handle, value);
				logPasswordChange(key);
		    	
			} catch(Exception e) {
				DynamicVariablesLogger.logError(12, new Object[] {key, e});
			}
		} else {
			DynamicVariablesLogger.logError(13, key);
		}
		
	}
	
	
	/**
	 * Only the key is logged, with a masked value, so the password never reaches the debug log.
	 */
	private void logPasswordChange(String key) {
		DynamicVariablesLogger.logDebug(9999, "Key=" + key + ", value=******");
	}

	private void processEndpointProtocol(File root, String type, String protocol,
			Map<String, Properties> endpointProtocol) throws DynamicVariablesException {
		// Example: type messageaddressing with protocol http resolves to
		// messageAddressingHTTP.cnf; any other type keeps its spelling, so type abc with protocol
		// jms gives abcJMS.cnf. Upper-casing uses the default locale.
		File f = new File(root, ("messageaddressing".equals(type) ?"messageAddressing" :type) + protocol.toUpperCase(Locale.getDefault()) + ".cnf");
		checkIfFileExists(f);
		Map<String, Properties> aliasProp = DynamicVariablesHelper.groupProperties(endpointProtocol.get(protocol));
		Set<String> aliasKeys = aliasProp.keySet();
		for(String aliasKey : aliasKeys) {
				// A fresh config per alias keeps one alias's records and record key out of the
				// next, while all aliases of one protocol target the same file.
				DynamicVariablesConfig config = new DynamicVariablesConfig(f);
				config.setIData(true);
				config.setRecordKey(aliasKey);
			
				Map<String, Properties> aliasAttrProp = DynamicVariablesHelper.groupProperties(aliasProp.get(aliasKey));
				Set<String> attrKeys = aliasAttrProp.keySet();
				// Collects this alias's password fields; they are kept out of the IData records
				// and applied only after the XML step.
				Properties pswdProperties = new Properties();
				for(String key: attrKeys) {
					processEndpointKey(aliasAttrProp, key, type, protocol, aliasKey, pswdProperties, config);
					
					
				}
				// A failure for one alias is logged with its record key, handle key and template
				// name, and processing moves on to the next alias; that alias's passwords are
				// still applied below.
				try {
					super.processIDataXML(config);
				} catch(DynamicVariablesException e) {
					DynamicVariablesLogger.logError(177,
							new Object[] { config.getRecordKey(), config.getPasswordHandleKey(), config.getTemplateFileName(), e.getMessage() });
				}
				if(!pswdProperties.isEmpty()) {
					processWSEndpointsPasswords(pswdProperties);
				}
		}
			
	}

	private void processEndpointKey(Map<String, Properties> aliasAttrProp, String key, String type,
			String protocol, String aliasKey, Properties pswdProperties, DynamicVariablesConfig config) {
		// Each attribute group becomes one DynamicVariablesRecord named by key, holding only its
		// non-password fields.
		Properties prop = aliasAttrProp.get(key);
		Properties newProp = new Properties();
		Set<Object> propKeys = prop.keySet();
		for(Object pkey : propKeys) {
			String pk = (String) pkey;
			String value = prop.getProperty(pk);
			// The test is case-sensitive on two spellings: fields such as password or userPassword
			// are diverted, but PASSWORD is not and is written to the file as ordinary data.
			if(pk.contains("password") ||  pk.contains("Password")) {
				// Example: type abc, protocol http, alias a1 and field transportPassword give the
				// handle abc.HTTP.a1.transportPassword, which processWSEndpointsPasswords later
				// splits back into alias handle and field name.
				String pkeyHandle = type + "." + protocol.toUpperCase(Locale.getDefault()) + "." + aliasKey + "." + pk;
				if(!pswdProperties.contains(pkeyHandle)) {
					pswdProperties.setProperty(pkeyHandle, value);
				}
			} else {
				newProp.put(pk, value);
			}
		}
		DynamicVariablesRecord rec = new DynamicVariablesRecord(key, newProp);
		config.addDynamicVariablesRecord(rec);
		
	}

	/**
	 * Rebuilds the dotted key with its first segment upper-cased in the default locale, replacing
	 * any first segment containing MESSAGE with MESSAGE_ADDRESSING. Example:
	 * messageaddressing.HTTP.a1 becomes MESSAGE_ADDRESSING.HTTP.a1, and abc.HTTP.a1 becomes
	 * ABC.HTTP.a1. Because String.split drops trailing empty strings, a key ending in a dot loses
	 * that dot.
	 */
	private  String convertKey(String key) {
		String[] segments = key.split("\\.");
		segments[0] = segments[0].toUpperCase(Locale.getDefault());
		if(segments[0].contains("MESSAGE")) {
			segments[0] = "MESSAGE_ADDRESSING";
		}
		
		StringBuilder s = new StringBuilder();
		for(String e  : segments) {
			s.append(e).append(".");
		}
		String result = s.toString();
		// Removes the dot the loop appends after the last segment.
		result =result.substring(0, result.length()-1);
		return result;
	}
	
	
	@Override
	public List<? extends IAsset> listAssets() throws DynamicVariablesConfigException {
		List<IAsset> assets = new ArrayList<IAsset>();
		for (WSEndpoint.WSEndpointAliasType endpointAliasType : WSEndpoint.WSEndpointAliasType.values()) {
			for (WSEndpoint.TransportInfo.TransportType transportType : WSEndpoint.TransportInfo.TransportType.values()) {
				WSEndpoint[] wsEndpoints = WSEndpointManager.current().listEndpoints(endpointAliasType, transportType);
				for(WSEndpoint wsEndpoint: wsEndpoints) {
					String assetID = wsHelper.wsVariablesKeyFormat(wsEndpoint, null, null);
					SimpleAsset simpleAsset = getDisplayableWSEndpoint(wsEndpoint, assetID);
					assets.add(simpleAsset);
				}
			}
		}
		return assets;
	}
	
	/**
	 * Builds the summary entry for a listing; a null description becomes an empty string, while
	 * the execute ACL is passed on as returned.
	 */
	private SimpleAsset getDisplayableWSEndpoint(WSEndpoint wsEndpoint, String assetID) {
		SimpleAsset simpleAsset = new SimpleAsset(getProcessorInfo().getCategory(), getProcessorInfo().getName(), assetID, wsEndpoint.getAliasName());
		String description = wsEndpoint.getDescription();
		simpleAsset.addSourceMetadata(WSKeyStore.description.displayName, description!=null?description:"");
		simpleAsset.addSourceMetadata(WSKeyStore.aliasType.displayName, wsEndpoint.getAliasType().name());
		simpleAsset.addSourceMetadata(WSKeyStore.transportType.displayName, wsEndpoint.getTransportInfo().getTransportType().name());
		simpleAsset.addSourceMetadata(WSKeyStore.executeACL.displayName, wsEndpoint.getExecuteACL());
		return simpleAsset;
	}

	
	/**
	 * Asset IDs must parse into exactly four segments, from which callers read aliasType,
	 * transportInfo and alias; any other count throws the helper's invalid-data exception.
	 */
	private Map<String, String> assetIDSegments(String assetId) throws DynamicVariablesConfigException {
		assetIdRequired(assetId);
		DynamicVariablesConfigException configException = wsHelper.invalidDataError();
		Map<String, String> segments = wsHelper.parseInputKeySegments(assetId, configException);
		if(segments.size()!=4) {
			throw configException;
		}
		return segments;
	}
	
	

	@Override
	public IAsset describeAsset(String assetId) throws DynamicVariablesConfigException {
		try {
			return describeWebserviceEndpoint(assetId);
		} catch (Exception e) {
			throw new DynamicVariablesConfigException(e);
		}
	}
	

	
	private IAsset describeWebserviceEndpoint(String assetId) throws DynamicVariablesConfigException {
		DynamicVariablesConfigException configException = wsHelper.invalidDataError();
		Map<String, String> segments = assetIDSegments(assetId);
		// Segment values are upper-cased before the enum lookup, so the ID may carry the type
		// names in any case.
		WSEndpoint.WSEndpointAliasType aliasType = WSEndpoint.WSEndpointAliasType.valueOf(segments.get("aliasType").toUpperCase());
		WSEndpoint.TransportInfo.TransportType transportType = WSEndpoint.TransportInfo.TransportType.valueOf(segments.get("transportInfo").toUpperCase());
		String aliasName = segments.get("alias");
		SimpleAsset simpleAsset = new SimpleAsset(getProcessorInfo().getCategory(), getProcessorInfo().getName(), assetId, aliasName);
		List<WSEndpoint> wsEndpoints = wsHelper.findWsAssetByID( aliasName, aliasType, transportType );
		// Finding no endpoint or several for the same alias, type and transport is treated as
		// invalid data.
		if(wsEndpoints.size()!=1) {
			throw configException;
		}
		for(WSEndpoint endpoint : wsEndpoints) {
			describeWsEndpointVariables(simpleAsset, endpoint);
		}
		
		return simpleAsset;
	}
	
	/**
	 * Catalogue of endpoint fields: iDataKey is the key matched against input keys, displayName is
	 * the label, and required marks mandatory fields. Group constants use the two-argument
	 * constructor and get an empty iDataKey.
	 */
	enum WSKeyStore {
		UNDEFINED("undefined", "undefined", false),
		GRP_GENERAL("Web Service Endpoint Alias Properties", false),
		GRP_HTTPS_TRANSPORT("HTTPS Transport Properties (optional)", false),
		GRP_HTTP_TRANSPORT("HTTP Transport Properties (optional)", false),
		GRP_JMS_TRANSPORT("JMS Transport Properties (optional)", false),
		GRP_SECURITY("WS Security Properties (Optional)", false),
		GRP_KERBEROS("Kerberos Properties (Optional)", false),
		GRP_TRANS_KERBEROS("Kerberos Transport Properties (Optional)", false),
		GRP_MSG_ADDRESSING("Message Addressing Properties (Optional)", false),
		GRP_RELIABLE("Reliable Messaging Properties (Optional)", false),
		alias("alias", "Alias", true),
		description("description", "Description", false),
		aliasType("aliasType", "Type", true),
		transportType("transportType", "Transport Type", true),
		executeACL("executeACL", "Execute ACL", false),
		
		user("user", "User Name", true),
		password("password", "Password", true),
		host("host", "Host Name or IP Address", true),
		port("port", "Port Number", true),
		authType("authType", "Authentication Type", true),
		proxyAlias("proxyAlias", "Proxy Alias", false),
		keyStoreAlias("keyStoreAlias", "Keystore Alias", false),
		keyAlias("keyAlias", "Key Alias", false),
		trustStoreAlias("trustStoreAlias", "Truststore Alias", false),
		partnerPublicKeyFileName("partnerPublicKeyFileName", "Partner's Certificate", false),
		
		timestampPrecisionInMillis("timestampPrecisionInMillis", "Timestamp Precision", false),
		timestampTimeToLive("timestampTimeToLive", "Timestamp Time to Live (seconds)", false),
		timestampMaximumSkew("timestampMaximumSkew", "Timestamp Maximum Skew (seconds)", false),
		usernameTokenTTL("usernameTokenTTL", "Username Token TTL (seconds)", false),
		usernameTokenFutureTTL("usernameTokenFutureTTL", "Username Token Future TTL (seconds)", false),
		
		/**
		 * connectUsing's iDataKey contains a space, unlike the other field keys.
		 */
		connectUsing("Connect Using", "Connect Using", true),
		connFactoryName("connFactoryName", "Connection Factory Name", true),
		jndiProvAlias("jndiProvAlias", "JNDI Provider Alias", true),
		jmsConnAlias("jmsConnAlias", "JMS Connection Alias", true),
		jaasContext("jaasContext", "JAAS Context", false),
		clientPrincipal("clientPrincipal", "Principal", false),
		clientPassword("clientPassword", "Principal Password", false),
		servicePrincipalForm("servicePrincipalForm", "Service Principal Name Format", false),
		servicePrincipal("servicePrincipal", "Service Principal Name", false),
		
		mustUnderstand("mustUnderstand", "Must Understand", true),
		soapRole("soapRole", "Role", false),
		
		to("to", "To Address", false),
		from("from", "From Address", false),
		replyTo("replyTo", "ReplyTo Address", false),
		faultTo("faultTo", "FaultTo Address", false),
		responseToMap("responseToMap", "Response Map", false),
		/**
		 * responseToMap, responseToMapAddr and responseToMapAlias share the iDataKey
		 * responseToMap, so of resolves that key to responseToMap, the first one declared.
		 */
		responseToMapAddr("responseToMap", "Response Map Address", false),
		responseToMapAlias("responseToMap", "Response Map Message Addressing Alias", false),
		
		enable("enable", "Enable", true),
		retransmissionInterval("retransmissionInterval", "Retransmission Interval", true),
		acknowledgementInterval("acknowledgementInterval", "Acknowledgement Interval", true),
		exponentialBackoff("exponentialBackoff", "Exponential Backoff", true),
		maximumRetransmissionCount("maximumRetransmissionCount", "Maximum Retransmission Count", true),
		houseKeepingInterval("houseKeepingInterval", "Housekeeping Interval", false),
		inactivityTimeout("inactivityTimeout", "Inactivity Timeout Interval", false),
		inactivityTimeoutMeasure("inactivityTimeoutMeasure", "Inactivity Timeout Interval Measure", false),
		invokeInOrder("invokeInOrder", "In-Order Delivery Assurance", false),
		sequenceRemovalTimeout("sequenceRemovalTimeout", "Sequence Removal Timeout Interval", false),
		sequenceRemovalTimeoutMeasure("sequenceRemovalTimeoutMeasure", "Sequence Removal Timeout Interval Measure", false),
		storageType("storageType", "Storage Type", true),
		referenceParameters("referenceParameters", "Reference Parameters", false),
		metadata("metadata", "Metadata Elements", false),
		extensibleElements("extensibleElements", "Extensible Elements", false),
		;
		
		final String iDataKey;
		final String displayName;
		final boolean required;
		WSKeyStore(String iDataKey, String displayName, boolean required) {
			this.iDataKey = iDataKey;
			this.displayName = displayName;
			this.required=required;
		}
		WSKeyStore(String displayName, boolean required) {
			this.displayName = displayName;
			this.required=required;
			this.iDataKey="";
		}
		/**
		 * Case-insensitive lookup that returns the first constant in declaration order; an unknown
		 * key yields UNDEFINED, as does the key undefined itself.
		 */
		static WSKeyStore of(String iDataKey) {
			Optional<WSKeyStore> firstFind = Arrays.stream(values())
					.filter(e -> e.iDataKey.equalsIgnoreCase(iDataKey))
					.findFirst();
			return firstFind.isPresent()?firstFind.get():UNDEFINED;
		}
		/**
		 * Returns the label for a known key, otherwise the raw key unchanged, so unknown fields
		 * can still be shown.
		 */
		static String ofUndefinable(String iDataKey) {
			WSKeyStore ifAvailable = WSKeyStore.of(iDataKey);
			return (ifAvailable==UNDEFINED) ? iDataKey : ifAvailable.displayName;
		}
		/**
		 * JMS is tested first, then HTTP, then HTTPS; a transport matching none of them maps to
		 * UNDEFINED.
		 */
		static WSKeyStore transportGroup(WSEndpoint.TransportInfo transportInfo ) {
			if (transportInfo.isTransportTypeJMS()) 
				return GRP_JMS_TRANSPORT;
			else if (transportInfo.isTransportTypeHTTP()) 
				return GRP_HTTP_TRANSPORT;
			else if (transportInfo.isTransportTypeHTTPS()) 
				return GRP_HTTPS_TRANSPORT;
			
			return UNDEFINED;
		}
	}
	
	/**
	 * Fills the general group with alias, type, transport type, description and execute ACL, each
	 * defaulted from the live endpoint. The type and transport properties list every enum name as
	 * a choice and are handed to the helper calls that add the transport, message, message
	 * addressing and reliable messaging groups.
	 */
	private void describeWsEndpointVariables(SimpleAsset simpleAsset, WSEndpoint wsEndpoint) throws DynamicVariablesConfigException {
		
		SimpleAssetPropertyGroup genGroup = new SimpleAssetPropertyGroup(WSKeyStore.GRP_GENERAL.displayName, WSKeyStore.GRP_GENERAL.displayName);
		simpleAsset.addPropertyGroup(genGroup);

		StringProperty aliasProperty = wsHelper.createStringProperty(wsEndpoint, null, WSKeyStore.alias.iDataKey , WSKeyStore.alias.displayName, WSKeyStore.alias.required, false);
		aliasProperty.setDefaultValue(wsEndpoint.getAliasName());
		genGroup.addProperty(aliasProperty);

		// Uses the constant's name rather than its iDataKey; both read aliasType.
		StringProperty assetTypeProperty = wsHelper.createStringProperty(wsEndpoint, null, WSKeyStore.aliasType.name() , WSKeyStore.aliasType.displayName, WSKeyStore.aliasType.required, false,
				Arrays.stream(WSEndpoint.WSEndpointAliasType.values()).map(Enum::name).toArray(String[]::new));
		assetTypeProperty.setDefaultValue(wsEndpoint.getAliasType().name());
		genGroup.addProperty(assetTypeProperty);

		StringProperty transportTypeProperty = wsHelper.createStringProperty(wsEndpoint, null, WSKeyStore.transportType.iDataKey, WSKeyStore.transportType.displayName, WSKeyStore.transportType.required, false,
				Arrays.stream(WSEndpoint.TransportInfo.TransportType.values()).map(Enum::name).toArray(String[]::new));
		transportTypeProperty.setDefaultValue(wsEndpoint.getTransportInfo().getTransportType().name());
		genGroup.addProperty(transportTypeProperty);

		StringProperty descriptionProperty = wsHelper.createStringProperty(wsEndpoint, null, WSKeyStore.description.iDataKey, WSKeyStore.description.displayName , WSKeyStore.description.required, false);
		descriptionProperty.setDefaultValue(wsEndpoint.getDescription());
		genGroup.addProperty(descriptionProperty);

		StringProperty aclProperty = wsHelper.createStringProperty(wsEndpoint, null, WSKeyStore.executeACL.iDataKey, WSKeyStore.executeACL.displayName , WSKeyStore.executeACL.required,false);
		aclProperty.setDefaultValue(wsEndpoint.getExecuteACL());
		genGroup.addProperty(aclProperty);

		wsHelper.describeTransportInfo(simpleAsset, wsEndpoint, assetTypeProperty, transportTypeProperty);

		wsHelper.describeMessageInfoProperties(simpleAsset, wsEndpoint, assetTypeProperty, transportTypeProperty);

		wsHelper.describeMessageAddressingEndpoints(simpleAsset, wsEndpoint, assetTypeProperty, transportTypeProperty);

		wsHelper.describeReliableMessagingConfiguration(simpleAsset, wsEndpoint, assetTypeProperty, transportTypeProperty);
	}

	/**
	 * A missing endpoint is created from the supplied properties, a single match is updated in
	 * place, and more than one match is rejected. Every exception, including that rejection,
	 * reaches the caller wrapped in a DynamicVariablesConfigException.
	 */
	@Override
	public boolean updateAsset(String assetId, Map<String, String> assetProperties) throws DynamicVariablesConfigException {
		try {
			Map<String, String> segments = assetIDSegments(assetId);
			WSEndpoint.WSEndpointAliasType aliasType = WSEndpoint.WSEndpointAliasType.valueOf(segments.get("aliasType").toUpperCase());
			WSEndpoint.TransportInfo.TransportType transportType = WSEndpoint.TransportInfo.TransportType.valueOf(segments.get("transportInfo").toUpperCase());
			String aliasName = segments.get("alias");
			DynamicVariablesConfigException configException = wsHelper.invalidDataError();
			List<WSEndpoint> wsEndpoints = wsHelper.findWsAssetByID(aliasName, aliasType, transportType);
			if(wsEndpoints.isEmpty()) {
				return wsHelper.createEndpoint(assetProperties, configException);
			}
			if(wsEndpoints.size()!=1) {
				throw new DynamicVariablesConfigException("Duplicate and conflicting webservice endpoint alias configurations found.");
			}
			updateEndpoint(assetProperties, wsEndpoints.get(0));
			return true;
		} catch (Exception e) {
			throw new DynamicVariablesConfigException(e);
		}
	}
	

	/**
	 * Starts from the endpoint's current description and ACL and overrides them only from
	 * five-segment property keys whose objectName is description or executeACL, ignoring case. All
	 * other keys are left to the helper update methods, and if several keys name the same field
	 * the last one iterated wins.
	 */
	private void updateEndpoint(Map<String, String> assetProperties, WSEndpoint wsEndpoint) throws DynamicVariablesConfigException, DynamicVariablesEncryptionException {
		String executeACL = wsEndpoint.getExecuteACL();
		String description = wsEndpoint.getDescription();
		for (Map.Entry<String,String> entry : assetProperties.entrySet()) {
			Map<String, String> segments = wsHelper.parseInputKeySegments(entry.getKey(), wsHelper.invalidDataError());
			if(segments.size()==5) {
				String key = segments.get("objectName");
				if (WSKeyStore.description.iDataKey.equalsIgnoreCase(key)) {
					description = entry.getValue();
				} else if  (WSKeyStore.executeACL.iDataKey.equalsIgnoreCase(key)) {
					executeACL = entry.getValue();
				}
			}
		}
		// Each helper builds its part from the existing endpoint and the supplied properties; all
		// four must be ready before the single addEndpoint call, which stores them together.
		WSEndpoint.TransportInfo transportInfo = wsHelper.updateTransportInfo(assetProperties, wsEndpoint);
		WSEndpoint.MessageInfo messageInfo = wsHelper.updateMessageInfo(assetProperties, wsEndpoint);
		WSEndpoint.MessageAddressingProperties messageAddressingProperties = wsHelper.updateMessageAddressingProperties(assetProperties, wsEndpoint);
		ReliableMessagingConfiguration reliableMessagingConfiguration = wsHelper.updateReliableMessagingProperties(assetProperties, wsEndpoint);
		try {
			// Passes the endpoint's own alias name for both name arguments and keeps its alias
			// type; any failure is wrapped in a DynamicVariablesConfigException.
			WSEndpointManagerFacade.addEndpoint(wsEndpoint.getAliasName()
					, wsEndpoint.getAliasName()
					, description
					, wsEndpoint.getAliasType()
					, transportInfo, messageInfo
					, messageAddressingProperties
					, reliableMessagingConfiguration
					, executeACL);
		} catch (Exception e) {
			throw new DynamicVariablesConfigException(e);
		}
	}

	
}
