/*
 * Connects the dynamic-variables framework to the Integration Server JMS subsystem, treating each
 * JMS connection alias as an asset. process turns grouped input properties into records against
 * jms.cnf in the server config directory and hands them to the inherited IData XML processing. The
 * other methods read and change aliases live through the subsystem's RuntimeConfiguration.
 * describeAsset builds an editable property form through createAsset and createAssetProperty,
 * whose keys follow a processorName.assetId.property pattern that updateAsset strips again when
 * writing values back. enableAsset and disableAsset toggle an alias and report the state the alias
 * shows afterwards.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesConfig;
import com.talrero.is.dynamicvariables.DynamicVariablesConfigException;
import com.talrero.is.dynamicvariables.DynamicVariablesEncryptor;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.talrero.is.dynamicvariables.DynamicVariablesRecord;
import com.talrero.is.dynamicvariables.assets.IAsset;
import com.talrero.is.dynamicvariables.assets.ILookupOption;
import com.talrero.is.dynamicvariables.assets.State;
import com.talrero.is.dynamicvariables.assets.impl.BaseProperty;
import com.talrero.is.dynamicvariables.assets.impl.BigDecimalProperty;
import com.talrero.is.dynamicvariables.assets.impl.BooleanProperty;
import com.talrero.is.dynamicvariables.assets.impl.IntegerProperty;
import com.talrero.is.dynamicvariables.assets.impl.IntegerValueOption;
import com.talrero.is.dynamicvariables.assets.impl.LongProperty;
import com.talrero.is.dynamicvariables.assets.impl.LookupOption;
import com.talrero.is.dynamicvariables.assets.impl.SimpleAsset;
import com.talrero.is.dynamicvariables.assets.impl.SimpleAssetPropertyGroup;
import com.talrero.is.dynamicvariables.assets.impl.StringProperty;
import com.talrero.is.dynamicvariables.assets.impl.StringValueOption;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.RuntimeConfiguration;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSPackage;

import java.io.File;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

/**
 * Processor for connection aliases; the asset, lookup, update and state methods all go straight to
 * JMSSubsystem.getInstance() rather than holding their own state.
 */
public class JMSDynamicVariablesProcessor extends IDataXMLCoderDynamicVariablesProcessor {
	
	/**
	 * Prepended to a package name to build the class loader option, so package "Foo" is paired
	 * with "PACKAGE: Foo".
	 */
	private static final String PACKAGE_CLASS_LOADER_PREFIX = "PACKAGE: ";
	
	/**
	 * Used both as the property name in createAsset and as the lookup reference that makes
	 * lookupValues list packages.
	 */
	private static final String CLASS_LOADER = "classLoader";
	private static final String ENABLED = "enabled";
	private static final String PASSWORD = "password";
	
	private static final String JMS_CONFIGURATION = "JMSConfiguration";
	private static final String JMS_ALIAS_KEY_NAME = "aliasName";
	private static final String JMS_PSW_HANDLE_KEY = "handle";
	private static final String JMS_CONFIG_FILE = "jms.cnf";
	private static final String LOCAL_HANDLE_INFIX = ".jmsConnectionAlias.";
	
	/**
	 * Builds property keys as processorName.assetId.propertyName; for processor name N and alias
	 * A1, clientID gets key N.A1.clientID, and updateAsset strips exactly the N.A1. prefix.
	 */
	private static final String ASSET_PROPERTY_KEY_FORMAT = "{0}.{1}.{2}";
	
	@Override
	public String getType() {
		return "jms";
	}

	@Override
	public String getPasswordHandleInfix() {
		return LOCAL_HANDLE_INFIX;
	}

