/*
 * Manages REST connector accounts, per-operation consumer services and whole connectors in the
 * server namespace, driven by Swagger 2 or OpenAPI 3 descriptors. createAccount checks the source
 * location and version and moves secret values into the shared outbound password manager, keeping
 * only the returned handles. It then saves an NSRestAccount node. updateAccount rewrites that node
 * the same way. createAction must run after an account exists, since it reads the account's Base64
 * "fileContent" and source version to generate services for one "path - METHOD" operation.
 * createConnector instead reads the source URI directly, serializes it to YAML and invokes a
 * server generation service for every operation.
 */
package com.talrero.is.connectors;

import com.talrero.is.account.RESTAccount;
import com.talrero.is.rest.openapi.APIValidator;
import com.talrero.is.rest.openapi.OpenAPIConnectorBuilder;
import com.talrero.is.rest.openapi.OpenAPIConsumerDoctypeBuilder;
import com.talrero.is.rest.openapi.OpenAPIConsumerRADBuilder;
import com.talrero.is.rest.openapi.OpenAPIData;
import com.talrero.is.rest.swagger.ConsumerData;
import com.talrero.is.rest.swagger.ConsumerDoctypeBuilder;
import com.talrero.is.rest.swagger.ConsumerRADBuilder;
import com.talrero.is.rest.swagger.ConsumerServiceBuilder;
import com.talrero.is.rest.swagger.GenericBuilder;
import com.talrero.is.rest.swagger.SwaggerBuilderException;
import com.talrero.is.rest.swagger.SwaggerValidator;
import com.talrero.is.scaffolding.manifest.ManifestProcessorLogger;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.ws.ns.NSFacade;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSAccount;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRestAccount;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.rsd.SelectedOperations;
import com.wm.net.HTTPMethod;
import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Config;
import com.wm.util.Strings;
import com.wm.util.security.WmSecureString;

import io.swagger.models.HttpMethod;
import io.swagger.models.Path;
import io.swagger.models.Swagger;
import io.swagger.parser.SwaggerParser;
import io.swagger.parser.util.SwaggerDeserializationResult;
import io.swagger.v3.core.util.Yaml;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

/**
 * Connector for REST descriptors; the source version picks between the Swagger and OpenAPI parsers
 * and builder chains in every generating method.
 */
public class RESTConnectorImpl extends BaseConnector {

	
	/**
	 * Matched case-insensitively against SOURCE_VERSION in createAccount; createAction and
	 * createConnector compare the literal "swagger" or "openapi" instead.
	 */
	public static String SWAGGER = "swagger";
	
	public static String OPENAPI = "openapi";
	
	  /**
	   * Keeps the given ConnectorInfo in the field inherited from BaseConnector.
	   */
	  public RESTConnectorImpl(ConnectorInfo connectorInfo)
	  {
		  this.connectorInfo = connectorInfo;  
	  }
	
	/**
	 * One password manager is shared by all instances; create and update store secrets under
	 * handles built by getPasswordHandle.
	 */
	private static PasswordManager passwordManager = OutboundPasswordManager.getPasswordManager();
	
