/*
 * Turns each configured LDAP server into a deployer component and back again, and can delete or
 * look up a server by asset name. On extract, the server's url, principal and credential become
 * component properties, and the rest of its data is stored under the component's name. On deploy,
 * that stored data is read back, the properties are put over it, and it is passed to the
 * addConfiguredServer service. Asset names are the url without its scheme plus a 1-based position,
 * so they tie to the server's position in the manager's list. The general cache settings are added
 * as one extra component only in the dynamic-variable export.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerExportParams;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.server.ldap.ConfiguredServer;
import com.wm.app.b2b.server.ldap.LDAPUserManagerV2;
import com.wm.app.b2b.server.ldap.resources.LDAPBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.function.Function;

public class LDAPConfigurationDeployerImpl extends AbstractDeployerImpl {
	
	private static final String LDAP_DISPLAY_NAME_PREFIX = "LDAP Directory ";
	private static final String LDAP_CONFIG_FILE = "ldap.cnf";
	private static final String PASSWORD_KEY = "password";
	private static final String ORDER_KEY = "order";
	
	/**
	 * Server fields that become dynamic properties, only in the dynamic-variable export; HashSet
	 * gives them no fixed order.
	 */
	private static final Set<String> dynamicVariableFields = new HashSet<String>();
	static {
		dynamicVariableFields.add("timeout");
		dynamicVariableFields.add("poolmin");
		dynamicVariableFields.add("poolmax");
		dynamicVariableFields.add("useaf");
		dynamicVariableFields.add("dnprefix");
		dynamicVariableFields.add("dnsuffix");
		dynamicVariableFields.add("uidprop");
		dynamicVariableFields.add("userrootdn");
		dynamicVariableFields.add("usecaching");
		dynamicVariableFields.add("useremail");
		dynamicVariableFields.add("group");
		dynamicVariableFields.add("mattr");
		dynamicVariableFields.add("gidprop");
		dynamicVariableFields.add("grouprootdn");
	}
	
	/**
	 * Returns the implementation type for this deployer configuration
	 */
	@Override
	public String getAssetImplementationType() {
		return "isldapdirectory";
	}

	/**
	 * Builds one component per configured server, using the live manager if there is one, else a
	 * manager loaded offline from ldap.cnf in the file handler's resources.
	 */
	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {

		ArrayList<ComponentConfig> ldapCfgs = new ArrayList<ComponentConfig>();
		
		// get the LDAP configuration first
		LDAPUserManagerV2 ldapMgr = LDAPUserManagerV2.getInstance();
		if (null == ldapMgr) {
			ldapMgr = new LDAPUserManagerV2();	
			ldapMgr.initializeOffline(fileHandler.getResources().getConfigFile(LDAP_CONFIG_FILE));
		} 
		IData ldapData = ldapMgr.getAsData();
		IDataCursor ldapDataCur = ldapData.getCursor();
		
		// store each configured server here
		int successCount = 0;
		int failCount = 0;
		ComponentConfig config = null;
		// A failure on one server is caught, reported and counted, and the loop goes on to the
		// next server.
		IData[] configuredServers = IDataUtil.getIDataArray(ldapDataCur, "ConfiguredServers");
        for (int i = 0; i < configuredServers.length; i++) {
        	try {
        		IData ldapServerData = configuredServers[i];
        		IDataCursor serverAsDataCur = ldapServerData.getCursor();

		        // obtain unique name
		        String ldapURL = IDataUtil.getString(serverAsDataCur, "url");
		        
		        // start post-fix at 1
		        ldapURL = ldapURL.substring(ldapURL.indexOf("//") + 2);
				String ldapDirName = ldapURL + "." + (i + 1);
		        
				// Now create the ComponentConfig instance
		        config = createComponentConfigForLDAPServer(ldapDirName, IDataUtil.getString(serverAsDataCur, "group"));
		        config.setDisplayName(LDAP_DISPLAY_NAME_PREFIX + "'" + ldapDirName + "'") ;
		        // The dynamic variable key is the url without the position suffix, while the
		        // component name carries the suffix.
		        addRestartParameter(config, true);
		        config.setDynamicVariableKey(ldapURL);
			    
		        // add the substitutable properties
			    addSubstitutableParameters(ldapServerData, config, false);
					
			    // add it to the file so it can be persisted
			    addDataToZipFile(ldapServerData, config.getName(), fileHandler);
			    
			    // let composite config manage all of this from here. 
			    ldapCfgs.add(config);					 
			    successCount++;
        	} catch (Exception ex) {
        		handleErrorOnExtract(messages, ex, config);
        		failCount++;
        	}
        }
        // Reports the totals once, after all servers, whether any failed or not.
        handleSummaryOnExtract(messages, successCount, failCount);
		return ldapCfgs;
	}
	
	@Override
	protected String getOutputFolderName() {
		return "ldap";
	}

	/**
	 * Each component is rebuilt and sent to addConfiguredServer on its own, so one bad component
	 * is reported and counted without stopping the rest.
	 */
	@Override
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {

		List<ComponentConfig> components = compositeConfig.getComponents(this.getAssetImplementationType());
		
		// folder holding the extracted LDAP files
		String dirNm = "ldap";
		// Read once, but checked inside the loop, so a missing provider fails every component with
		// the same message.
		String provider = Config.getProperty("watt.server.jndi.provider");
		int successCount = 0;
		int failCount = 0;
		String gDefaultGroup = null;
		ResourceBundle bundle = BundleUtil.getBundle("com.wm.app.b2b.server.ldap.resources.LDAPBundle");
		
		for (ComponentConfig component : components) {
			
			try {
				// read the file from within the zip that contains all of the definition broken down into name/value and children
				IData newLDAPServerData = getLDAPDetailsFromComponent(component, fileHandler, dirNm);
				IDataCursor ccCursor = newLDAPServerData.getCursor();
				List<PropertyConfig> properties = component.getProperties();
				for (PropertyConfig propertyConfig : properties) {
					// An empty url property is skipped rather than put as an empty string; the
					// stored data itself has no url, since extract removed it.
					if ("url".equals(propertyConfig.getName()) && 0 == propertyConfig.getValue().length())
						continue;
					
					IDataUtil.put(ccCursor, propertyConfig.getName(), propertyConfig.getValue());
				}
				
				// a JNDI provider must be defined
				if (provider == null || provider.length() == 0)
					throw new DeployerException(BundleUtil.getString(bundle, LDAPBundle.LDAP_E_NOLUM));
				
				// the default group, if given, must exist
				gDefaultGroup=IDataUtil.getString(ccCursor, "group");
				// An empty or null group skips the check; a named group not known to UserManager
				// fails this component before any service call.
				if (null != gDefaultGroup && 0 != gDefaultGroup.length()) {
					if (null == UserManager.getGroup(gDefaultGroup))
						throw new DeployerException(BundleUtil.getString(bundle, "46",gDefaultGroup));
				}
				
				// The cursor is released before the data is handed to the service; the data itself
				// stays intact.
				ccCursor.destroy();
				
				// now invoke the service
				executeService("wm.server.ldap", "addConfiguredServer", newLDAPServerData, component, messages);
				successCount++;
			} catch (Exception ex) {
				handleErrorOnDeploy(messages, ex, component);
				failCount++;
			}
		}
		handleSummaryOnDeploy(messages, successCount, failCount);
	}

	/**
	 * Maps the ".index" suffix back to a 0-based server position, for example "dirhost.2" to
	 * position 1, and deletes that server only if its url still matches the name.
	 */
	@Override
	/**
	 * The asset name ends with ".index", where the index starts at 1
	 */
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages)
			throws DeployerException {
		
		int idx = assetName.lastIndexOf('.');
		String num = assetName.substring(idx + 1);
		// A suffix that is not a number throws here, before any message is added.
		int ldapSvrIdx = Integer.parseInt(num) - 1;

		// get the LDAP configuration first
		LDAPUserManagerV2 ldapMgr = LDAPUserManagerV2.getInstance();
		// Without a live manager nothing is deleted and an unable-to-delete message is reported.
		if (ldapMgr == null) {
			addDeleteMessage(messages, DeployerUtils.formatMessage("unableToDeleteAsset",
					new Object[] { assetId }), assetId);
			return;
		}
		ConfiguredServer ldapSvr = ldapMgr.getConfiguredServer(ldapSvrIdx);
		if (ldapSvr != null) {
			String ldapURL = ldapSvr.getURL();
			String ldapDir = ldapURL.substring(ldapURL.indexOf("//") + 2).replace(':', '.');
			if (assetName.startsWith(ldapDir)) {
				// The service takes the 0-based position as a string.
				IData in = IDataFactory.create(new Object[][] { { "index", Integer.toString(ldapSvrIdx) } });
				executeService("wm.server.ldap", "deleteConfiguredServer", in);
				addDeleteMessage(messages,
						DeployerUtils.formatMessage("deleteAsset", new Object[] { assetId }), assetId);
			} else {
				addDeleteMessage(messages, DeployerUtils.formatMessage("unableToDeleteAsset",
						new Object[] { assetId }), assetId);
			}
		} else {
			addDeleteMessage(messages, DeployerUtils.formatMessage("unableToDeleteAsset",
					new Object[] { assetId }), assetId);
		}
	}

	/**
	 * Copies url, prin and the plain credential into properties, adds the dynamic fields if asked,
	 * then removes url, prin and cred from ldapData itself.
	 */
	private void addSubstitutableParameters(IData ldapData, ComponentConfig config, boolean isForDynamicVariables) throws PasswordManagerException {

		// The cursor is over the caller's IData, so the removals below change the data that is
		// later stored.
		IDataCursor cur = ldapData.getCursor();
		String ldapURL = IDataUtil.getString(cur, "url");
		String secPrincipal = IDataUtil.getString(cur, "prin");
		String credhandle = IDataUtil.getString(cur, "credhandle");
		String secCredintial = retrieveSecurityCredential(credhandle);
		
		// A missing url or principal becomes an empty string; the credential is passed as the
		// handle lookup returns it.
		config.addProperty(new PropertyConfig("url", ldapURL != null ? ldapURL : "",
				getDisplayName("url")));
		config.addProperty(new PropertyConfig("prin", secPrincipal != null ? secPrincipal : "",
				getDisplayName("prin")));
		// The credential is marked secure and keyed as "password" for dynamic variable
		// substitution.
		PropertyConfig propConfig = new PropertyConfig("cred", secCredintial,
				getDisplayName("cred"));
		propConfig.setSecure(true);
		propConfig.setDynamicVariableKey(PASSWORD_KEY);
		config.addProperty(propConfig);
		
		if(isForDynamicVariables) {
			this.dynamicVariableFields.forEach(entry -> {
				String fieldName = entry;
				Object fieldValue = IDataUtil.get(cur, fieldName);
				// Null or empty values are left out, so only fields with a value become dynamic
				// properties.
				if (fieldValue != null && !fieldValue.toString().isEmpty()) {
					PropertyConfig dynamicVariableProperty = new PropertyConfig(fieldName, fieldValue.toString(), getDisplayName(fieldName));
					dynamicVariableProperty.setDynamicVariableKey(fieldName);
					dynamicVariableProperty.setDynamic(true);
					config.addProperty(dynamicVariableProperty);
				}
			});
		}
		
		
		// remove from the file that is persisted to zip;
		// these values are kept as properties instead
		IDataUtil.remove(cur, "url");
		IDataUtil.remove(cur, "prin");
		IDataUtil.remove(cur, "cred");
		
		cur.destroy();
	}
	
	/**
	 *  Retrieve the security credential password from its handle to be able to persist it separately 
	 * @exception PasswordManagerException
	 */
	private String retrieveSecurityCredential(String handle) throws PasswordManagerException {

		// The handle read from "credhandle" is turned into the password text; a failure throws
		// PasswordManagerException and fails that server's extract.
		return DeployerUtils.retrievePasswordFromHandle(handle);
	}

	
	/**
	 * Creates a component configuration for the configured server type. <b>Note:</b> This
	 * component does not contain any of the properties.
	 */
	private ComponentConfig createComponentConfigForLDAPServer(String ldapDirName, String groupName) {
		// Adds a group reference so the component depends on its default group; groupName may be
		// null when the server has none.
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(DeployerUtils
				.formRuntimeComponentName("LDAPDirectoryName", ldapDirName), this.getAssetImplementationType());
		
		GroupsDeployerImpl.addGroupReference(componentCfg, groupName);
		return componentCfg;
	}

	/**
	 * Builds the single settings component from the top-level LDAP data; missing cache values
	 * default to 0.
	 */
	private ComponentConfig createComponentConfigForLDAPSettings(IData ldapData) {
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(DeployerUtils
				.formRuntimeComponentName("LDAPDirectoryName", "settings"), this.getAssetImplementationType());
		
		componentCfg.setDisplayName("LDAP General Settings");
		componentCfg.setDynamicVariableKey("settings");
		IDataMap ldapDataMap = new IDataMap(ldapData);
		componentCfg.addProperty(new PropertyConfig("CacheSize", ldapDataMap.getAsInteger("CacheSize", 0).toString(), "Cache Size"));
		// The stored key "CacheExpire" is exposed under the property name "CacheTimeToLive".
		componentCfg.addProperty(new PropertyConfig("CacheTimeToLive", ldapDataMap.getAsInteger("CacheExpire", 0).toString(), "Cache Time To Live"));
		return componentCfg;
	}
	
	/**
	 * Resolves the data file name from the component name and reads it from the given folder,
	 * which deploy passes as "ldap".
	 */
	private IData getLDAPDetailsFromComponent(ComponentConfig component, FileHandler fileHandler, String dirNm) throws DeployerException  {
		
		// read the file from within the zip that contains all of the definition broken down into name/value and children
		String fileNm = fileHandler.getDataFileName(component.getName());
		return fileHandler.getFileAsIData(dirNm, fileNm);
	}
	
	/**
	 * Unlike createComponentConfigForLDAPServer, this adds url, prin, an empty password and uuid
	 * at once; the name may be a uuid rather than a url.
	 */
	private ComponentConfig createComponentConfigForDynamicVariables(String ldapDirName, IDataCursor serverData, String groupName) {
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(DeployerUtils
				.formRuntimeComponentName("LDAPDirectoryName", ldapDirName), this.getAssetImplementationType());
		
		GroupsDeployerImpl.addGroupReference(componentCfg, groupName);
		componentCfg.addProperty(new PropertyConfig("url",IDataUtil.getString(serverData,"url"), getDisplayName("url")));
		componentCfg.addProperty(new PropertyConfig("prin", IDataUtil.getString(serverData, "prin"), getDisplayName("prin")));
		// Left empty here; the credential added later by addSubstitutableParameters uses the same
		// "password" dynamic key.
		componentCfg.addProperty(new PropertyConfig(PASSWORD_KEY, "", getDisplayName(PASSWORD_KEY)));
		componentCfg.addProperty(new PropertyConfig("uuid", IDataUtil.getString(serverData, "uuid"), getDisplayName("uuid")));
		return componentCfg;
	}

	/**
	 * Strips the suffix after the last '.' and compares the rest with each configured url minus
	 * its scheme; any exception, such as a null manager instance, gives false.
	 */
	@Override
	/**
	 * Only the part of the asset name before the last '.' is compared with the configured URLs.
	 */
	protected boolean assetExists(String assetName) {
		
		try {
			String url = assetName;
			// Only the part before the last '.' is compared, dropping the ".index" suffix that
			// extract appends to the URL.
			int index = assetName.lastIndexOf('.');
			// A name with no '.' or with '.' only at the start is compared whole.
			if(index > 0) {
				url = assetName.substring( 0, index);
			}
			// Uses only the live manager; there is no offline load here as in extract.
			Vector<ConfiguredServer> servers = LDAPUserManagerV2.getInstance().getConfiguredServers();
			for(int i = 0; i < servers.size(); i++) {
				if(this.compareLDAPUrl(url, servers.elementAt(i).getURL())) {
					return true;
				}
			}
			return false;
		}
		catch(Exception e) {
			return false;
		}
	}

	private boolean compareLDAPUrl(String assetURL, String configuredUrl) {
		String url = configuredUrl.substring(configuredUrl.indexOf("//") + 2);
		return url.equals(assetURL); 
	}
	
	
	/*
	 * The parameters are almost the same as for extract, other than
	 * - an empty password property is added
	 * - the uuid is added for dynamic variable replacement
	 * - the order and the general settings are added
	 */
	@Override
	public Function<DeployerExportParams, List<ComponentConfig>> extractForDynamicVariables() throws DeployerException {

		// Returns the work as a function so it runs only when called with export parameters that
		// supply the file handler and message list.
		return deployerExportParams -> {
			ArrayList<ComponentConfig> ldapCfgs = new ArrayList<ComponentConfig>();
			FileHandler fileHandler = deployerExportParams.getFileHandler();
			// get the LDAP configuration first
			LDAPUserManagerV2 ldapMgr = LDAPUserManagerV2.getInstance();
			if (null == ldapMgr) {
				ldapMgr = new LDAPUserManagerV2();
				ldapMgr.initializeOffline(fileHandler.getResources().getConfigFile(LDAP_CONFIG_FILE));
			}
			IData ldapData = ldapMgr.getAsData();
			IDataCursor ldapDataCur = ldapData.getCursor();

			// store each configured server here
			int successCount = 0;
			int failCount = 0;
			ComponentConfig config = null;
			IData[] configuredServers = IDataUtil.getIDataArray(ldapDataCur, "ConfiguredServers");
			// Same per-server flow and failure handling as extract, with dynamic fields included
			// and an order property added.
			for (int i = 0; i < configuredServers.length; i++) {
				try {
					IData ldapServerData = configuredServers[i];
					IDataCursor serverAsDataCur = ldapServerData.getCursor();

					// obtain unique name
					String ldapURL = IDataUtil.getString(serverAsDataCur, "url");

					// start post-fix at 1
					ldapURL = ldapURL.substring(ldapURL.indexOf("//") + 2);
					String ldapDirName = ldapURL + "." + (i + 1);
					String ldapUUID = IDataUtil.getString(serverAsDataCur, "uuid");

					// Now create the ComponentConfig instance
					config = createComponentConfigForDynamicVariables(ldapUUID == null?ldapDirName:ldapUUID, serverAsDataCur, IDataUtil.getString(serverAsDataCur, "group"));
					config.setDisplayName(LDAP_DISPLAY_NAME_PREFIX + "'" + ldapDirName + "'");
					config.setDynamicVariableKey(ldapUUID == null?ldapDirName:ldapUUID);
					// Keeps the 1-based position, for example "1" for the first server, since a
					// uuid name no longer carries it.
					config.addProperty(new PropertyConfig(ORDER_KEY, "" + (i + 1), getDisplayName(ORDER_KEY)));
					// add the substitutable properties
					addSubstitutableParameters(ldapServerData, config, true);
					// add it to the file so it can be persisted
					addDataToZipFile(ldapServerData, config.getName(), fileHandler);
					// let composite config manage all of this from here.
					ldapCfgs.add(config);
					successCount++;
				} catch (Exception ex) {
					handleErrorOnExtract(deployerExportParams.getMessages(), ex, config);
					failCount++;
				}
			}
			// The settings component is appended only when at least one server was extracted, so
			// an export with no servers or only failures returns an empty list.
			if (!ldapCfgs.isEmpty())
				ldapCfgs.add(createComponentConfigForLDAPSettings(ldapData));
			handleSummaryOnExtract(deployerExportParams.getMessages(), successCount, failCount);
			return ldapCfgs;
		};
	}

}