	@Override
	public void process(Properties p) throws DynamicVariablesException {
		// The records written later target jms.cnf inside the server's configuration directory.
		File root = new File(Server.getConfDir(), JMS_CONFIG_FILE);
	    
		// checkAndRecreateFile runs before the config object is built on that file.
		checkAndRecreateFile(root);

		DynamicVariablesConfig config = new DynamicVariablesConfig(root);
		// The file holds an array under JMSConfiguration whose entries are matched by their
		// aliasName value, and the handle key set here matches the one getPasswordFields maps the
		// password field to.
		config.setArray(true);
		config.setArrayKey(JMS_CONFIGURATION);
		config.setRecordKey(JMS_ALIAS_KEY_NAME);
	    config.setTemplateFileName("JMS_Template.xml");
	    config.setPasswordHandleKey(JMS_PSW_HANDLE_KEY);
	    
	    // Each map key from groupProperties becomes one record named by that key, holding that
	    // key's Properties.
	    Map<String, Properties> jmsProperties = DynamicVariablesHelper.groupProperties(p);
	    
	    Set<String> jmsKeys = jmsProperties.keySet();
	    
	    //iterate keys, for each key create a new config record
	    for(String jmsKey:jmsKeys) {
            DynamicVariablesRecord record = new DynamicVariablesRecord(jmsKey, jmsProperties.get(jmsKey));
            config.addDynamicVariablesRecord(record);
        }
	    
	    // Called only after every record has been added, so the inherited XML processing sees the
	    // full set at once.
	    processIDataXML(config);
	}
	
	@Override
    protected Properties getPasswordFields() {
        Properties passwordProps = new Properties();
        passwordProps.put(PASSWORD, JMS_PSW_HANDLE_KEY);
        return passwordProps;
    }

	@Override
	public List<? extends IAsset> listAssets() throws DynamicVariablesConfigException {
	    List<IAsset> assets = new ArrayList<>();
	    // With no runtime configuration, or no aliases at all, the result is an empty list rather
	    // than an error.
	    RuntimeConfiguration runtimeConfiguration = JMSSubsystem.getInstance().getRuntimeConfiguration();
		if (Objects.isNull(runtimeConfiguration)) 
	        return assets;
	    
	    String[] jmsAliases = runtimeConfiguration.getConnectionAliasList();
	    if (jmsAliases == null || jmsAliases.length == 0)
	        return assets;

	    try {
	        for (String alias : jmsAliases) {

	          // The alias name serves as both asset id and asset name.
	          SimpleAsset simpleAsset = new SimpleAsset(getProcessorInfo().getCategory(), getProcessorInfo().getName(), alias, alias);
	          ConnectionAlias connectionAlias = runtimeConfiguration.getConnectionAlias(alias);
	          IData properties = connectionAlias.getAsData(true);
	          IDataCursor cursor = properties.getCursor();
              String description = (String)IDataUtil.get(cursor, "description");
              // A missing transactionType reads as 0, which the switch below reports as NO
              // TRANSACTION.
              int transactionType = IDataUtil.getInt(cursor, "transactionType", 0);
              cursor.destroy();
              
              simpleAsset.addSourceMetadata("description", description);
              // csqSize is reported as the fixed string "0" for every alias; it is not read from
              // the alias data.
              simpleAsset.addSourceMetadata("csqSize", "0");
              
              // Codes 1 and 2 map to local and XA; every other value, 0 included, falls through to
              // NO TRANSACTION.
              switch(transactionType) {
	              case 1: simpleAsset.addSourceMetadata("transactionType", "LOCAL TRANSACTION"); break;
	              case 2: simpleAsset.addSourceMetadata("transactionType", "XA TRANSACTION"); break;
	              default: simpleAsset.addSourceMetadata("transactionType", "NO TRANSACTION");
	          }
              
	          assets.add(simpleAsset);
              // Setting the state after the add still reaches the listed entry, since the list
              // holds this same object.
              simpleAsset.setState(connectionAlias.isEnabled() ? State.ENABLED : State.DISABLED);
	        }
	    } catch (JMSSubsystemException e) {
	        // Subsystem failures surface as config exceptions carrying only the localized message.
	        throw new DynamicVariablesConfigException(e.getLocalizedMessage());
	    }
	    return assets;
	}

