package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.talrero.sc.WmSecureString;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerExportParams;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.ServerException;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Implementation class acts as a base class for handling keystore and truststore assets for extract and deploy in the
 * context of the Deployer API.
 */
public abstract class AbstractKeystoreAliasDeployerImpl extends AbstractDeployerImpl {
    public static final String ENCODING = "UTF-8";
    public static final String KEYSTORE_CONTENT = "keystoreContent";
    public static final String KEYSTORE_TYPE = "key";
    public static final String TRUSTSTORE_TYPE = "trust";

    /**
     * This list holds the fields with which internal IData structure is built. It is used when extract for dynamic
     * variables is invoked.
     */

    private static final Map<String, String> dynamicVariableFields = new HashMap<>();

    static {
        dynamicVariableFields.put("ksStoreProviderName", "keyStoreProvider");
        dynamicVariableFields.put("ksType", "keyStoreType");
        dynamicVariableFields.put("ksDescription", "keyStoreDescription");
        dynamicVariableFields.put("ksIsHsm", "isHsm");
    }

    private static boolean isInitialized = false;

    /**
     * Idempotent per class load: once loadAllStores succeeds, later calls return at once, even
     * with a different isDir. The flag is set only after loading, so a failed load can be retried.
     * It is a plain static with no synchronization.
     */
    public static void initKeystoreOffline(String isDir) throws PasswordManagerException, ServerException {
        if (isInitialized) {
            return;
        }
        // These system properties must be set before the keystore manager loads its stores,
        // because loadAllStores reads the config root and keystore directory from the environment.
        // Example: isDir "/opt/is" gives config root "/opt/is/config" and store dir
        // "/opt/is/config/security/keystore".
        System.setProperty("com.talrero.sc.config.configRoot", isDir + File.separator + "config");
        System.setProperty("watt.security.keystore.migrate", "true");
        System.setProperty("watt.security.keyStore.configDir",
                isDir + File.separator + "config" + File.separator + "security" + File.separator + "keystore");
        ISKeyStoreManager.getInstance().loadAllStores();
        isInitialized = true;
    }