	/**
	 * Returns the asset id of the newly saved account node, or throws ConnectorConfigException
	 * (message 209) when SOURCE_LOCATION or SOURCE_VERSION is absent.
	 */
	@Override
	public String createAccount(Map<String, String> accountProperties) throws ConnectorConfigException {
			String sourceUri = accountProperties.get(NSRestAccount.RESTAccountParam.SOURCE_LOCATION.name());
			if(sourceUri == null) {
				ManifestProcessorLogger.logError(209, NSRestAccount.RESTAccountParam.SOURCE_LOCATION.name());
				throw new ConnectorConfigException(ManifestProcessorLogger.getMessage(209,  NSRestAccount.RESTAccountParam.SOURCE_LOCATION.name()));
			}
			String sourceVersion = accountProperties.get(NSRestAccount.RESTAccountParam.SOURCE_VERSION.name());
			if(sourceVersion == null) {
				ManifestProcessorLogger.logError(209, NSRestAccount.RESTAccountParam.SOURCE_VERSION.name());
				throw new ConnectorConfigException(ManifestProcessorLogger.getMessage(209,  NSRestAccount.RESTAccountParam.SOURCE_VERSION.name()));
			}
			String nsName = getAccountNSName(accountProperties);
			// The connection map is built before secrets are replaced, so each raw secret is
			// removed from it below and the handle arrives later through the copy of
			// accountProperties.
			IDataMap connectionMap = getConnectionMap(accountProperties, nsName, NSRestAccount.subType);
			
			// Only "swagger" or "openapi" in any letter case passes; for example "OpenAPI" is
			// accepted, while "raml" logs and throws message 208.
			if(!SWAGGER.equalsIgnoreCase(sourceVersion) && !OPENAPI.equalsIgnoreCase(sourceVersion)) {
				ManifestProcessorLogger.logError(208,  sourceVersion);
				throw new ConnectorConfigException(ManifestProcessorLogger.getMessage(208,  sourceVersion));
			}
			// Added before the copy below, so the saved node always records the descriptor role as
			// consumer.
			accountProperties.put("apiDescriptorAs", "consumer");

			try {

				// Each of the three secrets follows the same steps: drop the raw value from the
				// map, store it in the password manager, and put the handle back into
				// accountProperties under the same key.
				String password = accountProperties.get(NSRestAccount.RESTAccountParam.KEY_BASIC_PASSWORD.name());
				if (password != null) {
					connectionMap.remove(NSRestAccount.RESTAccountParam.KEY_BASIC_PASSWORD.name());
					String passwordTokenHandle = getPasswordHandle(NSRestAccount.RESTAccountParam.KEY_BASIC_PASSWORD.name(), nsName);
					passwordManager.storePassword(passwordTokenHandle, new WmSecureString(password));
					accountProperties.put(NSRestAccount.RESTAccountParam.KEY_BASIC_PASSWORD.name(), passwordTokenHandle);
				}

				String oauthToken = accountProperties.get(NSRestAccount.RESTAccountParam.KEY_KS_OAUTH.name());
				if (oauthToken != null) {
					connectionMap.remove(NSRestAccount.RESTAccountParam.KEY_KS_OAUTH.name());
					String oauthTokenHandle = getPasswordHandle(NSRestAccount.RESTAccountParam.KEY_KS_OAUTH.name(), nsName);
					passwordManager.storePassword(oauthTokenHandle, new WmSecureString(oauthToken));
					accountProperties.put(NSRestAccount.RESTAccountParam.KEY_KS_OAUTH.name(), oauthTokenHandle);
				}

				String apiKey = accountProperties.get(NSRestAccount.RESTAccountParam.KEY_KS_API_KEY.name());
				if (apiKey != null) {
					connectionMap.remove(NSRestAccount.RESTAccountParam.KEY_KS_API_KEY.name());
					String apiKeyTokenHandle = getPasswordHandle(NSRestAccount.RESTAccountParam.KEY_KS_API_KEY.name(), nsName);
					passwordManager.storePassword(apiKeyTokenHandle, new WmSecureString(apiKey));
					accountProperties.put(NSRestAccount.RESTAccountParam.KEY_KS_API_KEY.name(), apiKeyTokenHandle);
				}
			} catch (PasswordManagerException e) {
				e.printStackTrace();
			}
			// Merges all account properties, now holding handles in place of stored secrets, into
			// the connection data used to build the node.
			IDataUtil.copy(getAccountDetailsAsIdata(accountProperties), connectionMap.getIData());
			
			NSRestAccount conn = new NSRestAccount(Namespace.current(), connectionMap.getIData());
			try {
				NSFacade.saveNewNSNode(conn);
			} catch (Exception e) {
				throw new ConnectorConfigException("Unable to create connection " + e.getMessage());
			}
			return conn.getAssetId();
	}
	