	@Override
	public List<ILookupOption> lookupValues(String lookupReference, String searchValue,
			Map<String, String> assetProperties) throws DynamicVariablesConfigException {
		
	    List<ILookupOption> lookupOptions = new ArrayList<>();
	    
	    // Only the classLoader reference yields package options; any other reference gets a list
	    // holding just the INTEGRATION_SERVER entry. equals is called on lookupReference, so it
	    // has to be non-null.
	    if(lookupReference.equals(CLASS_LOADER)) {
	    	//get all pkgs - except system pkgs
			NSPackage allPackages[] = Namespace.current().getAllPackages();
			
			for(NSPackage nsPackage:allPackages) {
				// System packages are skipped, so only non-system packages are offered, each
				// paired with its prefixed class loader value.
				if(!nsPackage.isSystemPackage()) {
					String name = nsPackage.getName();
					lookupOptions.add(new LookupOption(name, PACKAGE_CLASS_LOADER_PREFIX + name));
				}
			}
	    }
	    
	    //add integration server
	    lookupOptions.add(new LookupOption("INTEGRATION_SERVER", "INTEGRATION_SERVER"));
	    
	    return lookupOptions;
	}
	
	@Override
	public boolean updateAsset(String assetId, Map<String, String> assetProperties)
			throws DynamicVariablesConfigException {
		
        // Fails when there is no runtime configuration. A missing alias is first created with the
        // createConnectionAlias defaults, so the update below always has an alias to write into.
        assetIdRequired(assetId);
        RuntimeConfiguration configuration = JMSSubsystem.getInstance().getRuntimeConfiguration();
        if(Objects.isNull(configuration))
            throw new DynamicVariablesConfigException("Asset Id is either invalid or no details found.");   
        // The existence check fetches the runtime configuration from the subsystem again instead
        // of reusing the local reference.
        boolean doesConnectionAliasExist = JMSSubsystem.getInstance().getRuntimeConfiguration().doesConnectionAliasExist(assetId);
        if(!doesConnectionAliasExist) {
        	try {
        		createConnectionAlias(assetId);
			} catch (Exception e) {
				throw new DynamicVariablesConfigException(e.getLocalizedMessage());
			}
        }
        try {
			ConnectionAlias connectionAlias = configuration.getConnectionAlias(assetId);
			if(Objects.isNull(connectionAlias))
				throw new DynamicVariablesConfigException("Asset Id is either invalid or no details found.");
			// Values are put into this alias data, which is then passed whole to
			// updateConnectionAlias, so keys absent from assetProperties keep whatever the alias
			// data already held.
			IData targetIData = connectionAlias.getAsData(false);
			String propertyKeyPrefix = getProcessorInfo().getName() + "." + assetId + ".";
			IDataCursor ccCursor = targetIData.getCursor();
			for(Entry<String, String> entry : assetProperties.entrySet()) {
				// Every key has to start with the processorName.assetId. prefix built above:
				// N.A1.user becomes user. A key shorter than the prefix throws, and the throw is
				// wrapped below.
				String propertyKey = entry.getKey().substring(propertyKeyPrefix.length());
				String value = entry.getValue();
				// Any key containing "password" is checked. An encrypted value is decrypted before
				// it is stored, and a plain value goes through unchanged.
				if(propertyKey.contains("password")) {
					boolean encrypted = DynamicVariablesEncryptor.instance().isEncrypted(value);
					if (encrypted)
						value = DynamicVariablesEncryptor.instance().decryptData(value);
				}
				IDataUtil.put(ccCursor, propertyKey, value);
			}
			ccCursor.destroy();
			RuntimeConfiguration runtimeConfiguration = JMSSubsystem.getInstance().getRuntimeConfiguration();
			// The same leading 0 argument is passed as in createConnectionAlias.
			runtimeConfiguration.updateConnectionAlias(0, assetId, targetIData);
			return true;
		} catch (Exception e) {
			// Every failure in the block is rewrapped as a new config exception with the same
			// message, including the one raised above for a null alias.
			throw new DynamicVariablesConfigException(e.getLocalizedMessage());
		}
		
	}
	

	/**
	 * The alias data feeds createAsset to build the property groups, and the asset state comes
	 * from the alias's isEnabled flag.
	 */
	public IAsset describeAsset(String assetId) throws DynamicVariablesConfigException {
		ConnectionAlias connectionAlias;
		assetIdRequired(assetId);
	    try {
	    	connectionAlias = JMSSubsystem.getInstance()
			.getRuntimeConfiguration().getConnectionAlias(assetId);
	    	// A null alias means the id names no existing alias.
	    	if(!Objects.nonNull(connectionAlias))
	            throw new DynamicVariablesConfigException("Asset Id is either invalid or no details found.");	    	
			IData asData = connectionAlias.getAsData(true);
			SimpleAsset simpleAsset = createAsset(assetId, asData);
			simpleAsset.setState(connectionAlias.isEnabled() ? State.ENABLED : State.DISABLED);
			return simpleAsset;  
	    } catch (JMSSubsystemException e) {
			throw new DynamicVariablesConfigException(e.getLocalizedMessage());
		}
	}
	
