/*
 * Moves JNDI aliases between a server and a deployment archive, in both directions. extract asks
 * JNDIConfigurationManager for the alias names under the server root. For each alias it records
 * the provider URL, failover list, principal and credential as properties, removes those keys from
 * the alias data, adds keystore and truststore references, and stores the rest in the archive.
 * extractForDynamicVariables does the same and also exposes a fixed set of fields and the
 * otherProps lines as properties. deploy loads the stored data and marks each alias as new or
 * existing. It flags a credential change by comparing against passwdMap, which deploy fills first,
 * then overlays the properties and calls setJNDIAliasData.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerExportParams;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.server.jndi.JNDIConfigurationManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Strings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class JNDIAliasDeployerImpl extends AbstractDeployerImpl {
	private static final String ALIAS_NAME_KEY = "aliasName";
	
	/**
	 * Keys exposed as properties only on the dynamic-variable path; the set is filled once in the
	 * constructor, and because it is a HashSet the properties are added in no fixed order.
	 */
	private final Set<String> dynamicVariableFields;
	
	public JNDIAliasDeployerImpl() {
		this.dynamicVariableFields = new HashSet<String>();
		this.dynamicVariableFields.add("description"); 
		this.dynamicVariableFields.add("java.naming.factory.initial"); 
		this.dynamicVariableFields.add("java.naming.provider.url");
		this.dynamicVariableFields.add("is.jndiAlias.java.naming.provider.url.failoverList");
		this.dynamicVariableFields.add("java.naming.security.principal");
		this.dynamicVariableFields.add("java.naming.security.credentials"); 
		this.dynamicVariableFields.add("keyStoreAlias");
		this.dynamicVariableFields.add("keyAlias");
		this.dynamicVariableFields.add("keyStoreFormatProp");
		this.dynamicVariableFields.add("keyStorePwdProp");
		this.dynamicVariableFields.add("privateKeyProp");
		this.dynamicVariableFields.add("trustStorePwdProp");
		this.dynamicVariableFields.add("trustStoreProp");
		this.dynamicVariableFields.add("trustStoreAlias");
		this.dynamicVariableFields.add("keyStoreProp");
		this.dynamicVariableFields.add("grouprootdn");		
	}
	

	@Override
	public String getAssetImplementationType() {
		return "isjndialias";
	}

	

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return fileHandler.getResources().getConfigFile("jndi");
	}

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages)
			throws DeployerException {

		ArrayList<ComponentConfig> jndiCfgs = new ArrayList<ComponentConfig>();
		File rootDir = fileHandler.getResources().getRootDir();
		JNDIConfigurationManager jndiMgr = JNDIConfigurationManager.getInstance(rootDir);
		String[] jndiAliasNames = jndiMgr.getJNDIAliasNames();
		int successCount = 0;
		int failCount = 0;
		for (int i = 0; i < jndiAliasNames.length; i++) {
			ComponentConfig config = null;
			try {
				String jndiAliasName = jndiAliasNames[i];
				IData jndiAliasData = jndiMgr.getAsData(jndiAliasName);
				config = createComponentConfigForJNDIAlias(jndiAliasName);
				addSubstitutableParameters(jndiAliasName,jndiAliasData, config, false);
				addDependency(config, jndiAliasData);
				addDataToZipFile(jndiAliasData, config.getName(), fileHandler);
				jndiCfgs.add(config);
				successCount++;
			} catch(Exception ex) {
				handleErrorOnExtract(messages, ex, config);
                failCount++;
			}
		}
		handleSummaryOnExtract(messages, successCount, failCount);
		return jndiCfgs;
	}
	
	private void addDependency(ComponentConfig componentConfig, IData jndiAliasData) {
		IDataCursor cursor = jndiAliasData.getCursor();
		// getNonEmptyString yields null for a missing or empty value, so no reference is added in
		// that case.
		String keyStoreAlias = IDataUtil.getNonEmptyString(cursor, "keyStoreAlias");
		if (keyStoreAlias != null)
			KeystoreAliasDeployerImpl.addKeystoreAliasReference(componentConfig, keyStoreAlias);
		String trustStoreAlias = IDataUtil.getNonEmptyString(cursor, "trustStoreAlias");
		if (trustStoreAlias != null)
			TruststoreAliasDeployerImpl.addTruststoreAliasReference(componentConfig, trustStoreAlias);
		cursor.destroy();
	}

	@Override
	protected String getOutputFolderName() {
		return "jndi";
	}

	@Override
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages)
			throws DeployerException {
		List<ComponentConfig> components = compositeConfig.getComponents(this.getAssetImplementationType());
		// Same literal that getOutputFolderName returns, which is where extract wrote the data.
		String dirNm = "jndi";
		int successCount = 0;
		int failCount = 0;
		// Null when the service output has no aliasDataAry, in which case every incoming alias is
		// marked new.
		IData[] serverJNDIAliases = getServerJNDIAliases();
		List<String> aliasList = new ArrayList<String>();
		if (serverJNDIAliases != null) {
			for (int i = 0; i < serverJNDIAliases.length; i++) {
				IData jndiAlias = serverJNDIAliases[i];
				IDataCursor idc = jndiAlias.getCursor();
				String aliasName = IDataUtil.getString(idc, "aliasName");
				aliasList.add(aliasName);
				try {
					// Caches each existing alias's current credential by name. A failed lookup is
					// only logged, and that alias then has no entry, so any deployed credential
					// compares as changed. The map is an instance field and is not cleared between
					// deploy calls.
					passwdMap.put(aliasName, retrieveSecurityCredential(aliasName));
				}catch(Exception e) {
					Server.logError(e);
				}
				idc.destroy();
			}
		}
		for (ComponentConfig component : components) {
			try {
				IData newJNDIAliasData = getJNDIDetailsFromComponent(component, fileHandler, dirNm);
				IDataCursor ccCursor=newJNDIAliasData.getCursor();
				String newJNDIAliasName=IDataUtil.getString(ccCursor, "aliasName");
				// The service receives the flags as the strings true and false, not as booleans.
				if (aliasList.contains(newJNDIAliasName))
					IDataUtil.put(ccCursor, "isNew", "false");
				else
					IDataUtil.put(ccCursor, "isNew", "true");
				// The stored key aliasName is renamed to jndiAliasName, the input name the set
				// service expects.
				IDataUtil.remove(ccCursor, "aliasName");
				IDataUtil.put(ccCursor, "jndiAliasName",newJNDIAliasName);
				List<PropertyConfig> properties = component.getProperties();
				for (PropertyConfig propertyConfig : properties) {
					// passwordChanged is only ever set to true; when the credential matches the
					// cached one, the key is left absent.
					if (propertyConfig.getName().equals("securityCredentials")) {
						String newPasswd = propertyConfig.getValue();
						if (!newPasswd.equals(passwdMap.get(newJNDIAliasName)))
							IDataUtil.put(ccCursor, "passwordChanged", "true");
					}
					// Each property overwrites the same-named key, restoring the connection fields
					// that were removed from the data at extract time.
					IDataUtil.put(ccCursor, propertyConfig.getName(), propertyConfig.getValue());
				}
				String ksAlias = IDataUtil.getNonEmptyString(ccCursor, "keyStoreAlias");
				String tsAlias = IDataUtil.getNonEmptyString(ccCursor, "trustStoreAlias");
				// A non-empty keystore or truststore alias turns on both SSL flags; otherwise
				// neither is set.
				if (ksAlias != null || tsAlias != null) {
					IDataUtil.put(ccCursor, "isSSL", "Yes");
					IDataUtil.put(ccCursor, "isDeploy", "Yes");
				}
				ccCursor.destroy();
				this.executeService(this.getServiceInterfaceName(), "setJNDIAliasData", newJNDIAliasData, component, messages);
				successCount++;
			}
			catch (Exception ex) {
				this.handleErrorOnDeploy(messages, ex, component);
                failCount++;
			}	
		}
		this.handleSummaryOnDeploy(messages, successCount, failCount);
	}
	
	/**
	 * Filled by deploy with credentials keyed by alias name.
	 */
	Map<String,String> passwdMap=new HashMap<>();
	private void addSubstitutableParameters(String aliasName, IData aliasData, ComponentConfig config, boolean isForDynamicVariables) throws PasswordManagerException {
		IDataCursor cur = aliasData.getCursor();
		String providerURL = IDataUtil.getString(cur, "providerURL");
		String failOverURLList = IDataUtil.getString(cur, "providerURLFailoverList");
		String secPrincipal = IDataUtil.getString(cur, "securityPrincipal");
		// The credential comes from the password manager by handle, not from aliasData.
		String secCredential = retrieveSecurityCredential(aliasName);
		config.addProperty(new PropertyConfig("providerURL", (providerURL != null) ? providerURL : "", getDisplayName("providerURL")));
		config.addProperty(new PropertyConfig("providerURLFailoverList", (failOverURLList != null) ? failOverURLList : "", getDisplayName("providerURLFailoverList")));
		config.addProperty(new PropertyConfig("securityPrincipal", (secPrincipal != null) ? secPrincipal : "", getDisplayName("securityPrincipal")));
		// Unlike the other three properties, a null credential is not turned into an empty string;
		// it is marked secure.
		PropertyConfig propConfig = new PropertyConfig("securityCredentials", secCredential, getDisplayName("securityCredentials"));
		propConfig.setSecure(true);
		config.addProperty(propConfig);
		// These removals act on the caller's IData before addDataToZipFile runs, so the archived
		// data holds these values only as properties.
		IDataUtil.remove(cur, "providerURL");
		IDataUtil.remove(cur, "providerURLFailoverList");
		IDataUtil.remove(cur, "securityPrincipal");
		IDataUtil.remove(cur, "securityCredentials");
		if(isForDynamicVariables) {
			// Runs after the removals; missing or empty fields give a null value, and these
			// properties use the constructor without a display name.
			this.dynamicVariableFields.forEach(field -> {				
				config.addProperty(new PropertyConfig(field, IDataUtil.getNonEmptyString(cur, field)));		
			});
			String otherProps = IDataUtil.getString(cur, "otherProps");
			if(!Strings.isEmpty(otherProps)) {
				// Each line is split at its first equals sign, so a=b=c gives the name a and the
				// value b=c.
				Arrays.stream(otherProps.split("\n")).forEach(prop -> {
					config.addProperty(new PropertyConfig(prop.substring(0, prop.indexOf('=')), prop.substring(prop.indexOf('=') + 1)));
				});
			}
		}
		cur.destroy();
	}


	private String retrieveSecurityCredential(String jndiAliasName) throws PasswordManagerException {
		// For an alias named orders, the handle is jndi_orders_credsHandle.
		String handle = (new StringBuffer("jndi_")).append(jndiAliasName).append("_credsHandle").toString();
		return DeployerUtils.retrievePasswordFromHandle(handle);
	}

	private ComponentConfig createComponentConfigForJNDIAlias(String jndiAliasName){
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(
				DeployerUtils.formRuntimeComponentName("JNDIAlias", jndiAliasName),
				this.getAssetImplementationType());
		componentCfg.setDisplayName(jndiAliasName);
		return componentCfg;
	}

	private IData[] getServerJNDIAliases() throws DeployerException{
		IData[] jndiAliases = null;
		// The service is called with empty input, and the aliases are read from aliasDataAry in
		// its output.
		IData pipeline = executeService(this.getServiceInterfaceName(), "getJNDIAliasData", IDataFactory.create());
		IDataCursor cursor = pipeline.getCursor();
		if (cursor.first("aliasDataAry")) {
			jndiAliases = (IData[]) cursor.getValue();
		}
		return jndiAliases;
	}

	private IData getJNDIDetailsFromComponent(ComponentConfig component, FileHandler fileHandler, String dirNm) throws DeployerException, IOException {
		// The data file name is derived from the component name, the same name extract used when
		// writing the archive entry.
		String fileNm = fileHandler.getDataFileName(component.getName());
		return fileHandler.getFileAsIData(dirNm, fileNm);
	}

	public static void addJNDIAliasReference(ComponentConfig componentConfig, String jndiAlias) {
		// A null or empty alias adds no reference.
		if (!Strings.isEmpty(jndiAlias))
			componentConfig.addReference(jndiAlias,
				DeployerUtils.formRuntimeComponentName("JNDIAlias", jndiAlias),
				jndiAlias, "run");
	}

	@Override
	protected boolean assetExists(String assetName) {
		// Uses the configuration manager instance obtained without a root directory, unlike
		// extract.
		JNDIConfigurationManager configManager = JNDIConfigurationManager.getInstance();
		return configManager.containsJNDIConfiguration(assetName);
	}


	@Override
	protected void deleteAsset(String assetId, String jndiAliasName, List<AcdlReportMessage> messages) throws DeployerException {
		IData outData = executeService(this.getServiceInterfaceName(), "deleteJNDIAliasData", IDataFactory.create(new Object[][] { { "jndiAliasName", jndiAliasName } }));
		this.addDeleteMessageFromIData(messages, outData, "message", assetId);
	}


	@Override
	protected String getServiceInterfaceName() {
		return "wm.server.jndi";
	}


	@Override
	public Function<DeployerExportParams, List<ComponentConfig>> extractForDynamicVariables()
			throws DeployerException {
		// The work is deferred until the returned function is applied; the file handler and
		// messages come from its argument.
		return (deployerExportParams) -> {
			ArrayList<ComponentConfig> jndiCfgs = new ArrayList<ComponentConfig>();
			FileHandler fileHandler = deployerExportParams.getFileHandler();
			File rootDir = fileHandler.getResources().getRootDir();
			JNDIConfigurationManager jndiMgr = JNDIConfigurationManager.getInstance(rootDir);
			String[] jndiAliasNames = jndiMgr.getJNDIAliasNames();
			int successCount = 0;
			int failCount = 0;
			for (int i = 0; i < jndiAliasNames.length; i++) {
				ComponentConfig config = null;
				try {
					String jndiAliasName = jndiAliasNames[i];
					IData jndiAliasData = jndiMgr.getAsData(jndiAliasName);
					config = createComponentConfigForJNDIAlias(jndiAliasName);
					// Same steps as extract, but with dynamic-variable properties enabled.
					addSubstitutableParameters(jndiAliasName,jndiAliasData, config, true);
					addDependency(config, jndiAliasData);
					addDataToZipFile(jndiAliasData, config.getName(), fileHandler);
					jndiCfgs.add(config);
					successCount++;
				} catch(Exception ex) {
					handleErrorOnExtract(deployerExportParams.getMessages(), ex, config);
	                failCount++;
				}
			}
			handleSummaryOnExtract(deployerExportParams.getMessages(), successCount, failCount);
			return jndiCfgs;
		};

	}

}