	/**
	 * Builds "<admin prefix>.<alias>.<tokenType>"; for alias "proj.acct" and KEY_KS_OAUTH this
	 * gives "<prefix>.proj.acct.KEY_KS_OAUTH", so a repeated call for the same account overwrites
	 * the same stored secret.
	 */
	private static String getPasswordHandle(String tokenType, String alias) {
		return OutboundPasswordManager.getPasswordManager().adminHandlePrefix() + '.' + alias + '.' + tokenType;
	}
	
	/**
	 * Loads a Swagger 2 descriptor from a location and returns it re-serialized as YAML; a null
	 * parse result yields null.
	 */
	private String getSwaggerContentAsString(String fileLocation) throws ConnectorConfigException {
		
		String content = null;
		
		SwaggerDeserializationResult result = new SwaggerParser().readWithInfo(fileLocation, null, false);
		
		if (result == null) {
			return null;
		}
		
		List<String> messages = result.getMessages();
		// Any parser message aborts the load; messages are joined by newlines, so ["a", "b"]
		// becomes the exception text "a\nb".
		if(messages != null && !messages.isEmpty()) {
			String[] msgs = messages.toArray(new String[messages.size()]);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < msgs.length; i++) {
				if(i > 0) {
					sb.append("\n");
				}
				sb.append(msgs[i]);
			}
			throw new ConnectorConfigException(sb.toString());
		}
		
		try {
			content = Yaml.mapper().writeValueAsString(result.getSwagger());
		} catch (Exception e) {
			throw new ConnectorConfigException(e.toString());
		}
		