    @Override
	public String getAssetStateProperty(String assetId) throws UnsupportedOperationException {
		// The same state property name is returned for every asset id.
		return ENABLED;
	}	
	
	private void createConnectionAlias(String aliasName) throws Exception{
		RuntimeConfiguration runtimeConfiguration = JMSSubsystem.getInstance()
				.getRuntimeConfiguration();
		// A new alias defaults to JNDI association through DEFAULT_IS_JNDI_PROVIDER. It uses its
		// own name as both description and connection factory lookup name, with transaction type
		// "0", which listAssets reports as NO TRANSACTION.
		runtimeConfiguration.createConnectionAlias(0,
				IDataFactory.create("aliasName", aliasName, "description", aliasName, 
						"jndi_jndiAliasName", "DEFAULT_IS_JNDI_PROVIDER", 
						"jndi_connectionFactoryLookupName", aliasName,
						"associationType", "JNDI", "transactionType", "0"));

	}
	
	/**
	 * Builds six property groups in a fixed order. Each property takes its default from the alias
	 * data and falls back to the literal given here.
	 */
	private SimpleAsset createAsset(String assetId, IData asData) {
		SimpleAsset simpleAsset = new SimpleAsset(getProcessorInfo().getCategory(), getProcessorInfo().getName(), assetId, assetId);
		
		SimpleAssetPropertyGroup group = new SimpleAssetPropertyGroup("GENERAL_SETTINGS", "General Settings");
		group.addProperty(createAssetProperty(assetId, "description", "Description", true, false, asData, "", null));
		// The cast to StringProperty holds only while the stored transactionType is a String or
		// absent, because createAssetProperty picks the property class from the runtime type of
		// the value.
		StringProperty property = (StringProperty)createAssetProperty(assetId, "transactionType", "Transaction Mode", true, false, asData, "0", null);
		property.addPossibleValue(new StringValueOption("0", "NO_TRANSACTION"));
		property.addPossibleValue(new StringValueOption("1", "LOCAL_TRANSACTION"));
		property.addPossibleValue(new StringValueOption("2", "XA_TRANSACTION"));
		group.addProperty(property);
		group.addProperty(createAssetProperty(assetId, "clientID", "Connection Client ID", true, false, asData, "", null));
		group.addProperty(createAssetProperty(assetId, "user", "User (optional)", false, false, asData, "", null));
		group.addProperty(createAssetProperty(assetId, "password", "Password (optional)", false, true, asData, "", null));
		simpleAsset.addPropertyGroup(group);
				
		group = new SimpleAssetPropertyGroup("CONNECTION_PROTOCOL_SETTINGS", "Connection Protocol Settings");
        StringProperty associationTypeProperty = (StringProperty)createAssetProperty(assetId, "associationType", "Create Connection Using", true, false, asData, "blank", null);
        // Whatever createAssetProperty picked, the default shown for associationType ends as an
        // empty string. "0" (JNDI LOOKUP) is the only option offered.
        associationTypeProperty.setDefaultValue("");
        associationTypeProperty.addPossibleValue(new StringValueOption("0", "JNDI LOOKUP"));
        group.addProperty(associationTypeProperty);
        // The JNDI fields below are shown only while the property keyed
        // processorName.assetId.associationType holds "0".
        Map<String, List<String>> protocolVisibilityRules = new HashMap<String, List<String>>();
        protocolVisibilityRules.put(MessageFormat.format(ASSET_PROPERTY_KEY_FORMAT, getProcessorInfo().getName(), assetId, "associationType"), List.of("0"));
        group.addProperty(createAssetProperty(assetId, "jndi_jndiAliasName", "JNDI Provider Alias Name", true, false, asData, "", protocolVisibilityRules));
        group.addProperty(createAssetProperty(assetId, "jndi_connectionFactoryLookupName", "Connection Factory Lookup Name", true, false, asData, "", protocolVisibilityRules));
        // A boolean literal default gives a BooleanProperty when the alias lacks the key, while a
        // string literal gives a StringProperty.
        group.addProperty(createAssetProperty(assetId, "jndi_automaticallyCreateUMAdminObjects", "Create Administered Objects On Demand (Universal Messaging)", true, false, asData, false, protocolVisibilityRules));
        group.addProperty(createAssetProperty(assetId, "jndi_enableFollowTheMaster", "Enable Follow the Master (Universal Messaging)", true, false, asData, true, protocolVisibilityRules));
        
        StringProperty connectionFactoryProperty = (StringProperty)createAssetProperty(assetId, "jndi_connectionFactoryUpdateType", "Monitor webMethods Connection Factory", true, false, asData, "", protocolVisibilityRules);
        connectionFactoryProperty.addPossibleValue(new StringValueOption("NONE", "No"));
        connectionFactoryProperty.addPossibleValue(new StringValueOption("CLIENT_POLL", "Poll for changes (specify interval)"));
        connectionFactoryProperty.addPossibleValue(new StringValueOption("JNDI_POLL", "Poll for changes (interval defined by webMethods Connection Factory)"));
        connectionFactoryProperty.addPossibleValue(new StringValueOption("NOTIFICATION", "Register change listener"));
        group.addProperty(connectionFactoryProperty);
        Map<String, List<String>> pollingVisibilityRules = new HashMap<String, List<String>>();
        // The polling interval is shown only while the update type is CLIENT_POLL, and it defaults
        // to 1440 minutes.
        pollingVisibilityRules.put(MessageFormat.format(ASSET_PROPERTY_KEY_FORMAT, getProcessorInfo().getName(), assetId, "jndi_connectionFactoryUpdateType"), List.of("CLIENT_POLL"));
        BaseProperty<?> pollingProperty = createAssetProperty(assetId, "jndi_connectionFactoryPollingInterval", "Polling Interval (minutes)", true, false, asData, "1440", pollingVisibilityRules);
        pollingProperty.setUnitOfMeasurement("minutes");
        group.addProperty(pollingProperty);
        simpleAsset.addPropertyGroup(group);
        
        group = new SimpleAssetPropertyGroup("ADVANCED_SETTINGS", "Advanced Settings");
        
        StringProperty classLoaderProperty = (StringProperty)createAssetProperty(assetId, "classLoader", "Class Loader", true, false, asData, "INTEGRATION_SERVER", null);
        // This lookup reference ties the field to lookupValues, which offers the non-system
        // packages plus INTEGRATION_SERVER.
        classLoaderProperty.setLookupReference(CLASS_LOADER);
        group.addProperty(classLoaderProperty);
        group.addProperty(createAssetProperty(assetId, "csqSize", "Maximum CSQ Size (messages)", true, false, asData, "-1", null));
        group.addProperty(createAssetProperty(assetId, "csqDrainInOrder", "Drain CSQ in Order", true, false, asData, "true", null));
        group.addProperty(createAssetProperty(assetId, "optTempQueueCreate", "Create Temporary Queue", true, false, asData, "true", null));
        group.addProperty(createAssetProperty(assetId, "allowReplyToConsumer", "Enable Request-Reply Listener for Temporary Queue", true, false, asData, false, null));
        group.addProperty(createAssetProperty(assetId, "manageDestinations", "Enable Destination Management with Designer (Broker and Universal Messaging)", true, false, asData, "true", null));
        group.addProperty(createAssetProperty(assetId, "allowNewConnectionPerTrigger", "Create New Connection per Trigger", true, false, asData, "false", null));
        simpleAsset.addPropertyGroup(group);
        
        group = new SimpleAssetPropertyGroup("PRODUCER_CACHING", "Producer Caching");
        StringProperty cachingModeProperty = (StringProperty)createAssetProperty(assetId, "producerCachingMode", "Caching Mode", true, false, asData, "0", null);
        cachingModeProperty.addPossibleValue(new StringValueOption("0", "DISABLED"));
        cachingModeProperty.addPossibleValue(new StringValueOption("2", "ENABLED PER DESTINATION"));
        group.addProperty(cachingModeProperty);
        Map<String, List<String>> cachingVisibilityRules = new HashMap<String, List<String>>();
        // The pool, destination and timeout fields below are shown only while producerCachingMode
        // holds "2" (ENABLED PER DESTINATION).
        cachingVisibilityRules.put(MessageFormat.format(ASSET_PROPERTY_KEY_FORMAT, getProcessorInfo().getName(), assetId, "producerCachingMode"), List.of("2"));
        group.addProperty(createAssetProperty(assetId, "producerSessionPoolMinSize", "Minimum Pool Size", true, false, asData, "1", cachingVisibilityRules));
        group.addProperty(createAssetProperty(assetId, "producerSessionPoolSize", "Maximum Pool Size", true, false, asData, "30", cachingVisibilityRules));
        group.addProperty(createAssetProperty(assetId, "cacheProducersPoolMinSize", "Minimum Pool Size Per Destination", true, false, asData, "", cachingVisibilityRules));
        group.addProperty(createAssetProperty(assetId, "cacheProducersPoolSize", "Maximum Pool Size Per Destination", true, false, asData, "", cachingVisibilityRules));
        group.addProperty(createAssetProperty(assetId, "cacheProducersQueueList", "Destination Lookup Names (semicolon delimited)", true, false, asData, "", cachingVisibilityRules));
        BaseProperty<?> timeoutProperty = createAssetProperty(assetId, "poolTimeout", "Idle Timeout (milliseconds)", true, false, asData, "60000", cachingVisibilityRules);
        timeoutProperty.setUnitOfMeasurement("milliseconds");
        group.addProperty(timeoutProperty);
        simpleAsset.addPropertyGroup(group);
        
        group = new SimpleAssetPropertyGroup("PRODUCER_RETRY", "Producer Retry");
        group.addProperty(createAssetProperty(assetId, "producerMaxRetryAttempts", "Max Retry Attempts", true, false, asData, "0", null));
        BaseProperty<?> retryProperty = createAssetProperty(assetId, "producerRetryInterval", "Retry Interval (milliseconds)", true, false, asData, "1000", null);
        retryProperty.setUnitOfMeasurement("milliseconds");
        group.addProperty(retryProperty);
        simpleAsset.addPropertyGroup(group);
        
        group = new SimpleAssetPropertyGroup("ENHANCED_LOGGING", "Enhanced Logging");
        // The cast needs a stored um_loggingOutput that is an Integer or absent; the int default 0
        // boxes to Integer and so yields an IntegerProperty.
        IntegerProperty loggingTypeProperty = (IntegerProperty)createAssetProperty(assetId, "um_loggingOutput", "Logging Type", true, false, asData, 0, null);
        loggingTypeProperty.addPossibleValue(new IntegerValueOption(0, "SERVER LOG"));
        loggingTypeProperty.addPossibleValue(new IntegerValueOption(1, "MESSAGING AUDIT LOG"));
        group.addProperty(loggingTypeProperty);
        group.addProperty(createAssetProperty(assetId, "um_producerMessageTracking", "Enable Producer Message ID Tracking", true, false, asData, false, null));
        group.addProperty(createAssetProperty(assetId, "um_producerIncludedStrings", "Producer Message ID Tracking: Include Destinations (semicolon delimited)", true, false, asData, "", null));
        group.addProperty(createAssetProperty(assetId, "um_consumerMessageTracking", "Enable Consumer Message ID Tracking", true, false, asData, false, null));
        group.addProperty(createAssetProperty(assetId, "um_consumerIncludedStrings", "Consumer Message ID Tracking: Include Triggers (semicolon delimited)", true, false, asData, "", null));
        simpleAsset.addPropertyGroup(group);
        
		return simpleAsset;
	}
	
