/*
 * Manages REST connector accounts as dynamic-variable assets. It creates, updates and deletes them
 * through ConnectorConfigManager under the type "rest". It describes their properties either as an
 * empty template or filled from an existing account's data. It also lists REST accounts found in
 * enabled packages whose names do not start with "Wm". Both describe methods use
 * createAssetProperty and build the same five property groups in the same order, so a layout
 * change in one should be mirrored in the other. Static helpers load an OpenAPI document from a
 * location and return the generated services of a consumer descriptor node.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.connectors.BaseConnector;
import com.talrero.is.connectors.ConnectorConfigException;
import com.talrero.is.connectors.ConnectorConfigManager;
import com.talrero.is.dynamicvariables.DynamicVariablesConfigException;
import com.talrero.is.dynamicvariables.DynamicVariablesEncryptionException;
import com.talrero.is.dynamicvariables.DynamicVariablesEncryptor;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.assets.AssetConstants;
import com.talrero.is.dynamicvariables.assets.IAsset;
import com.talrero.is.dynamicvariables.assets.IAssetProperty;
import com.talrero.is.dynamicvariables.assets.impl.SimpleAsset;
import com.talrero.is.dynamicvariables.assets.impl.SimpleAssetPropertyGroup;
import com.talrero.is.dynamicvariables.assets.impl.StringProperty;
import com.talrero.is.dynamicvariables.assets.impl.StringValueOption;
import com.talrero.is.scaffolding.manifest.ManifestProcessorLogger;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSAccount;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRestAccount;
import com.wm.lang.ns.openapi.NSConsumerDescriptor;
import com.wm.util.Strings;

import io.swagger.v3.core.util.Yaml;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.core.models.ParseOptions;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class RESTConnectorProcessorImpl extends PropertiesDynamicVariablesProcessor {

	@Override
	public String getType() {
		// This string is the type key passed to every ConnectorConfigManager call in this class.
		// It is also the first constructor argument of each asset built in listAssets.
		return "rest";
	}

	@Override
	public void process(Properties props) throws DynamicVariablesException {
	}
	
	/**
	 * Loads the document at the location, serializes it to YAML and parses that YAML text again.
	 * The returned model is therefore rebuilt from the serialized form rather than being the
	 * parser's first result.
	 */
	public static OpenAPI getOpenAPIContentWithPlatformAuthenticator(final String openAPIFileLocationURl)
	            throws Exception {
	        final String openAPIContent = getOpenAPIContentAsString(openAPIFileLocationURl);
	        OpenAPI openAPI = new OpenAPIV3Parser().readContents(openAPIContent).getOpenAPI();
	        return openAPI;
	    }
	
	public static String getOpenAPIContentAsString(final String openAPIFileLocationURl)
	            throws Exception {
	    	 
	        final ParseOptions parseOptions = new ParseOptions();
	        // No authorization values are passed, and ParseOptions is left at its defaults.
	        final SwaggerParseResult parseResult = new OpenAPIV3Parser().readLocation(openAPIFileLocationURl, null, parseOptions);
	        
	        // A null parse result yields null instead of YAML text.
	        if (parseResult == null ) {
	            return null;
	        }
	        // Swagger-core's YAML mapper turns the parsed OpenAPI model back into text, which is
	        // the string returned to callers.
	        final String openAPIContent = Yaml.mapper().writeValueAsString(parseResult.getOpenAPI());
	        return openAPIContent;

	    }
	    
	
	@Override
	public String createAsset(Map<String, String> connectorBSASConfig, Map<String, String> connectorConfig) throws DynamicVariablesConfigException {
		String accountId = null;

		// Merges the connector settings into the BSAS map in place, so the caller's map is changed
		// and a key present in both takes the connectorConfig value. For example, {a=1,b=2} merged
		// with {b=3} gives {a=1,b=3}.
		connectorBSASConfig.putAll(connectorConfig);

		try {
			// The returned account id becomes this asset's id. A config failure is logged under
			// code 202 and rethrown wrapped.
			accountId = ConnectorConfigManager.instance().createAccount(getType(), connectorBSASConfig);
		} 
		catch (ConnectorConfigException ce) {
			ManifestProcessorLogger.logError(202, ce.getMessage());
			throw new DynamicVariablesConfigException(ce);
		}

		return accountId;
	}
	
	
	public static IData getServices(IData pipeline) {
    

        IDataCursor cursor = pipeline.getCursor();
       
        // The account is looked up by the "connectionName" pipeline entry in the current
        // namespace.
        String nsAccountName = IDataUtil.getString(cursor, "connectionName");
        
        NSNode nsNode = com.wm.app.b2b.server.ns.Namespace.current().getNode(nsAccountName);
        Map<String, NSName> generatedServices = null;
        // Only a consumer descriptor node supplies generated services. Any other node, or no node
        // at all, leaves the map null when it is handed to IDataMap.
        if (nsNode instanceof NSConsumerDescriptor) {
        	NSConsumerDescriptor nsConsumerDescriptor = (NSConsumerDescriptor) nsNode;
        	generatedServices = nsConsumerDescriptor.getGeneratedServices();
        	
        }
		IDataMap resultMap = new IDataMap(generatedServices);
		return resultMap.getIData();
		
    }

	@Override
	public boolean updateAsset(String assetId, Map<String, String> properties) throws DynamicVariablesConfigException {
		try {
			Map<String, String> configProperties = new HashMap<>();
			// The connection name is derived from the asset id through
			// NSAccount.getNamespaceFromAssetId.
			configProperties.put("connectionName", NSAccount.getNamespaceFromAssetId(assetId));
			// Incoming keys are expected to start with "<processor name>.<assetId>.". For example,
			// with name N and asset id X, the key "N.X.password" becomes "password". A key shorter
			// than the prefix makes substring throw StringIndexOutOfBoundsException, which neither
			// catch clause handles.
			String prefix = getProcessorInfo().getName() + "." + assetId + ".";
			
			for (Map.Entry<String, String> entry : properties.entrySet()) {
				  String key = entry.getKey().substring(prefix.length());
				  String val = entry.getValue();
			     // If it is password handle and it is encrypted, decrypt it
				  if (key.contains("password")) {
						// The match is a case-sensitive substring test, so only keys containing
						// lowercase "password" are checked. Values not recognized as encrypted are
						// kept as given.
						boolean encrypted = DynamicVariablesEncryptor.instance().isEncrypted(val);
						if (encrypted) {
							val = DynamicVariablesEncryptor.instance().decryptData(val);
					 }
				    
			 }	
			   configProperties.put(key, val);
			}

			// Failures here or in decryption are logged under code 204 and rethrown carrying only
			// the message.
			ConnectorConfigManager.instance().updateAccount(getType(), properties);
			
		} catch (ConnectorConfigException ce) {
			ManifestProcessorLogger.logError(204, ce.getMessage());
			throw new DynamicVariablesConfigException(ce.getMessage());
		} catch (DynamicVariablesEncryptionException se) {
			ManifestProcessorLogger.logError(204, se.getMessage());
			throw new DynamicVariablesConfigException(se.getMessage());
		}
		
		// Returns true whenever no exception was thrown.
		return true;
	}

	@Override
	public void removeAsset(String name, Map<String, String> properties) throws DynamicVariablesConfigException {
		// The account to delete is the "connectionName" property when it is non-empty, otherwise
		// the given name.
		String fileName = properties.get("connectionName");
		if (Strings.isEmpty(fileName)) {
			fileName = name;
		}
		try {
			// Any exception, not only config errors, is logged under code 9998 and rethrown
			// wrapped.
			ConnectorConfigManager.instance().deleteAccount(getType(), fileName);
		} catch (Exception e) {
			ManifestProcessorLogger.logError(9998, e);
			throw new DynamicVariablesConfigException(e);
		} 
	}
	@Override
	public List<IAsset> describeAssetProperties(Map<String, String> properties) {

        
	    	
		// This template asset has no id, and every property is built with a null value and
		// default. It describes which properties a new REST account takes.
		SimpleAsset asset = new SimpleAsset(getProcessorInfo().getCategory(), getProcessorInfo().getName(), null, null);
		
		
		SimpleAssetPropertyGroup descriptorGroup = new SimpleAssetPropertyGroup("DISPLAY_REST_RESOURCE", "REST API Descriptor");
		descriptorGroup.addProperty((IAssetProperty) createAssetProperty(NSRestAccount.RESTAccountParam.SOURCE_LOCATION.name(),NSRestAccount.RESTAccountParam.SOURCE_LOCATION.name(),NSRestAccount.RESTAccountParam.SOURCE_LOCATION.getDisplayName(), NSRestAccount.RESTAccountParam.SOURCE_LOCATION.isRequired(), NSRestAccount.RESTAccountParam.SOURCE_LOCATION.isSecure(),null, null, null)); 
		// SOURCE_VERSION is the only property offered a fixed choice, "swagger" or "openapi".
		descriptorGroup.addProperty((IAssetProperty) createAssetProperty(NSRestAccount.RESTAccountParam.SOURCE_VERSION.name(),NSRestAccount.RESTAccountParam.SOURCE_VERSION.name(),NSRestAccount.RESTAccountParam.SOURCE_VERSION.getDisplayName(), NSRestAccount.RESTAccountParam.SOURCE_VERSION.isRequired(), NSRestAccount.RESTAccountParam.SOURCE_VERSION.isSecure(),null, null, Arrays.asList("swagger", "openapi"))); 
		asset.addPropertyGroup(descriptorGroup);
     
		// This group holds the keystore alias, the truststore alias and the key alias.
		SimpleAssetPropertyGroup secureGroup = new SimpleAssetPropertyGroup("DISPLAY_SECURE", "REST Secure ");
		secureGroup.addProperty((IAssetProperty) createAssetProperty(NSRestAccount.RESTAccountParam.KEY_KS_ALIAS.name(),NSRestAccount.RESTAccountParam.KEY_KS_ALIAS.name(),NSRestAccount.RESTAccountParam.KEY_KS_ALIAS.getDisplayName(), NSRestAccount.RESTAccountParam.KEY_KS_ALIAS.isRequired(), NSRestAccount.RESTAccountParam.KEY_KS_ALIAS.isSecure(),null, null, null)); 
		secureGroup.addProperty((IAssetProperty) createAssetProperty(NSRestAccount.RESTAccountParam.KEY_TS_ALIAS.name(),NSRestAccount.RESTAccountParam.KEY_TS_ALIAS.name(),NSRestAccount.RESTAccountParam.KEY_TS_ALIAS.getDisplayName(), NSRestAccount.RESTAccountParam.KEY_TS_ALIAS.isRequired(), NSRestAccount.RESTAccountParam.KEY_TS_ALIAS.isSecure(),null, null, null)); 
		secureGroup.addProperty((IAssetProperty) createAssetProperty(NSRestAccount.RESTAccountParam.KEY_KS_KEY_ALIAS.name(),NSRestAccount.RESTAccountParam.KEY_KS_KEY_ALIAS.name(),NSRestAccount.RESTAccountParam.KEY_KS_KEY_ALIAS.getDisplayName(), NSRestAccount.RESTAccountParam.KEY_KS_KEY_ALIAS.isRequired(), NSRestAccount.RESTAccountParam.KEY_KS_KEY_ALIAS.isSecure(),null, null, null)); 
		asset.addPropertyGroup(secureGroup);
		
		
		
		
	    SimpleAssetPropertyGroup oauthdescriptorGroup = new SimpleAssetPropertyGroup("DISPLAY_REST_OAUTH", "REST OAuth Authentication");
	 	oauthdescriptorGroup.addProperty((IAssetProperty) createAssetProperty(NSRestAccount.RESTAccountParam.KEY_KS_OAUTH.name(),NSRestAccount.RESTAccountParam.KEY_KS_OAUTH.name(),NSRestAccount.RESTAccountParam.KEY_KS_OAUTH.getDisplayName(), NSRestAccount.RESTAccountParam.KEY_KS_OAUTH.isRequired(), NSRestAccount.RESTAccountParam.KEY_KS_OAUTH.isSecure(),null, null, null)); 
	 	asset.addPropertyGroup(oauthdescriptorGroup);
	     
	    
	 	SimpleAssetPropertyGroup apikeyGroup = new SimpleAssetPropertyGroup("DISPLAY_REST_API_KEY", "REST API_KEY ");
	 	apikeyGroup.addProperty((IAssetProperty) createAssetProperty(NSRestAccount.RESTAccountParam.KEY_KS_API_KEY.name(),NSRestAccount.RESTAccountParam.KEY_KS_API_KEY.name(),NSRestAccount.RESTAccountParam.KEY_KS_API_KEY.getDisplayName(), NSRestAccount.RESTAccountParam.KEY_KS_API_KEY.isRequired(), NSRestAccount.RESTAccountParam.KEY_KS_API_KEY.isSecure(),null, null, null)); 
	 	asset.addPropertyGroup(apikeyGroup);
		
	 	
	 	
		SimpleAssetPropertyGroup basicauthGroup = new SimpleAssetPropertyGroup("DISPLAY_REST_BASIC_AUTH", "REST Basic Authentication");
		basicauthGroup.addProperty((IAssetProperty) createAssetProperty(NSRestAccount.RESTAccountParam.KEY_BASIC_USERNAME.name(),NSRestAccount.RESTAccountParam.KEY_BASIC_USERNAME.name(),NSRestAccount.RESTAccountParam.KEY_BASIC_USERNAME.getDisplayName(), NSRestAccount.RESTAccountParam.KEY_BASIC_USERNAME.isRequired(), NSRestAccount.RESTAccountParam.KEY_BASIC_USERNAME.isSecure(),null, null, null)); 
		basicauthGroup.addProperty((IAssetProperty) createAssetProperty(NSRestAccount.RESTAccountParam.KEY_BASIC_PASSWORD.name(),NSRestAccount.RESTAccountParam.KEY_BASIC_PASSWORD.name(),NSRestAccount.RESTAccountParam.KEY_BASIC_PASSWORD.getDisplayName(), NSRestAccount.RESTAccountParam.KEY_BASIC_PASSWORD.isRequired(), NSRestAccount.RESTAccountParam.KEY_BASIC_PASSWORD.isSecure(),null, null, null)); 
		asset.addPropertyGroup(basicauthGroup);
		
		// The result is always a single-element list.
		List<IAsset> descriptorDefinitionList = new ArrayList<>();
		descriptorDefinitionList.add(asset);
	
		
	   
		
        return descriptorDefinitionList;
    }
	
	/**
	 * Builds a string property whose id and key are passed separately; callers here pass the enum
	 * name for both. Each possible value becomes an option whose label equals its value, a null
	 * list adds none, and variable substitution is always turned off.
	 */
	private StringProperty createAssetProperty(final String id, final String key, final String name, boolean required, boolean secure,final String value, final String defaultValue, final List<String> possibleValues) {
        final StringProperty property = new StringProperty(id, key, name, required, secure);
        property.setDefaultValue(defaultValue);
        property.setValue(value);
       if(possibleValues != null ) {
        for (int i=0; i< possibleValues.size(); i++) {
        	 
        	 property.addPossibleValue(new StringValueOption(possibleValues.get(i), possibleValues.get(i)));
        }
       }
        property.setAllowVariableSubstitution(false);
        return property;
    }
	
	@Override
	public IAsset describeAsset(final String assetId) throws DynamicVariablesConfigException {
		// Null or empty ids are rejected before any namespace lookup.
		if (Strings.isEmpty(assetId)) {
			throw new DynamicVariablesConfigException("Asset Id cannot be null or empty.");
	    }
		
		
		final NSNode node = Namespace.current().getNode(NSAccount.getNamespaceFromAssetId(assetId));
		// Fails when the node is missing or its subtype is not the REST account subtype. This
		// comparison is exact, whereas listAssets ignores case.
		if(node ==null || !NSRestAccount.subType.equals(node.getNodeTypeObj().getSubType())) {
			throw new DynamicVariablesConfigException("Asset Id is either invalid or no REST account exist with this assetId.");
		}
				
		// getSpecificAccountNode turns the generic account node into the REST-specific one so its
		// settings can be read as IData.
		NSRestAccount restAccount = (NSRestAccount)BaseConnector.getSpecificAccountNode((NSAccount) node);
		IData restData = restAccount.getAsData();
		// The asset id fills both of the last two constructor arguments.
		SimpleAsset restAsset = new SimpleAsset(getProcessorInfo().getCategory(), getProcessorInfo().getName(), assetId, assetId);
		
		SimpleAssetPropertyGroup descriptorGroup = new SimpleAssetPropertyGroup("DISPLAY_REST_RESOURCE", "REST API Descriptor");
		// Each value is read from the account data under the parameter's enum name. A missing key
		// gives null through IDataUtil.getString.
		descriptorGroup.addProperty((IAssetProperty) createAssetProperty(NSRestAccount.RESTAccountParam.SOURCE_LOCATION.name(),NSRestAccount.RESTAccountParam.SOURCE_LOCATION.name(),NSRestAccount.RESTAccountParam.SOURCE_LOCATION.getDisplayName(), NSRestAccount.RESTAccountParam.SOURCE_LOCATION.isRequired(), NSRestAccount.RESTAccountParam.SOURCE_LOCATION.isSecure(),IDataUtil.getString(restData.getCursor(), NSRestAccount.RESTAccountParam.SOURCE_LOCATION.name()), null, null)); 
		descriptorGroup.addProperty((IAssetProperty) createAssetProperty(NSRestAccount.RESTAccountParam.SOURCE_VERSION.name(),NSRestAccount.RESTAccountParam.SOURCE_VERSION.name(),NSRestAccount.RESTAccountParam.SOURCE_VERSION.getDisplayName(), NSRestAccount.RESTAccountParam.SOURCE_VERSION.isRequired(), NSRestAccount.RESTAccountParam.SOURCE_VERSION.isSecure(),IDataUtil.getString(restData.getCursor(), NSRestAccount.RESTAccountParam.SOURCE_VERSION.name()), null, Arrays.asList("swagger", "openapi"))); 
		restAsset.addPropertyGroup(descriptorGroup);
     
		
		SimpleAssetPropertyGroup secureGroup = new SimpleAssetPropertyGroup("DISPLAY_SECURE", "REST Secure ");
		secureGroup.addProperty((IAssetProperty) createAssetProperty(NSRestAccount.RESTAccountParam.KEY_KS_ALIAS.name(),NSRestAccount.RESTAccountParam.KEY_KS_ALIAS.name(),NSRestAccount.RESTAccountParam.KEY_KS_ALIAS.getDisplayName(), NSRestAccount.RESTAccountParam.KEY_KS_ALIAS.isRequired(), NSRestAccount.RESTAccountParam.KEY_KS_ALIAS.isSecure(), IDataUtil.getString(restData.getCursor(), NSRestAccount.RESTAccountParam.KEY_KS_ALIAS.name()),null, null)); 
		secureGroup.addProperty((IAssetProperty) createAssetProperty(NSRestAccount.RESTAccountParam.KEY_TS_ALIAS.name(),NSRestAccount.RESTAccountParam.KEY_TS_ALIAS.name(),NSRestAccount.RESTAccountParam.KEY_TS_ALIAS.getDisplayName(), NSRestAccount.RESTAccountParam.KEY_TS_ALIAS.isRequired(), NSRestAccount.RESTAccountParam.KEY_TS_ALIAS.isSecure(), IDataUtil.getString(restData.getCursor(), NSRestAccount.RESTAccountParam.KEY_TS_ALIAS.name()), null, null)); 
		secureGroup.addProperty((IAssetProperty) createAssetProperty(NSRestAccount.RESTAccountParam.KEY_KS_KEY_ALIAS.name(),NSRestAccount.RESTAccountParam.KEY_KS_KEY_ALIAS.name(),NSRestAccount.RESTAccountParam.KEY_KS_KEY_ALIAS.getDisplayName(), NSRestAccount.RESTAccountParam.KEY_KS_KEY_ALIAS.isRequired(), NSRestAccount.RESTAccountParam.KEY_KS_KEY_ALIAS.isSecure(),IDataUtil.getString(restData.getCursor(), NSRestAccount.RESTAccountParam.KEY_KS_KEY_ALIAS.name()), null, null)); 
		restAsset.addPropertyGroup(secureGroup);
		
		
		
		SimpleAssetPropertyGroup oauthdescriptorGroup = new SimpleAssetPropertyGroup("DISPLAY_REST_OAUTH", "REST OAuth Authentication");
	 	oauthdescriptorGroup.addProperty((IAssetProperty) createAssetProperty(NSRestAccount.RESTAccountParam.KEY_KS_OAUTH.name(),NSRestAccount.RESTAccountParam.KEY_KS_OAUTH.name(),NSRestAccount.RESTAccountParam.KEY_KS_OAUTH.getDisplayName(), NSRestAccount.RESTAccountParam.KEY_KS_OAUTH.isRequired(), NSRestAccount.RESTAccountParam.KEY_KS_OAUTH.isSecure(),IDataUtil.getString(restData.getCursor(), NSRestAccount.RESTAccountParam.KEY_KS_OAUTH.name()), null, null)); 
	 	restAsset.addPropertyGroup(oauthdescriptorGroup);
	     
	    
	 	SimpleAssetPropertyGroup apikeyGroup = new SimpleAssetPropertyGroup("DISPLAY_REST_API_KEY", "REST API_KEY ");
	 	apikeyGroup.addProperty((IAssetProperty) createAssetProperty(NSRestAccount.RESTAccountParam.KEY_KS_API_KEY.name(),NSRestAccount.RESTAccountParam.KEY_KS_API_KEY.name(),NSRestAccount.RESTAccountParam.KEY_KS_API_KEY.getDisplayName(), NSRestAccount.RESTAccountParam.KEY_KS_API_KEY.isRequired(), NSRestAccount.RESTAccountParam.KEY_KS_API_KEY.isSecure(),IDataUtil.getString(restData.getCursor(), NSRestAccount.RESTAccountParam.KEY_KS_API_KEY.name()), null, null)); 
	 	restAsset.addPropertyGroup(apikeyGroup);
		
	 	
	 	
		SimpleAssetPropertyGroup basicauthGroup = new SimpleAssetPropertyGroup("DISPLAY_REST_BASIC_AUTH", "REST Basic Authentication");
		basicauthGroup.addProperty((IAssetProperty) createAssetProperty(NSRestAccount.RESTAccountParam.KEY_BASIC_USERNAME.name(),NSRestAccount.RESTAccountParam.KEY_BASIC_USERNAME.name(),NSRestAccount.RESTAccountParam.KEY_BASIC_USERNAME.getDisplayName(), NSRestAccount.RESTAccountParam.KEY_BASIC_USERNAME.isRequired(), NSRestAccount.RESTAccountParam.KEY_BASIC_USERNAME.isSecure(), IDataUtil.getString(restData.getCursor(), NSRestAccount.RESTAccountParam.KEY_BASIC_USERNAME.name()),null, null)); 
		// The basic-auth password is read like any other key, with its secure flag taken from the
		// parameter definition.
		basicauthGroup.addProperty((IAssetProperty) createAssetProperty(NSRestAccount.RESTAccountParam.KEY_BASIC_PASSWORD.name(),NSRestAccount.RESTAccountParam.KEY_BASIC_PASSWORD.name(),NSRestAccount.RESTAccountParam.KEY_BASIC_PASSWORD.getDisplayName(), NSRestAccount.RESTAccountParam.KEY_BASIC_PASSWORD.isRequired(), NSRestAccount.RESTAccountParam.KEY_BASIC_PASSWORD.isSecure(), IDataUtil.getString(restData.getCursor(), NSRestAccount.RESTAccountParam.KEY_BASIC_PASSWORD.name()), null, null)); 
		restAsset.addPropertyGroup(basicauthGroup);
		
	  
		// The groups are added in the same order as in describeAssetProperties.
		return restAsset;
	 
	 
	}

	@Override
	public List<? extends IAsset> listAssets() throws DynamicVariablesConfigException {
		List<SimpleAsset> assetList = new ArrayList<SimpleAsset>();
		try {
			// Scans every package the server knows about. Disabled packages and those whose name
			// starts with "Wm" are skipped.
			com.wm.app.b2b.server.Package[] allPkgs = PackageManager.getAllPackages();
			NSNode node;
			String assetId=null;
			
			
			for (com.wm.app.b2b.server.Package pkg : allPkgs) {
				if (!pkg.isEnabled() || pkg.getName().startsWith("Wm")){
					continue;
				}
				
				Vector<NSNode> result = Namespace.current().getNodes(pkg);
				for (int i = 0; i < result.size(); i++) {
					node = (NSNode) result.get(i);
					if (node != null && node instanceof NSAccount) {
						NSAccount account = (NSAccount) node;
						String nodeSubType = account.getNodeTypeObj().getSubType();
						// The subtype is compared ignoring case. Each matching account's full
						// namespace name becomes its asset id, and its package name is recorded as
						// source metadata.
						if (nodeSubType.equalsIgnoreCase(NSRestAccount.subType)) {
							assetId = account.getNSName().getFullName();
							SimpleAsset asset = new SimpleAsset(getType(), account.getDisplayName(), assetId, null, nodeSubType);
							asset.addSourceMetadata(AssetConstants.PACKAGE_NAME_KEY, pkg.getName());
							
							assetList.add(asset);
						}
				   }
				}
			}
		} catch (Exception e) {
			// Any failure during the scan discards partial results and is rethrown with only the
			// message.
			throw new DynamicVariablesConfigException("List Assets Error:  " + e.getMessage());
		}
		return assetList;
	}
}
