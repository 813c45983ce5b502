/*
 * Specializes the keystore alias deployer base for truststores. It supplies the asset type, the
 * output folder, the alias prefix and the store type "trust". Listing, reading and creating stores
 * are delegated to ISKeyStoreManager, and its ServerException is wrapped in DeployerException.
 * Static helpers let other components declare "run" references to truststore alias components.
 * Deletion goes through the keystore server service with type "trust", and an existence check
 * scans the truststore name list.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.talrero.sc.WmSecureString;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.security.keystore.ISKeyStoresHelper;
import com.wm.util.ServerException;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.io.File;
import java.util.List;

public class TruststoreAliasDeployerImpl extends AbstractKeystoreAliasDeployerImpl {


	@Override
	public String getAssetImplementationType() {
		return "istruststorealias";
	}
	
	/**
	 * Extraction applies only when the config directory exists and holds at least one file whose
	 * lower-cased name ends in "_ts_config.xml"; "Store_TS_Config.xml" would match. When listFiles
	 * returns null, for example because the path is not a directory, the result is false.
	 */
	@Override
	public boolean canExtractAssets(FileHandler fileHandler) {
		if (getConfigFile(fileHandler).exists()) {
		    File[] listFiles = getConfigFile(fileHandler).listFiles((File dir, String name) -> {
		    	return name.toLowerCase().endsWith("_ts_config.xml");
		    });

    		return ((listFiles != null) && (listFiles.length > 0));
		}
		return false;
	}
	
	@Override
	protected String getOutputFolderName() {
		return "truststorealiases";
	}

	@Override
	protected String getAliasNamePrefix() {
		return "TruststoreAlias";
	}

	@Override
	protected String[] listAliases() throws DeployerException {
		try {
			return ISKeyStoreManager.getInstance().listTrustStoreNames();
		} catch (ServerException e) {
			throw new DeployerException(e);
		}
	}

	@Override
	protected String[] listAliasesForPackage(String packageName) throws DeployerException {
		try {
			return ISKeyStoreManager.getInstance().listTrustStoreNames(packageName);
		} catch (ServerException e) {
			throw new DeployerException(e);
		}
	}

	@Override
	protected IData getAsIData(String ksAlias) throws DeployerException {
		try {
			return ISKeyStoreManager.getInstance().getTrustStoreAsIData(ksAlias);
		} catch (ServerException e) {
			throw new DeployerException(e);
		}
	}

	@Override
	protected WmSecureString getStorePassword(String alias){
		return ISKeyStoresHelper.getTrustStorePassword(alias);
	}

	@Override
	protected String getStoreType() {
		return "trust";
	}

	@Override
	protected void createStore(Values in) throws DeployerException{
		try {
			ISKeyStoreManager.getInstance().createTrustStore(in);
		} catch (ServerException e) {
			throw new DeployerException(e);
		}

	}

	@Override
	protected String getUseSourceKeystorePropertyName() {
		return "useSourceTruststore";
	}

	/**
	 * The referenced component name uses the same "TruststoreAlias" prefix that getAliasNamePrefix
	 * returns. An empty alias adds no reference.
	 */
	public static void addTruststoreAliasReference(ComponentConfig componentConfig, String truststoreAlias) {
		if (!Strings.isEmpty(truststoreAlias)) {
			componentConfig.addReference(truststoreAlias, DeployerUtils.formRuntimeComponentName("TruststoreAlias", truststoreAlias), truststoreAlias, "run");
		}
	}

	/**
	 * Adds one reference for each truststore listed for the package; a null or empty list adds
	 * nothing.
	 */
	public static void addPackageTruststoreAliasReference(ComponentConfig packageComponent, String packageName) throws DeployerException{
		try {
			String[] packageTruststores = ISKeyStoreManager.getInstance().listTrustStoreNames(packageName);
			if (packageTruststores == null || packageTruststores.length == 0) return;
			for (String truststore : packageTruststores) {
				addTruststoreAliasReference(packageComponent, truststore);
			}
		} catch (ServerException e) {
			throw new DeployerException(e);
		}
	}


	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		try {
			IData input = IDataFactory.create(new Object[][]{		
				{"keyStoreName", assetName},
				{"type", "trust"}
			});
			// The service's output is read under its "message" key to report the deletion result
			// for assetId; any failure, including the service call, is wrapped in
			// DeployerException.
			IData out = executeService("wm.server.security.keystore", "deleteStore", input);
			addDeleteMessageFromIData(messages, out, "message", assetId);
		} catch (Exception e) {
			throw new DeployerException(e);
		} 
	}

	/**
	 * The comparison is exact and case-sensitive; any exception while listing is treated as the
	 * asset not existing.
	 */
	@Override
	protected boolean assetExists(String assetName) {
		try {
			String[] keystores = ISKeyStoreManager.getInstance().listTrustStoreNames();
			if (keystores == null) {
				return false;
			}
			for (String keystore : keystores) {
				if (keystore.equals(assetName)) {
					return true;
				}
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}
}