	private BaseProperty<?> createAssetProperty(String assetId, String name, String displayName, boolean isRequired, boolean isSecret, IData asData, 
												Object defaultValue, Map<String, List<String>> visibilityRules){
		IDataCursor cursor = asData.getCursor();
        // The stored value is looked up under the property's own name, the same name used as the
        // last part of its key.
        Object value = IDataUtil.get(cursor, name);
        cursor.destroy();
        // A secret is replaced by an empty string before the fallback, so a stored password never
        // becomes a default. Because the empty string is non-null, the literal default is skipped
        // as well.
        if(isSecret) 
        	value = "";
        // An absent value falls back to the literal default. Every caller here passes a non-null
        // default, so the branches below always have a value.
        value = Objects.nonNull(value) ? value : defaultValue;
        String propertyKey = MessageFormat.format(ASSET_PROPERTY_KEY_FORMAT, getProcessorInfo().getName(), assetId, name);
        BaseProperty<?> property = null;
        // The property class follows the runtime type of the value. An absent csqSize with default
        // "-1" gives a StringProperty defaulting to "-1", and an absent jndi_enableFollowTheMaster
        // with default true gives a BooleanProperty defaulting to true.
        if(value instanceof String) {
        	property = new StringProperty(propertyKey, name, displayName, isRequired, isSecret);
        	((StringProperty)property).setDefaultValue((String)value);
        }
        else if(value instanceof Integer) {
        	property = new IntegerProperty(propertyKey, name, displayName, isRequired, isSecret);
        	((IntegerProperty)property).setDefaultValue((int)value);
        }
        else if(value instanceof Long) {
        	property = new LongProperty(propertyKey, name, displayName, isRequired, isSecret);
        	((LongProperty)property).setDefaultValue((long)value);
        }
        else if(value instanceof Boolean) {
        	property = new BooleanProperty(propertyKey, name, displayName, isRequired, isSecret);
        	((BooleanProperty)property).setDefaultValue((boolean)value);
        }
        else if(value instanceof BigDecimal) {
        	property = new BigDecimalProperty(propertyKey, name, displayName, isRequired, isSecret);
        	((BigDecimalProperty)property).setDefaultValue((BigDecimal)value);
        }
        else {        	
        	// Any other type becomes a StringProperty holding the value's toString form.
        	property = new StringProperty(propertyKey, name, displayName, isRequired, isSecret);
        	((StringProperty)property).setDefaultValue(value.toString());
        }
        // Each rule adds one conditional-visibility entry (controlling property key, values that
        // show this one). A null or empty map adds none.
        if(visibilityRules != null && !visibilityRules.isEmpty()) {
        	for(Entry<String, List<String>> entry : visibilityRules.entrySet()) {
        		property.addConditionalVisibility(entry.getKey(), entry.getValue());
        	}
        }
        return property;
	}

