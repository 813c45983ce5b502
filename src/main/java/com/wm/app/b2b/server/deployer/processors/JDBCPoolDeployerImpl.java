/*
 * Moves JDBC pool aliases between a server and a deployment archive, in both directions. extract
 * reads each XML pool definition from the pool directory and skips the embedded pool. For each
 * other pool it builds a ComponentConfig that carries the URL, user and password as substitutable
 * properties, plus references to the driver, keystore and truststore aliases, and stores the raw
 * pool data in the archive. deploy reads that data back, renames keys to the pool service's input
 * names, overlays the property values, and calls the add or update service depending on the
 * server's current pool list. Failures are recorded per item in the messages list rather than
 * thrown.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.codec.Base64;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class JDBCPoolDeployerImpl extends AbstractDeployerImpl {

	private static final String KEY_DB_URL = "dbURL";
	private static final String KEY_DB_USER = "userid";
	private static final String KEY_DB_PASS = "password";
	private static final String KEY_TRUSTSTORE_ALIAS = "truststoreAlias";
	private static final String KEY_KEYSTORE_ALIAS = "keystoreAlias";

	@Override
	public String getAssetImplementationType() {
		return "isjdbcpoolalias";
	}

	@Override
	protected String getOutputFolderName() {
		return "jdbcpools";
	}

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return fileHandler.getResources().getJdbcPoolDir();
	}

	/**
	 * Extract asset from Integration Server
	 *
	 * @param fileHandler
	 * @param messages
	 * @return
	 * @throws DeployerException
	 */
	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages)
			throws DeployerException {
		List<ComponentConfig> jdbcpools = new ArrayList<ComponentConfig>();
		int successCount = 0;
		int failCount = 0;
		// Only file names come back, so each one is resolved again against the same pool
		// directory.
		String[] poolFiles = DeployerUtils.listXMLFilesInFolder((fileHandler.getResources().getJdbcPoolDir()));
		for (String xmlFileName : poolFiles) {
			ComponentConfig componentConfig = null;
			IData jdbcpool = null;
			try {
				jdbcpool = fileHandler.getFileAsIData(new File(fileHandler.getResources().getJdbcPoolDir(),xmlFileName));
				//skipping Default pool
				if(isDefaultPool((ValuesEmulator.getString(jdbcpool, "alias")))){
					continue;
				}
				componentConfig = createComponentConfigForJDBCPool(jdbcpool);
			} catch (Exception e) {
				// The component has not been built yet at this point, so the error is reported
				// without one; the second try below reports it with its component.
				handleErrorOnExtract(messages, e, null);
				failCount++;
				continue;
			}
			try {
				// A component joins the result only after its properties, references and archive
				// entry all succeed; a failure in any step leaves it out and counts it as failed.
				addSubstitutableParameter(componentConfig, jdbcpool);
				addDependency(componentConfig, jdbcpool);
				addDataToZipFile(jdbcpool, componentConfig.getName(), fileHandler);
				jdbcpools.add(componentConfig);
				successCount++;
			} catch (Exception e) {
				handleErrorOnExtract(messages, e, componentConfig);
				failCount++;
			}

		}
		handleSummaryOnExtract(messages, successCount, failCount);
		return jdbcpools;
	}

	// Add reference for JDBC Driver, Keystore & Truststore.
	private void addDependency(ComponentConfig componentConfig, IData jdbcpool) {
		JDBCDriverDeployerImpl.addDriverReference(componentConfig, ValuesEmulator.getString(jdbcpool, "driverAlias"));
		KeystoreAliasDeployerImpl.addKeystoreAliasReference(componentConfig,ValuesEmulator.getString(jdbcpool, "keystoreAlias"));
		TruststoreAliasDeployerImpl.addTruststoreAliasReference(componentConfig,ValuesEmulator.getString(jdbcpool, "truststoreAlias"));
	}	
	
	/**
	 * Add parameters substitutable at boot time
	 *
	 * @param componentConfig
	 * @param jdbcpool
	 * @throws PasswordManagerException
	 */
	private void addSubstitutableParameter(ComponentConfig componentConfig, IData jdbcpool)
			throws PasswordManagerException {
		// The URL and user are read through one cursor; the property names url and uid are chosen
		// to match the service input names used in transformToSvcInputs.
		IDataCursor cursor = jdbcpool.getCursor();
		String propValue = IDataUtil.getString(cursor, KEY_DB_URL);
		componentConfig.addProperty(createPropertyConfig("url", propValue, KEY_DB_URL, false));
		propValue = IDataUtil.getString(cursor, KEY_DB_USER);
		componentConfig.addProperty(createPropertyConfig("uid", propValue, KEY_DB_USER, false));
		// Reset so that the user value cannot be passed as the password when neither password
		// source is present.
		propValue = null;
		// A stored password handle takes precedence. Without one, the Base64-encoded bytes under
		// pswd are decoded. If both are absent or empty, propValue stays null and becomes an empty
		// string in createPropertyConfig.
		String value = IDataUtil.getString(cursor, "pswdHandle");
		if (Strings.isEmpty(value)) {
			byte b[] = (byte[]) IDataUtil.get(cursor, "pswd");
			if (null != b && b.length > 0) {
				// The decoded bytes are turned into text with the platform default charset.
				propValue = new String(Base64.decode(b));
			}
		} else {
			propValue = DeployerUtils.retrievePasswordFromHandle(value);
		}
		componentConfig.addProperty(createPropertyConfig("pwd", propValue, KEY_DB_PASS, true));
	}

	/**
	 * Create a PropertyConfig instance.
	 *
	 * @param name
	 * @param value
	 * @param varKey
	 * @param isSecure
	 * @return
	 */
	private PropertyConfig createPropertyConfig(String name, String value, String varKey, boolean isSecure) {
		// A null value becomes an empty string. varKey keeps the server's original field name (for
		// example dbURL), while name is the short service input name (for example url).
		PropertyConfig propertyConfig = new PropertyConfig(name, (value != null) ? value : "", getDisplayName(name));
		propertyConfig.setDynamicVariableKey(varKey);
		propertyConfig.setSecure(isSecure);
		return propertyConfig;
	}

	private static boolean isDefaultPool(String poolName) {
		// Case-sensitive exact match; a null name returns false.
		if ("Embedded Database Pool".equals(poolName)) {
			return true;
		}
		return false;
	}

	private ComponentConfig createComponentConfigForJDBCPool(IData jdbcpool) throws DeployerException {
		String aliasName = ValuesEmulator.getString(jdbcpool, "alias");
		// The name is built with the same prefix that addPoolReference uses, so references from
		// other assets resolve to this component.
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(
				DeployerUtils.formRuntimeComponentName("JDBCPoolAlias",aliasName), getAssetImplementationType());
		componentCfg.setDisplayName(aliasName);
		// Flags the pool alias component as needing a restart.
		addRestartParameter(componentCfg, true);
		return componentCfg;
	}

	/**
	 * Deploy asset to Integration Server
	 *
	 * @param compositeConfig
	 * @param fileHandler
	 * @param messages
	 * @throws DeployerException
	 */
	@Override
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages)
			throws DeployerException {
		String dirNm = getOutputFolderName();
		int successCount = 0;
		int failCount = 0;
		List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
		// The server's pool list is fetched once, before the loop, so pools added during this loop
		// are not in existingPools when later components are checked.
		IData out = executeService(getServiceInterfaceName(), "getPoolDefinitions", new Values());
		IData[] existingPools = (IData[]) ValuesEmulator.get(out, "pools");
		IData jdbcpool = null;
		for (ComponentConfig component : components) {
			try {
				jdbcpool = getIDataFromComponent(component, fileHandler, dirNm);
				// Transformation
				jdbcpool = transformToSvcInputs(jdbcpool);
				IDataCursor cursor = jdbcpool.getCursor();
				List<PropertyConfig> properties = component.getProperties();
				// Overlays url, uid and pwd, replacing the transformed url and uid with the
				// possibly substituted values and adding the password, which the transform does
				// not carry.
				for (PropertyConfig propertyConfig : properties) {
					IDataUtil.put(cursor, propertyConfig.getName(), propertyConfig.getValue());
				}
				cursor.destroy();
				String serviceName = "addPoolAlias";
				// A pool whose name already appears on the server is updated; otherwise it is
				// added.
				if (doesPoolExist(jdbcpool, existingPools)) {
					serviceName = "updatePoolAlias";
				}
				executeService(getServiceInterfaceName(), serviceName, jdbcpool, component, messages);
				successCount++;
			} catch (Exception e) {
				handleErrorOnDeploy(messages, e, component);
				failCount++;
			}
		}
		handleSummaryOnDeploy(messages, successCount, failCount);
	}

	/**
	 * Delete asset from Integration Server
	 *
	 * @param assetId
	 * @param jdbcPoolName
	 * @param messages
	 * @throws DeployerException
	 */
	@Override
	protected void deleteAsset(String assetId, String jdbcPoolName, List<AcdlReportMessage> messages)
			throws DeployerException {
		// The delete service takes the pool name under the key pool.
		IData in = IDataFactory.create(new Object[][] { { "pool", jdbcPoolName } });

		IData out = executeService(getServiceInterfaceName(), "deletePoolAlias", in);
		addDeleteMessageFromIData(messages, out, "message", assetId);

	}

	/**
	 * check if pool exists
	 *
	 * @param jdbcpool
	 * @param existingPools
	 * @return
	 */
	private boolean doesPoolExist(IData jdbcpool, IData[] existingPools) {
		// Compares the service input key pool against each existing entry's pool.name value.
		String poolAlias = ValuesEmulator.getString(jdbcpool, "pool");
		for (IData existingPool : existingPools) {
			if (poolAlias.equals(ValuesEmulator.getString(existingPool, "pool.name"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Transform data from IS extracted values to input values applicable for
	 * invoking services
	 *
	 * @param jdbcpool
	 * @return
	 */
	private IData transformToSvcInputs(IData jdbcpool) {
		IDataCursor inCursor = jdbcpool.getCursor();
		IData out = IDataFactory.create(10);
		IDataCursor outCursor = out.getCursor();
		/** map stored values to service input names */
		IDataUtil.put(outCursor, "pool", IDataUtil.getString(inCursor, "alias"));
		IDataUtil.put(outCursor, "description", IDataUtil.getString(inCursor, "description"));
		IDataUtil.put(outCursor, "drivers", IDataUtil.getString(inCursor, "driverAlias"));
		IDataUtil.put(outCursor, "url", IDataUtil.getString(inCursor, KEY_DB_URL));
		IDataUtil.put(outCursor, "uid", IDataUtil.getString(inCursor, KEY_DB_USER));
		// Missing numeric or boolean fields fall back to defaults: minConns 0, maxConns 10,
		// expireTime 60000, useSSL false.
		IDataUtil.put(outCursor, "mincon", IDataUtil.getInt(inCursor, "minConns", 0));
		IDataUtil.put(outCursor, "maxcon", IDataUtil.getInt(inCursor, "maxConns", 10));
		IDataUtil.put(outCursor, "idle", IDataUtil.getInt(inCursor, "expireTime", 60000));
		IDataUtil.put(outCursor, "useSSL", IDataUtil.getBoolean(inCursor, "useSSL", false));
		IDataUtil.put(outCursor, "tlsVersion", IDataUtil.getString(inCursor, "tlsVersion"));
		IDataUtil.put(outCursor, KEY_TRUSTSTORE_ALIAS, IDataUtil.getString(inCursor, KEY_TRUSTSTORE_ALIAS));
		IDataUtil.put(outCursor, KEY_KEYSTORE_ALIAS, IDataUtil.getString(inCursor,KEY_KEYSTORE_ALIAS));
		IDataUtil.put(outCursor, "keyAlias", IDataUtil.getString(inCursor, "keyAlias"));
		outCursor.destroy();
		inCursor.destroy();
		return out;
	}

	@Override
	protected String getServiceInterfaceName() {
		return "wm.server.jdbcpool";
	}

	/**
	 * add reference between IS/JDBC Pool Alias
	 *
	 * @param componentConfig
	 * @param poolAlias
	 */
	public static void addPoolReference(ComponentConfig componentConfig, String poolAlias) {
		// No reference is made for a null, blank or embedded pool name, because the embedded pool
		// is never extracted as a component.
		if (null == poolAlias || poolAlias.trim().length() <= 0 || isDefaultPool(poolAlias)) {
			return;
		}
		componentConfig.addReference(poolAlias,DeployerUtils.formRuntimeComponentName("JDBCPoolAlias", poolAlias),
				poolAlias, "run");
	}

	@Override
	protected boolean assetExists(String assetName) {
		// Any exception from the lookup is treated as the pool not existing.
		IJDBCConnPoolAdmin poolAdmin = JDBCConnectionManager.getConnPoolAdmin();
		try {
			if (null == poolAdmin.getConnPoolConfig(assetName)) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

}