    @Override
    public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages)
            throws DeployerException {
        return baseExtract(fileHandler, messages, null, false);
    }

    @Override
    public List<ComponentConfig> extractForPackage(FileHandler fileHandler, List<AcdlReportMessage> messages,
            String packageName) throws DeployerException {
        return baseExtract(fileHandler, messages, packageName, false);
    }

    /**
     * Returns a function that extracts the dynamic variables.
     */
    @Override
    public Function<DeployerExportParams, List<ComponentConfig>> extractForDynamicVariables()
            throws DeployerException {
        // The Function interface cannot throw a checked exception, so DeployerException is wrapped
        // in RuntimeException; callers must unwrap the cause.
        return deployerExportParams -> {
            try {
                return baseExtract(deployerExportParams.getFileHandler(), deployerExportParams.getMessages(), null,
                        true);
            } catch (DeployerException e) {
                throw new RuntimeException(e);
            }
        };
    }

    /**
     * Base extract method acts as base class for normal extract and extract for packages. Based on the args passed, the
     * logic to fetch keystore entries is determined. Extracts the keystore entries, prepares the component config.
     * Based on the component config, the zip structure is prepared. Messages regarding successes or failures are logged
     * for each asset.
     * 
     * @param fileHandler
     *            Object of type FileHandler.
     * @param messages
     *            List of AcdlReportMessage objects.
     * @param packageName
     *            Name of the package for which the assets should be extracted.
     * @param isForDynamicVariables
     *            Flag indicating when extract is for dynamic variables
     * @throws DeployerException
     */
    private List<ComponentConfig> baseExtract(FileHandler fileHandler, List<AcdlReportMessage> messages,
            String packageName, boolean isForDynamicVariables) throws DeployerException {
        ArrayList<ComponentConfig> keystoreAliasCompConfigs = new ArrayList<>();
        String ksAliases[];
        int successCount = 0;
        int failCount = 0;

        if (packageName != null) {
            // extract for specific packages
            ksAliases = listAliasesForPackage(packageName);
        } else {
            ksAliases = listAliases();
        }

        if (ksAliases != null) {
            // Sorting gives extract output a stable, alphabetical order. It sorts the array
            // returned by the subclass in place.
            Arrays.sort(ksAliases, 0, ksAliases.length);
            for (String ksAlias : ksAliases) {
                // In package mode the component name is qualified with the package, e.g. package
                // "P" and alias "ks1" give "P.ks1". The unqualified alias is still used to look up
                // the store data and password.
                String localAlias = (packageName == null) ? ksAlias : packageName + "." + ksAlias;
                ComponentConfig componentConfig = null;
                // Each alias succeeds or fails on its own: any exception is recorded against that
                // alias and the loop continues. If the component config itself could not be
                // created, the error handler receives null.
                try {
                    componentConfig = createComponentConfigForKeystoreAlias(localAlias);
                    IData ksAsIData = getAsIData(ksAlias);
                    // read the contents from the keystore file and add to the IData structure
                    String ksLocation = IDataUtil.getString(ksAsIData.getCursor(), "keyStoreLocation");
                    // A store with no location is still extracted, just without file content. A
                    // location that does not exist on disk only adds a warning, and the alias
                    // still counts as a success.
                    if (!Strings.isEmpty(ksLocation)) {
                        File ksFile = new File(ksLocation);
                        if (ksFile.exists()) {
                            String ksContent = fileHandler.readBinaryFileAsBase64Content(ksLocation, false);
                            // Content is added only when the read returns something, so deploy may
                            // later find no keystoreContent key.
                            if (ksContent != null) {
                                IDataUtil.put(ksAsIData.getCursor(), KEYSTORE_CONTENT, ksContent);
                            }
                        } else {
                            messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.WARNING,
                                    "File, " + ksLocation + "  does not exist.", componentConfig.getName(),
                                    componentConfig.getImplementationType()));
                        }
                    }

                    // Parameters must be added before the data is zipped and the config collected,
                    // so a failure here keeps the alias out of the result and counts it as failed.
                    addSubstitutableParameter(componentConfig, ksAlias, ksLocation, ksAsIData, isForDynamicVariables);
                    addDataToZipFile(ksAsIData, componentConfig.getName(), fileHandler);
                    keystoreAliasCompConfigs.add(componentConfig);
                    successCount++;

                } catch (Exception ex) {
                    handleErrorOnExtract(messages, ex, componentConfig);
                    failCount++;
                }
            }
        }
        // The summary is always reported, including when the subclass returns null or no aliases
        // and both counts are zero.
        handleSummaryOnExtract(messages, successCount, failCount);
        return keystoreAliasCompConfigs;

    }

    /**
     * Returns list of keystore aliases.
     * 
     * @throws DeployerException
     */
    protected abstract String[] listAliases() throws DeployerException;

    /**
     * Returns list of keystore aliases, belonging to a package.
     * 
     * @throws DeployerException
     */
    protected abstract String[] listAliasesForPackage(String packageName) throws DeployerException;

    /**
     * Creates ComponentConfig for a keystore or truststore alias.
     * 
     * @param ksAlias
     *            name of keystore/truststore/keystore alias
     * @return ComponentConfig object of RUNTIME type
     */
    private ComponentConfig createComponentConfigForKeystoreAlias(String ksAlias) {
        ComponentConfig componentConfig = ComponentConfigFactory
                .createComponentConfig(DeployerUtils.formRuntimeComponentName(getAliasNamePrefix(), ksAlias),
                        getAssetImplementationType());
        componentConfig.setDisplayName(ksAlias);

        return componentConfig;
    }

    /**
     * Returns prefix of the alias name.
     * 
     */
    protected abstract String getAliasNamePrefix();

    /**
     * Returns data for IData structure.
     * 
     */
    protected abstract IData getAsIData(String ksAlias) throws DeployerException;

    /**
     * Adds parameterized properties to component config. Properties include ability to source the keystore from the
     * extracted content, the keystore password and path of the keystore location in target environment(String).
     * 
     * @param componentConfig
     *            Object of type ComponentConfig
     * @param isForDynamicVariables
     *            Flag indicating when extract is for dynamic variables
     */

    protected void addSubstitutableParameter(ComponentConfig componentConfig, String ksAlias, String ksLocation,
            IData ksAsIData, boolean isForDynamicVariables) {
        // Defaults to true, so by default deploy rewrites the keystore file from the extracted
        // content.
        PropertyConfig property = new PropertyConfig(getUseSourceKeystorePropertyName(), PropertyConfig.VALUE_TRUE,
                getDisplayName(getUseSourceKeystorePropertyName()), false);
        componentConfig.addProperty(property);

        // The password is copied into a plain String for the property, and the secure string is
        // then erased. The property is marked secure; when no password exists its value is null.
        WmSecureString ksPassword = getStorePassword(ksAlias);
        PropertyConfig ksPasswordProperty = new PropertyConfig("ksPassword",
                (ksPassword != null ? ksPassword.toString() : null), getDisplayName("ksPassword"));
        ksPasswordProperty.setSecure(true);
        componentConfig.addProperty(ksPasswordProperty);

        if (ksPassword != null) {
            ksPassword.erase();
        }

        PropertyConfig ksLocationProperty = new PropertyConfig("ksLocation", (ksLocation != null ? ksLocation : null),
                getDisplayName("ksLocation"));
        componentConfig.addProperty(ksLocationProperty);

        // Only dynamic-variable extract adds these, reading each value from the store IData under
        // the mapped key, e.g. property "ksType" takes the "keyStoreType" value. HashMap gives no
        // fixed order for the properties.
        if (isForDynamicVariables) {
            dynamicVariableFields.forEach((key, value) -> {
                PropertyConfig propertyConfig = new PropertyConfig(key, IDataUtil.getString(ksAsIData.getCursor(), value),
                        getDisplayName(key), true);
                componentConfig.addProperty(propertyConfig);
            });
        }
    }

    /**
     * Returns the password of the store; the default implementation returns null.
     * 
     * @param alias
     *            name of the store
     * @return the store password, or null
     */
    protected WmSecureString getStorePassword(String alias) {
        // Subclasses that keep a password override this; with null the ksPassword property has a
        // null value.
        return null;
    }

    @Override
    public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages)
            throws DeployerException {
        List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
        IData data;
        String folderName = getOutputFolderName();
        int successCount = 0;
        int failCount = 0;

        // Each component is deployed on its own; an exception is reported for that component and
        // counting continues.
        for (ComponentConfig component : components) {
            try {
                data = ksDataFromComponent(component, fileHandler, folderName);
                IDataCursor dataCur = data.getCursor();
                Values in = new Values();
                IDataCursor inCur = in.getCursor();
                fetchData(component, dataCur, inCur);
                // The cursors are destroyed before the content lookup, which uses a fresh cursor
                // on data.
                dataCur.destroy();
                inCur.destroy();

                // Assumes the ksLocation and use-source properties exist on every component, as
                // extract always adds them; if either is missing, the NullPointerException is
                // reported as a deploy failure for that component.
                String ksLocation = component.getProperty("ksLocation").getValue();
                if (PropertyConfig.VALUE_TRUE.equals(component.getProperty(getUseSourceKeystorePropertyName()).getValue())
                        && !Strings.isEmpty(ksLocation) && !isSimulate) {
                    // read keystore content value and write to file
                    String base64Str = IDataUtil.getString(data.getCursor(), KEYSTORE_CONTENT);
                    // The file is not written when simulating. If content was never extracted,
                    // base64Str may be null here.
                    fileHandler.writeBase64ContentToBinaryFile(ksLocation, base64Str, true);
                }

                // In simulate mode everything runs except the keystore file write and store
                // creation, so validation and file errors still show.
                if (!isSimulate) {
                    createStore(in);
                }
                successCount++;

            } catch (Exception ex) {
                handleErrorOnDeploy(messages, ex, component);
                failCount++;
            }

        }
        handleSummaryOnDeploy(messages, successCount, failCount);
    }

    /**
     * Creates the store from the given input values.
     * 
     * @throws DeployerException
     */
    protected abstract void createStore(Values in) throws DeployerException;

    /**
     * Returns name of the property that tells whether the source keystore is used.
     * 
     */
    protected abstract String getUseSourceKeystorePropertyName();

    /**
     * Copies the store data and the component properties into the input cursor.
     * 
     * @param component
     *            Object of type ComponentConfig.
     * @param dataCur
     *            IDataCursor of the extracted data.
     * @param inCur
     *            IDataCursor of the input values.
     */
    protected void fetchData(ComponentConfig component, IDataCursor dataCur, IDataCursor inCur) {
        inCur.insertAfter("keyStoreName", IDataUtil.getString(dataCur, "keyStoreName"));
        inCur.insertAfter("keyStoreDescription", IDataUtil.getString(dataCur, "keyStoreDescription"));
        inCur.insertAfter("keyStoreType", IDataUtil.getString(dataCur, "keyStoreType"));
        inCur.insertAfter("keyStoreProvider", IDataUtil.getString(dataCur, "keyStoreProvider"));
        inCur.insertAfter("keyStoreProviderClass", IDataUtil.getString(dataCur, "keyStoreProviderClass"));
        inCur.insertAfter("keyStoreLocation", component.getProperty("ksLocation").getValue());
        // Location and password come from the component properties, which may have been
        // substituted for the target, not from the extracted data. Forcing the password-changed
        // flag to "true" makes the supplied password be applied.
        inCur.insertAfter("keyStorePassword", component.getProperty("ksPassword").getValue());
        inCur.insertAfter("keyStorePasswordChanged", "true");
    }

    /**
     * Returns type of the store.
     * 
     */
    protected abstract String getStoreType();

    /**
     * Returns IData object for the component.
     * 
     * @param component
     *            Object of type ComponentConfig.
     * @param fileHandler
     *            Object of type FileHandler.
     * @param folderName
     *            Name of the folder.
     * @return Object of type IData.
     * @throws DeployerException
     * @throws IOException
     */
    private IData ksDataFromComponent(ComponentConfig component, FileHandler fileHandler, String folderName)
            throws DeployerException, IOException {
        // The file name is derived from the component name, so it must match the name used when
        // the data was zipped at extract.
        String fileName = fileHandler.getDataFileName(component.getName());
        IData data = fileHandler.getFileAsIData(folderName, fileName);
        return data;
    }

    /**
     * Returns the keystore configuration directory under the config directory of fileHandler.
     * 
     * @return Object of type File.
     */
    @Override
    protected File getConfigFile(FileHandler fileHandler) {
        // Mirrors the offline init path: <config>/security/keystore.
        return new File(fileHandler.getResources().getConfigDir(), "security" + File.separator + "keystore");

    }

}
