/*
 * Handles keystore aliases as deployer assets by filling in the shared keystore-alias base with
 * ISKeyStoreManager calls that list, read and create key stores. When a component is built, one
 * secure property is added for each configured key alias, holding that key's password. On deploy,
 * fetchData reads those properties back into parallel keyAliases and keyPasswords arrays for the
 * create input. Deletion calls the keystore deleteStore service. Static helpers let other
 * components, packages included, declare references to keystore alias components. Extraction is
 * offered only when the config directory holds at least one file ending in "_ks_config.xml".
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.talrero.sc.WmSecureString;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.security.keystore.ISKeyStoresHelper;
import com.wm.util.ServerException;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.io.File;
import java.util.List;

@SuppressWarnings("deprecation")
public class KeystoreAliasDeployerImpl extends AbstractKeystoreAliasDeployerImpl {
    
    /**
     * Field name inside each "configuredKeyAliases" record; its value also forms the per-key
     * password property key.
     */
    public static final String KEYSTORE_ALIAS_KEY_ALIAS = "keyAlias";

    @Override
    public String getAssetImplementationType() {
        return "iskeystorealias";
    }

    @Override
    protected WmSecureString getStorePassword(String alias) {
        // The keystore password is looked up by the keystore alias alone, while key passwords use
        // "alias.keyAlias".
        return ISKeyStoresHelper.getKeystorePassword(alias);
    }

    @Override
    protected String getAliasNamePrefix() {
        return "KeystoreAlias";
    }

    @Override
    protected String[] listAliases() throws DeployerException {
        // Each manager call below wraps ServerException in DeployerException, so callers deal with
        // a single exception type.
        try {
            return ISKeyStoreManager.getInstance().listKeyStoreNames();
        } catch (ServerException e) {
            throw new DeployerException(e);
        }
    }

    @Override
    protected String[] listAliasesForPackage(String packageName) throws DeployerException {
        try {
            return ISKeyStoreManager.getInstance().listKeyStoreNames(packageName);
        } catch (ServerException e) {
            throw new DeployerException(e);
        }
    }

    @Override
    protected IData getAsIData(String ksAlias) throws DeployerException {
        try {
            return ISKeyStoreManager.getInstance().getKeyStoreAsIData(ksAlias);
        } catch (ServerException e) {
            throw new DeployerException(e);
        }
    }

    @Override
    protected String getStoreType() {
        return "key";
    }

    @Override
    protected void createStore(Values in) throws DeployerException {
        try {
            ISKeyStoreManager.getInstance().createKeyStore(in);
        } catch (ServerException e) {
            throw new DeployerException(e);
        }
    }

    @Override
    protected String getUseSourceKeystorePropertyName() {
        return "useSourceKeystore";
    }

    /**
     * Example: for keystore "ks1" with configured key alias "k1", the password is fetched under
     * "ks1.k1" and stored as property "keyAlias.k1.keyAliasPassword".
     */
    protected void addSubstitutableParameter(ComponentConfig componentConfig, String ksAlias, String ksLocation, IData ksAsIData, boolean isForDynamicVariables) {
        super.addSubstitutableParameter(componentConfig, ksAlias, ksLocation, ksAsIData, isForDynamicVariables);

        // add the password such that its user configurable
        IData[] configuredKeyAliases = IDataUtil.getIDataArray(ksAsIData.getCursor(), "configuredKeyAliases");
        if (configuredKeyAliases != null) {
            for (IData configuredKeyAlias : configuredKeyAliases) {
                String keyAlias = IDataUtil.getString(configuredKeyAlias.getCursor(), KEYSTORE_ALIAS_KEY_ALIAS);
                
                WmSecureString keyAliasPassword = ISKeyStoresHelper.getKeystorePassword(ksAlias + "." + keyAlias);
                PropertyConfig keyAliasPasswordProperty = new PropertyConfig(formKeyAliasPropertyKey(keyAlias), (keyAliasPassword != null) ? keyAliasPassword.toString() : null, getDisplayName("keyAliasPassword") + " " + keyAlias);
                // Marking the property secure flags the password as sensitive for the deployer's
                // configuration handling.
                keyAliasPasswordProperty.setSecure(true);
                componentConfig.addProperty(keyAliasPasswordProperty);
                // The secure string is erased only after its text has been copied into the
                // property; a missing password gives a property with a null value.
                if(null != keyAliasPassword)
                    keyAliasPassword.erase();
            }
        }
    }

    /**
     * fetchData uses the same key format to read the password back, so both sides must change
     * together.
     */
    private String formKeyAliasPropertyKey(String keyAlias) {
        return "keyAlias." + keyAlias + ".keyAliasPassword";
    }

    protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
        // Any failure, including one from the service call, is wrapped in DeployerException.
        try {
            IData input = IDataFactory.create(new Object[][] { { "keyStoreName", assetName } });
            IData out = executeService("wm.server.security.keystore", "deleteStore", input);

            addDeleteMessageFromIData(messages, out, "message", assetId);
        } catch (Exception e) {
            throw new DeployerException(e);
        }
    }

    /**
     * Matches keystore names exactly and case-sensitively; a null list or any exception counts as
     * not existing.
     */
    protected boolean assetExists(String assetName) {
        try {
            String[] keystores = ISKeyStoreManager.getInstance().listKeyStoreNames();
            if (keystores == null) {
                return false;
            }

            for (String keystore : keystores) {
                if (keystore.equals(assetName)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean canExtractAssets(FileHandler fileHandler) {
        if (getConfigFile(fileHandler).exists()) {
            // The suffix check lowercases file names, so "_KS_CONFIG.XML" also matches; listFiles
            // returns null when the path is not a readable directory.
            File[] listFiles = getConfigFile(fileHandler).listFiles((dir, name) -> name.toLowerCase().endsWith("_ks_config.xml"));
            if ((listFiles == null) || (listFiles.length <= 0)) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    protected String getOutputFolderName() {
        return "keystorealiases";
    }

    /**
     * Builds parallel arrays in which index i of keyPasswords belongs to index i of keyAliases;
     * e.g. aliases "a", "b" give keyAliases {"a","b"} and their property values in the same order.
     */
    protected void fetchData(ComponentConfig component, IDataCursor dataCur, IDataCursor inCur) {
        super.fetchData(component, dataCur, inCur);
        // The "isHsm" value is copied from the stored data as a string, right after the base
        // class's entries.
        inCur.insertAfter("isHsm", IDataUtil.getString(dataCur, "isHsm"));
        IData[] configKeyAliases = IDataUtil.getIDataArray(dataCur, "configuredKeyAliases");
        if (configKeyAliases != null) {
            String[] keyAliases = new String[configKeyAliases.length];
            String[] keyPasswords = new String[configKeyAliases.length];

            int count = 0;
            for (IData oneKeyAlias : configKeyAliases) {

                String keyAlias = IDataUtil.getString(oneKeyAlias.getCursor(), KEYSTORE_ALIAS_KEY_ALIAS);
                keyAliases[count] = keyAlias;

                // A key alias whose password property has a null value keeps null at its index, so
                // the array stays aligned with keyAliases.
                if (component.getProperty(formKeyAliasPropertyKey(keyAlias)).getValue() != null) {
                    keyPasswords[count] = component.getProperty(formKeyAliasPropertyKey(keyAlias)).getValue();
                } else {
                    keyPasswords[count] = null;
                }
                count++;
            }
            IData v = IDataFactory.create();
            IDataUtil.put(v.getCursor(), "keyAliases", keyAliases);
            IDataUtil.put(v.getCursor(), "keyPasswords", keyPasswords);
            // The arrays go under "keyAliasesAndKeyPasswords", which is left out entirely when the
            // stored data has no configured key aliases.
            IDataUtil.put(inCur, "keyAliasesAndKeyPasswords", v);
        }
    }

    /**
     * A null or empty alias adds no reference; otherwise the reference targets the KeystoreAlias
     * runtime component with the "run" dependency type.
     */
    public static void addKeystoreAliasReference(ComponentConfig componentConfig, String keystoreAlias) {
        if (!Strings.isEmpty(keystoreAlias)) {
            componentConfig.addReference(keystoreAlias, DeployerUtils.formRuntimeComponentName("KeystoreAlias", keystoreAlias), keystoreAlias, "run");
        }
    }

    /**
     * Adds one reference per keystore belonging to the package, and returns without change when
     * the package has none.
     */
    public static void addPackageKeystoreAliasReference(ComponentConfig packageComponent, String packageName) throws DeployerException {
        try {
            String[] packageKeystores = ISKeyStoreManager.getInstance().listKeyStoreNames(packageName);
            if (packageKeystores == null || packageKeystores.length == 0)
                return;
            for (String keystore : packageKeystores) {
                addKeystoreAliasReference(packageComponent, keystore);
            }
        } catch (ServerException e) {
            throw new DeployerException(e);
        }
    }

}