	@Override
	public boolean disableAsset(String assetId) throws UnsupportedOperationException {
	    try {
	        assetIdRequired(assetId);
	        RuntimeConfiguration runtimeConfiguration = JMSSubsystem.getInstance().getRuntimeConfiguration();
	        // The alias is stopped and then read again, so the result is true only when the alias
	        // no longer reports itself enabled.
	        runtimeConfiguration.stopConnectionAlias(assetId, true);
	        ConnectionAlias connectionAlias = runtimeConfiguration.getConnectionAlias(assetId);
            if(!Objects.nonNull(connectionAlias))
                throw new UnsupportedOperationException("Asset Id is either invalid or no details found.");    
            return !connectionAlias.isEnabled();
	    } catch (Exception e) {
	    	// Every failure becomes an UnsupportedOperationException with only the message,
	    	// including an invalid id from assetIdRequired.
	    	throw new UnsupportedOperationException(e.getLocalizedMessage());
	    }
	}

	@Override
	public boolean enableAsset(String assetId) throws UnsupportedOperationException {
		try {
            assetIdRequired(assetId);
            RuntimeConfiguration runtimeConfiguration = JMSSubsystem.getInstance().getRuntimeConfiguration();
            // The alias is read again after enabling, so a false result means it does not report
            // itself enabled.
            runtimeConfiguration.enableConnectionAlias(assetId);
            ConnectionAlias connectionAlias = runtimeConfiguration.getConnectionAlias(assetId);
            if(!Objects.nonNull(connectionAlias))
                throw new UnsupportedOperationException("Asset Id is either invalid or no details found.");    
            return connectionAlias.isEnabled();
        } catch (Exception e) {
	    	throw new UnsupportedOperationException(e.getLocalizedMessage());
        }
	}
		
}