		return content;
	}
	
	/**
	 * Finds the account by the "connectionName" property and writes every given property into its
	 * existing connection data, so keys not supplied keep their old values.
	 */
	@Override
	public void updateAccount(Map<String, String> accountProperties) throws ConnectorConfigException {
		String nsNameAccount = accountProperties.get("connectionName");
		NSAccount node = (NSAccount)Namespace.current().getNode(nsNameAccount);
		IData connecData = node.getConnectionProperties();
		IData accountDetails = getAccountDetailsAsIdata(accountProperties);
		IDataMap assetIDataMap = new IDataMap(accountDetails);

		for (Map.Entry<String, Object> entry : assetIDataMap.entrySet()) {
			try {
				String key = entry.getKey();
				// Secret keys are matched ignoring case, and a null value is stored as an empty
				// string, so the handle always refers to a stored value.
				if (key.equalsIgnoreCase(NSRestAccount.RESTAccountParam.KEY_BASIC_PASSWORD.name())) {
					String password = entry.getValue() == null ? null : entry.getValue().toString();
					if (password == null)
						password = "";
					String passwordTokenHandle = getPasswordHandle(NSRestAccount.RESTAccountParam.KEY_BASIC_PASSWORD.name(), nsNameAccount);
					passwordManager.storePassword(passwordTokenHandle, new WmSecureString(password));
					IDataUtil.put(connecData.getCursor(), key, passwordTokenHandle);
				} else if (key.equalsIgnoreCase(NSRestAccount.RESTAccountParam.KEY_KS_OAUTH.name())) {
					String oauthToken = entry.getValue() == null ? null : entry.getValue().toString();
					if (oauthToken == null)
						oauthToken = "";
					String oauthTokenHandle = getPasswordHandle(NSRestAccount.RESTAccountParam.KEY_KS_OAUTH.name(), nsNameAccount);
					passwordManager.storePassword(oauthTokenHandle, new WmSecureString(oauthToken));
					IDataUtil.put(connecData.getCursor(), key, oauthTokenHandle);
				} else if (key.equalsIgnoreCase(NSRestAccount.RESTAccountParam.KEY_KS_API_KEY.name())) {
					String apiKey = entry.getValue() == null ? null : entry.getValue().toString();
					if (apiKey == null)
						apiKey = "";
					String apiKeyTokenHandle = getPasswordHandle(NSRestAccount.RESTAccountParam.KEY_KS_API_KEY.name(), nsNameAccount);
					passwordManager.storePassword(apiKeyTokenHandle, new WmSecureString(apiKey));
					IDataUtil.put(connecData.getCursor(), key, apiKeyTokenHandle);
				} else {
					IDataUtil.put(connecData.getCursor(), entry.getKey(), entry.getValue());
				}				
			}catch (Exception e) {
				throw new ConnectorConfigException("Connection update Failed. " + nsNameAccount);
			}
		}
	
		// The edited data is set back on the node before the namespace update persists it.
		node.setConnectionProperties(connecData);
		try {
			NSFacade.updateNSNode(node);
		}catch (Exception e) {
			throw new ConnectorConfigException("Connection update Failed. " + nsNameAccount);
		}
	
	}

	/**
	 * Return the Account Details
	 * 
	 * @param accountProperties
	 *            {@link Map<String, String>}
	 * @return {@link IData}
	 */
	private IData getAccountDetailsAsIdata(Map<String, String> accountProperties) {
		IDataMap propertiesMap = new IDataMap();
		// Copies each entry as given, secrets included, into a fresh IData that callers can merge
		// or iterate.
		accountProperties.forEach((key, value) -> propertiesMap.put(key, value));
		return propertiesMap.getIData();
	}
	

	/**
	 * Generates consumer services for the single operation named by serviceName from the
	 * descriptor saved on the account, placing them under
	 * project.<projectName>.<connectorType>.action in the account's package.
	 */
	@Override
	public void createAction(String serviceName, String connectionName, String actionName)
			throws ConnectorConfigException {
		
		NSAccount node = (NSAccount)Namespace.current().getNode(connectionName);
		IData data=node.getAsData();
		IData accountDeatil=node.getConnectionProperties();
		String sourceVersion = IDataUtil.getString(accountDeatil.getCursor(), NSRestAccount.RESTAccountParam.SOURCE_VERSION.name());
		String location = IDataUtil.getString(accountDeatil.getCursor(), NSRestAccount.RESTAccountParam.SOURCE_LOCATION.name());
		String packageName=IDataUtil.getString(data.getCursor(), "node_pkg");
		String connection=IDataUtil.getString(accountDeatil.getCursor(), "connectionName");
		String projectName = IDataUtil.getString(accountDeatil.getCursor(), "projectName");
		String connectorType = IDataUtil.getString(accountDeatil.getCursor(), "connectorType");
		String uriByte=IDataUtil.getString(accountDeatil.getCursor(), "fileContent");
		// The account stores the descriptor as Base64; it is decoded into a String with the
		// platform default charset.
		String apiContent = new String(Base64.getDecoder().decode(uriByte));
		createFolder("project."+projectName+"."+connectorType+".action", packageName);

		Namespace ns = Namespace.current();
		GenericBuilder builder = null;
		// Only "openapi" or "swagger" (any case) selects a builder chain.
		if(sourceVersion.equalsIgnoreCase("openapi")) {
			OpenAPIV3Parser parser = new OpenAPIV3Parser();
			SwaggerParseResult result = parser.readContents(apiContent);
			OpenAPI openAPI = result.getOpenAPI();
			// The validator receives the parser messages as well as the model, so parse problems
			// are reported through validate.
			APIValidator validator = new APIValidator(openAPI, result.getMessages());
			validator.validate();
			// For "/pets - GET" this yields {"/pets": [GET]}, restricting generation to that
			// operation.
			Map<String, Collection<HTTPMethod>> selectedOperations = getSelectedService(serviceName);
			OpenAPIData openAPIData = (OpenAPIData) new OpenAPIData.OpenAPIDataBuilder(ns)
					.setSelectedOperations(selectedOperations)
					.setOpenAPI(openAPI)
					.setUntitledKey("_untitled")
					.setOpenAPIContent(apiContent)
					.setPackage((com.wm.app.b2b.server.Package) ns.getPackage(packageName))
					.setFolder("project."+projectName+"."+connectorType+".action")
					.setRADName(connection)
					.setSwaggerUrl(location)
					.setSourceUri(location)
					.build();

			builder=new OpenAPIConsumerRADBuilder(openAPIData,
					new OpenAPIConnectorBuilder(openAPIData,
							new OpenAPIConsumerDoctypeBuilder(openAPIData)));
		}else if(sourceVersion.equalsIgnoreCase("swagger")) {
			// Both flags default to false when the server properties are unset and are passed into
			// ConsumerData to control numeric type generation.
			boolean generateAsLong = Config.getBooleanProperty(false, "watt.server.rest.generateLong");
			boolean generateAsDouble = Config.getBooleanProperty(false, "watt.server.rest.generateDouble");


			Swagger swaggerModel = new SwaggerParser().parse(apiContent);
			SwaggerValidator swaggerValidator = new SwaggerValidator(apiContent, swaggerModel, true);

			// Validation and operation-existence failures are printed only; generation still
			// proceeds with the parsed model.
			try {
				swaggerValidator.validate();
				swaggerValidator.validateOperationExist(getSelectedService(serviceName));
			} catch (Exception e) {
				e.printStackTrace();
			}
			ConsumerData consumerData = (ConsumerData) new ConsumerData
					.ConsumerDataBuilder(ns)
					.setSwagger(swaggerModel)
					.setGenerateAsLong(generateAsLong)
					.setGenerateAsDouble(generateAsDouble)
					.setSwaggerUrl(location)
					.setPackage((com.wm.app.b2b.server.Package) ns.getPackage(packageName))
					.setFolder("project."+projectName+"."+connectorType+".action")
					.setRADName(connection)
					.setSourceUri(location)
					.setRadVersion("1.0")
					.build();

			// The selected operations are set on the built data object directly rather than
			// through the builder.
			consumerData.setSelectedOperations(getSelectedService(serviceName));

			// The RAD builder wraps the service builder, which wraps the doctype builder; all
			// three share the same ConsumerData.
			builder=new ConsumerRADBuilder(consumerData,
					new ConsumerServiceBuilder(consumerData,
							new ConsumerDoctypeBuilder(consumerData)));
		}
		try {
			builder.build();
		}catch (SwaggerBuilderException e) {
			throw new ConnectorConfigException("Unable to create operation "+serviceName);
		}
		
	}
	
	/**
	 * Turns "path - METHOD" into a one-entry map from path to method collection. For "/pets - GET"
	 * the key is "/pets". For "GET" alone, or a name with more than one separator, the path stays
	 * null while the last part is still taken as the method.
	 */
	private Map<String, Collection<HTTPMethod>> getSelectedService(String serviceName) {
		Map<String, Collection<HTTPMethod>> selectedOprMap = new LinkedHashMap<String, Collection<HTTPMethod>>();
		String[] splitService = serviceName.split(" - ");
		String method = null;
        String path = null;
		if(splitService.length > 0) {
			if(splitService.length == 2) {
				path = splitService[0];
			}
			method = splitService[splitService.length-1];
		}
		String[] methods={method};
		Collection<HTTPMethod> methodList= SelectedOperations.toHTTPMethodCollection(methods);
		// If the method text converts to no HTTP methods, the map is returned empty.
		if (methodList != null && !methodList.isEmpty()) {
			selectedOprMap.put(path, methodList);
		}
		
		return selectedOprMap;
	}

	/**
	 * Returns one IData per REST account in the package, holding assetId, accountName (node name)
	 * and accountNsName (full name); an empty or missing package name throws.
	 */
	@Override
	public List<IData> listAccounts(String packageName) throws ConnectorConfigException {
		List<IData> accounts = new ArrayList<IData>();
		if (Strings.isEmpty(packageName)) {
			throw new ConnectorConfigException("Missing required input packageName :" );
		}
		try {
			com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package)Namespace.current().getPackage(packageName);
			if(pkg == null) {
				throw new ConnectorConfigException("Package does not exist : " + packageName);
			}
			Vector<NSNode> nodes = Namespace.current().getNodes(pkg);
			for (NSNode node : nodes) {
				// Accounts are kept only when their node subtype equals the REST account subtype
				// ignoring case; other node types are skipped.
				if (node != null && node instanceof NSAccount) {
					NSAccount account = (NSAccount) node;
					String nodeSubType =  account.getNodeTypeObj().getSubType().toString();
					if (!Strings.isEmpty(nodeSubType)) {
				        if (nodeSubType.equalsIgnoreCase(NSRestAccount.subType)) {
							IData data = IDataFactory.create();
							IDataMap dataMap = IDataMap.of(data);
							dataMap.put("assetId", account.getAssetId());
							dataMap.put("accountName", account.getNSName().getNodeName().toString());
							dataMap.put("accountNsName",account.getNSName().getFullName());
							accounts.add(dataMap.getIData());
						}
					 }
				}
			}
		} catch (Exception e) {
			throw new ConnectorConfigException("Error in listing Soap connector accounts : " + e.getMessage());
		}
		return accounts;
	}
	
	@Override
	public void deleteAccount(String accountNsName) throws ConnectorConfigException {
		if (Strings.isEmpty(accountNsName)) {
			throw new ConnectorConfigException("Missing required input accountNsName : " + accountNsName);
		}
		
		NSAccount node = (NSAccount)Namespace.current().getNode(accountNsName);
		if(node == null) {
			throw new ConnectorConfigException("Account Node is not found " + accountNsName);
		}
		
		try {
			NSFacade.deleteNSNode(node);
		}catch(Exception e) {
			throw new ConnectorConfigException("Error in deleting the Connection "+e.getMessage());
		}
		
	}
	
	@Override
	public List<ServiceInfo> listOperations(String packageName) throws ConnectorConfigException {
		
		Vector vec = (Vector) Namespace.current().getNodes(new com.wm.app.b2b.server.Package(packageName));
		List<ServiceInfo> resources = new ArrayList<ServiceInfo>();
		for (int i = 0; i != vec.size(); i++) {
			Object obj = vec.get(i);
			if (obj instanceof FlowSvcImpl) {
			NSServiceType servType = ((FlowSvcImpl) obj).getServiceType();
			
			if(servType.getSubtype().equalsIgnoreCase("restConsumer")) {
					ServiceInfo serviceInfo = new ServiceInfo(((FlowSvcImpl) obj).getNSName().getFullName(),
							((FlowSvcImpl) obj).getAsData());
					serviceInfo.setDisplayName(((FlowSvcImpl) obj).getNSName().getNodeName().toString());
					resources.add(serviceInfo);
				}
			}
		}
		return resources;
	}
	
	@Override
	public Map<String, String> fetchAccountProperties(String accountName) throws ConnectorConfigException{
		List<String> accountParam = RESTAccount.getRestConnectionProperties();
		IData connectionProperty = null;
		NSAccount node = (NSAccount)Namespace.current().getNode(accountName);
		if(node != null) {
			connectionProperty = node.getConnectionProperties();
		}
		Map<String, String> map = new HashMap<>();
		for (int i=0;i<accountParam.size();i++) {
			map.put(accountParam.get(i),node == null ? null :ValuesEmulator.getString(connectionProperty,accountParam.get(i)));
		}
		return map;
	}

	@Override
	public void createConnector(IData properties) throws ConnectorConfigException {

		String projectName = IDataUtil.getString(properties.getCursor(), "projectName");
		String packageName = IDataUtil.getString(properties.getCursor(), "packageName");
		String connectorName = IDataUtil.getString(properties.getCursor(), "connectorName");
		IData connectorMetadata = IDataUtil.getIData(properties.getCursor(), "connectorMetadata");
		String sourceUri = IDataUtil.getString(connectorMetadata.getCursor(), NSRestAccount.RESTAccountParam.SOURCE_LOCATION.name());
		if(sourceUri == null) {
			ManifestProcessorLogger.logError(209, NSRestAccount.RESTAccountParam.SOURCE_LOCATION.name());
			throw new ConnectorConfigException(ManifestProcessorLogger.getMessage(209,  NSRestAccount.RESTAccountParam.SOURCE_LOCATION.name()));
		}
		String sourceVersion = IDataUtil.getString(connectorMetadata.getCursor(), NSRestAccount.RESTAccountParam.SOURCE_VERSION.name());
		if(sourceVersion == null) {
			ManifestProcessorLogger.logError(209, NSRestAccount.RESTAccountParam.SOURCE_VERSION.name());
			throw new ConnectorConfigException(ManifestProcessorLogger.getMessage(209,  NSRestAccount.RESTAccountParam.SOURCE_VERSION.name()));
		}

		IDataMap map = new IDataMap();
		map.put("packageName", packageName);
		map.put("radName", connectorName);
		map.put("sourceUri", sourceUri);
		// Generated assets go under project.<projectName>.rest.connectors, the deepest folder
		// created by the next call.
		map.put("folderName","project."+projectName+".rest.connectors");
		// Folders are created before generation, so they remain even when generation later fails.
		createConnectorPackageStructure("rest",projectName,packageName);

		try {
			// Any version other than "swagger" ignoring case, including unknown values, takes the
			// OpenAPI branch.
			if(sourceVersion.equalsIgnoreCase("swagger")) {
				map.put("swaggerContent", getSwaggerContentAsString(sourceUri));
				map.put("swaggerUrl", sourceUri);

				// The source is read a second time here to list its paths, so every operation in
				// the descriptor is selected.
				SwaggerDeserializationResult result = new SwaggerParser().readWithInfo(sourceUri);
				List<String> selectedService = new ArrayList<>();
				Map<String, Collection<HTTPMethod>> selectedOperations = new LinkedHashMap<>();

				if(result!=null && result.getSwagger()!=null && result.getSwagger().getPaths()!=null) {
					Set<Map.Entry<String, Path>> entrySet = result.getSwagger().getPaths().entrySet();
					for (Map.Entry<String, Path> entry : entrySet) {
						String key = entry.getKey();
						Path value = entry.getValue();
						Set<HttpMethod> httpMethods = value.getOperationMap().keySet();
						// Each Swagger method maps to the HTTPMethod constant of the same name,
						// e.g. GET to GET; a name with no matching constant throws
						// IllegalArgumentException, which the catch below wraps.
						selectedOperations.put(key, httpMethods.stream().map((httpMethod) -> HTTPMethod.valueOf(httpMethod.name())).collect(Collectors.toSet()));
					}
				}
				map.put("selectedOperation", selectedOperations);
				Service.doInvoke((NSName) NSName.create("wm.server.swagger:generateSwaggerConsumer"), (IData) map.getIData());
			}else{
				map.put("openapiContent", getOpenAPIContentAsString(sourceUri));
				map.put("openapiUrl", sourceUri);
				Service.doInvoke((NSName)NSName.create("wm.server.openapi:generateConsumer"),(IData)map.getIData());
			}

		} catch (Exception e) {
			throw new ConnectorConfigException(e.getMessage());
		}
	}

	/**
	 * For ("rest", "shop", "ShopPkg") it creates project.shop, then project.shop.rest, then
	 * project.shop.rest.connectors, parent before child.
	 */
	private void createConnectorPackageStructure(String connectorType, String projectAlias, String packageName){
		String nsName = "project."+projectAlias;
		createFolder(nsName,packageName);
		nsName = nsName + "."+ connectorType;
		createFolder(nsName,packageName);
		nsName = nsName + ".connectors";
		createFolder(nsName,packageName);

	}

	/**
	 * Loads an OpenAPI 3 descriptor from a location and returns it as YAML, following the same
	 * null-result and message-joining rules as the Swagger loader.
	 */
	private String getOpenAPIContentAsString(String fileLocation) throws ConnectorConfigException {

		String content = null;

		SwaggerParseResult result = new OpenAPIV3Parser().readLocation(fileLocation, null, null);

		if (result == null) {
			return null;
		}

		List<String> messages = result.getMessages();
		if(messages != null && !messages.isEmpty()) {
			String[] msgs = messages.toArray(new String[messages.size()]);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < msgs.length; i++) {
				if(i > 0) {
					sb.append("\n");
				}
				sb.append(msgs[i]);
			}
			throw new ConnectorConfigException(sb.toString());
		}

		try {
			content = Yaml.mapper().writeValueAsString(result.getOpenAPI());
		} catch (Exception e) {
			throw new ConnectorConfigException(e.toString());
		}

		return content;
	}

}
