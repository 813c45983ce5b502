/*
 * Loads JNDI provider alias settings into per-alias properties files and exposes each alias as an
 * editable asset. process splits incoming properties into one group per alias. It creates any
 * missing alias file from a template and renames keys to their persisted names, keeping
 * credentials in the password manager and storing only a handle. It then hands each group to the
 * inherited processProperties. For asset management, listAssets and describeAsset read alias data
 * from JNDIConfigurationManager, with property groups and fields driven by the JNDIKeyStore enum.
 * updateAsset merges the stored configuration with submitted values and sends them to the server's
 * setJNDIAliasData service.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesConfigException;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.talrero.is.dynamicvariables.DynamicVariablesLogger;
import com.talrero.is.dynamicvariables.DynamicVariablesUtils;
import com.talrero.is.dynamicvariables.assets.IAsset;
import com.talrero.is.dynamicvariables.assets.IAssetProperty;
import com.talrero.is.dynamicvariables.assets.impl.SimpleAsset;
import com.talrero.is.dynamicvariables.assets.impl.SimpleAssetPropertyGroup;
import com.talrero.is.dynamicvariables.assets.impl.StringProperty;
import com.talrero.is.dynamicvariables.assets.impl.StringValueOption;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.jndi.JNDIConfigurationIO;
import com.wm.app.b2b.server.jndi.JNDIConfigurationManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

public class JNDIDynamicVariablesProcessor extends PropertiesDynamicVariablesProcessor {

    private static final String JNDI_DIRECTORY = "jndi/";
    /**
     * Starts each alias file name, so getTemplateProperties strips it to recover the alias, and it
     * also starts the password-manager handle key built in transformToPersistedProperties.
     */
    private static final String JNDI_PREFIX = "jndi_";
    private static final String JNDI_FILE_SUFFIX = ".properties";
    private static final String JNDI_CONFIG_DIRECTORY = "jndi";
    /**
     * This file is skipped when collecting template properties, so the built-in provider never
     * shows up as an alias.
     */
    private static final String DEFAULT_JNDI_PROVIDER_FILE = "jndi_DEFAULT_IS_JNDI_PROVIDER.properties";
    private static final String INITIAL_CONTEXT_FACTORY_PROP = "initialContextFactory";
    public static final String IS_SSL = "isSSL";
    public static final String KEY_JNDI_DESCRIPTION = "description";

    // prop i/p, prop o/p
    private static final Map<String, String> jndiStoredProperties = new HashMap<>();

    static {
        // Keys missing from this map keep their own names when persisted. The securityCredentials
        // entry only supplies the target key for credentials, whose value is replaced by a handle.
        jndiStoredProperties.put("providerURL", "java.naming.provider.url");
        jndiStoredProperties.put("providerURLFailoverList", "is.jndiAlias.java.naming.provider.url.failoverList");
        jndiStoredProperties.put("securityPrincipal", "java.naming.security.principal");
        jndiStoredProperties.put("securityCredentials", "java.naming.security.credentialHandle");
        jndiStoredProperties.put("initialContextFactory", "java.naming.factory.initial");
        jndiStoredProperties.put(KEY_JNDI_DESCRIPTION, "is.jndiAlias.description");
    }

    @Override
    public String getType() {
        return "jndi";
    }

    /**
     * Builds a new Properties object, leaving the input unchanged. For example, alias myAlias with
     * securityCredentials=x stores x in the password manager under jndi_myAlias_credsHandle and
     * emits java.naming.security.credentialHandle=jndi_myAlias_credsHandle. Any failure while
     * storing the password aborts the whole alias with a DynamicVariablesException.
     */
    private Properties transformToPersistedProperties(Properties props, String alias) throws DynamicVariablesException {
        Properties newProperties = new Properties();
        Set<String> keys = props.stringPropertyNames();
        for(String key : keys) {
            String newKey = key;
            String value = props.getProperty(key);
            // Both credential spellings write the same output key and the same handle. If both are
            // present, whichever the unordered key set yields last wins.
            if("securityCredentials".equals(key) || "java.naming.security.credentials".equals(key)) {
                //handle password
                newKey = jndiStoredProperties.get("securityCredentials");
                String handleKey = JNDI_PREFIX + alias + "_credsHandle";
                try {
                    dynamicVariablesEncryptor.updatePasswordInPassMan(handleKey, value);
                    value = handleKey;
                } catch(Exception e) {
                    throw new DynamicVariablesException(e);
                }
            } else {
                if(jndiStoredProperties.containsKey(key)) {
                    newKey = jndiStoredProperties.get(key);
                }
            }
            newProperties.put(newKey, value);
        }
        return newProperties;
    }

    @Override
    public void process(Properties p) throws DynamicVariablesException {
        Map<String, Properties> jndiProperties = DynamicVariablesHelper.groupProperties(p);
        // Makes sure the jndi folder exists under the server config directory before any alias
        // file is created.
        checkAndCreateFolder(Server.getConfDir(), JNDI_CONFIG_DIRECTORY);
        Set<String> jndiAliases = jndiProperties.keySet();
        for(String alias : jndiAliases) {
            try {
                File f = JNDIConfigurationIO.getJNDIAliasFile(alias);
                // A new alias file is first written from JNDI_Template.properties, so
                // processProperties always receives an existing file.
                if (!f.exists()) {
                    Properties prop = getPropertiesTemplate("JNDI_Template.properties");
                    save(prop, f);
                }
                Properties jndiAliasProperties = jndiProperties.get(alias);
                super.processProperties(f, transformToPersistedProperties(jndiAliasProperties, alias));
            } catch(Exception e) {
                // The first failing alias stops the loop. Files already processed for earlier
                // aliases stay as written.
                throw new DynamicVariablesException(e);
            }
        }
    }

    @Override
    public Properties getTemplateProperties() {
        Properties templateProperties = new Properties();
        File jndiDir = new File(Server.getConfDir(), JNDI_DIRECTORY);
        File[] configFiles = jndiDir.listFiles((file, s) -> s.endsWith(JNDI_FILE_SUFFIX) && !DEFAULT_JNDI_PROVIDER_FILE.equals(s));
        if(configFiles != null && configFiles.length > 0) {
            Arrays.stream(configFiles).forEach(configFile -> {
                Properties properties = new Properties();
                try (FileInputStream configStream = new FileInputStream(configFile)) {
                    properties.load(configStream);
                    String initialContextFactory = properties.getProperty("java.naming.factory.initial");
                    if (initialContextFactory != null) {
                        // Extracting the alias from the file name
                        String alias = configFile.getName().substring(JNDI_PREFIX.length(), configFile.getName().length() - JNDI_FILE_SUFFIX.length());
                        templateProperties.put(getType() + "." + alias + "." + INITIAL_CONTEXT_FACTORY_PROP, initialContextFactory);
                    }
                } catch (IOException e) {
                    // An unreadable file is logged and skipped, and the remaining files are still
                    // read.
                    DynamicVariablesLogger.logError(9999, e);
                }
            });
        }
        return templateProperties;
    }

    // ----------  ASSET MANAGEMENT APIs  -----------------------------------------------------------------------------
    @Override
    public List<? extends IAsset> listAssets() throws DynamicVariablesConfigException {
        // Creates one asset per alias name, using the alias as both id and display name. A failure
        // reading any alias aborts the whole listing.
        List<IAsset> assets = new ArrayList<>();
        JNDIConfigurationManager configManager = JNDIConfigurationManager.getInstance();
        for(String alias : configManager.getJNDIAliasNames()) {
            String description;
            try {
                IData jndiData = configManager.getAsData(alias);
                description = IDataUtil.getString(jndiData.getCursor(), KEY_JNDI_DESCRIPTION);
            } catch(Exception e) {
                throw new DynamicVariablesConfigException(e);
            }
            SimpleAsset simpleAsset = new SimpleAsset(getProcessorInfo().getCategory(), getProcessorInfo().getName(), alias, alias);
            // A missing description becomes an empty string, so the metadata entry is always
            // present.
            simpleAsset.addSourceMetadata(KEY_JNDI_DESCRIPTION, Objects.nonNull(description) ? description : "");
            assets.add(simpleAsset);
        }
        return assets;
    }

    /**
     * Each constant ties the key used in asset properties and service input to the key used in the
     * alias file, plus a display group, label and required flag. Declaration order sets the order
     * in which describeAsset adds fields to their groups. SSL has an empty file key, and its value
     * comes from isJNDISSLConfigured instead.
     */
    private enum JNDIKeyStore {
        DESCRIPTION(KEY_JNDI_DESCRIPTION, "is.jndiAlias.description", Constants.GROUP_DISPLAY_JNDI_PROVIDER_ALIAS, "Description", true),
        INITIAL_CONTEXT_FACTORY(INITIAL_CONTEXT_FACTORY_PROP, "java.naming.factory.initial", Constants.GROUP_DISPLAY_JNDI_PROVIDER_ALIAS, "Initial Context Factory", true),
        PROVIDER_URL("providerURL", "java.naming.provider.url", Constants.GROUP_DISPLAY_JNDI_PROVIDER_ALIAS, "Provider URL", true),
        URL_FAILOVER("providerURLFailoverList", "is.jndiAlias.java.naming.provider.url.failoverList", Constants.GROUP_DISPLAY_JNDI_PROVIDER_ALIAS, "Provider URL Failover List", false),
        USER("securityPrincipal", "java.naming.security.principal", Constants.GROUP_DISPLAY_JNDI_PROVIDER_ALIAS, "Security Principal", false),
        CREDENTIAL("securityCredentials", "java.naming.security.credentials", Constants.GROUP_DISPLAY_JNDI_PROVIDER_ALIAS, "Security Credentials", false),
        OTHER("otherProps", "otherProps", Constants.GROUP_DISPLAY_JNDI_PROVIDER_ALIAS, "Other Properties", false),

        KEY_KS_ALIAS("keyStoreAlias", "keyStoreAlias", Constants.GROUP_DISPLAY_SSL_SETTING, "Keystore Alias", true),
        KEY_TS_ALIAS("trustStoreAlias", "trustStoreAlias", Constants.GROUP_DISPLAY_SSL_SETTING, "Truststore Alias", true),
        KEY_KS_KEY_ALIAS("keyAlias", "keyAlias", Constants.GROUP_DISPLAY_SSL_SETTING, "Key Alias", false),

        KEY_KS_PROP("keyStoreProp", "keyStoreProp", Constants.GROUP_DISPLAY_JNDI_PROVIDER_SPECIFIC, "Keystore Property Name", false),
        KEY_KS_FORMAT_PROP("keyStoreFormatProp", "keyStoreFormatProp", Constants.GROUP_DISPLAY_JNDI_PROVIDER_SPECIFIC, "Keystore Format Property Name", false),
        KEY_KS_PWD_PROP("keyStorePwdProp", "keyStorePwdProp", Constants.GROUP_DISPLAY_JNDI_PROVIDER_SPECIFIC, "Keystore Password Property Name", false),

        KEY_TS_PROP("trustStoreProp", "trustStoreProp", Constants.GROUP_DISPLAY_JNDI_PROVIDER_SPECIFIC, "Truststore Property Name", false),
        KEY_TS_PWD_PROP("trustStorePwdProp", "trustStorePwdProp", Constants.GROUP_DISPLAY_JNDI_PROVIDER_SPECIFIC, "Truststore Password Property Name", false),

        KEY_KS_KEY_PROP("privateKeyProp", "privateKeyProp", Constants.GROUP_DISPLAY_JNDI_PROVIDER_SPECIFIC, "Private Key Property Name", false),

        SSL(IS_SSL, "", Constants.GROUP_DISPLAY_JNDI_PROVIDER_ALIAS, "Use SSL", true);

        private String templateProperty;
        private String jndiFileKey;
        private String group;
        private String displayName;
        private boolean required;

        JNDIKeyStore(String templateProperty, String jndiFileKey, String group, String displayName, boolean required) {
            this.templateProperty = templateProperty;
            this.jndiFileKey = jndiFileKey;
            this.group = group;
            this.displayName = displayName;
            this.required = required;
        }

        private String getDisplayName() {
            return displayName;
        }

        private String getJndiFileKey() {
            return jndiFileKey;
        }

        private String getGroup() {
            return group;
        }

        private String getTemplateProperty() {
            return templateProperty;
        }

        private boolean isRequired() {
            return required;
        }

        /**
         * These names serve as both name and label of the property groups built in describeAsset,
         * and properties are matched to groups by them.
         */
        private static class Constants {
            public static final String GROUP_DISPLAY_JNDI_PROVIDER_ALIAS = "JNDI Provider Alias";
            public static final String GROUP_DISPLAY_SSL_SETTING = "SSL Settings";
            public static final String GROUP_DISPLAY_JNDI_PROVIDER_SPECIFIC = "JNDI Property Names (JNDI Provider Specific)";
        }
    }

    /**
     * Builds the asset with three property groups and one StringProperty per JNDIKeyStore
     * constant. Each property's default is read from the alias data under the template property
     * name. The credential is marked secret and never receives a default.
     */
    public IAsset describeAsset(String assetId) throws DynamicVariablesConfigException {

        assetIdRequired(assetId);
        // template property -> JNDI file key
        Map<String, String> iDataKeyToPropertyKey = new HashMap<>();
        Arrays.stream(JNDIKeyStore.values()).forEach(entry -> iDataKeyToPropertyKey.put(entry.getTemplateProperty(), entry.getJndiFileKey()));
        SimpleAsset simpleAsset = new SimpleAsset(getProcessorInfo().getCategory(), getProcessorInfo().getName(), assetId, assetId);
        List<SimpleAssetPropertyGroup> simpleAssetPropertyGroups =
                Stream.of(JNDIKeyStore.Constants.GROUP_DISPLAY_JNDI_PROVIDER_ALIAS, JNDIKeyStore.Constants.GROUP_DISPLAY_SSL_SETTING, JNDIKeyStore.Constants.GROUP_DISPLAY_JNDI_PROVIDER_SPECIFIC)
                        .map(gh -> new SimpleAssetPropertyGroup(gh, gh)).toList();
        simpleAssetPropertyGroups.forEach(simpleAsset::addPropertyGroup);
        JNDIConfigurationManager configManager = JNDIConfigurationManager.getInstance();
        try {
            IData jndiData = configManager.getAsData(assetId);
            IDataMap jndiMap = new IDataMap(jndiData);
            Arrays.stream(JNDIKeyStore.values()).forEach(entry -> {
                String key = entry.getTemplateProperty();
                boolean isSecret = JNDIKeyStore.CREDENTIAL.getTemplateProperty().equals(key);
                // For example, with processor name jndi, asset myAlias and key providerURL, this
                // produces jndi.myAlias.providerURL.
                String propertyKey = MessageFormat.format("{0}.{1}.{2}", getProcessorInfo().getName(), assetId, key);
                StringProperty property = new StringProperty(propertyKey, key, entry.getDisplayName(), entry.isRequired(), isSecret);
                if (!isSecret) {
                    property.setDefaultValue(jndiMap.get(key) == null ? "" : String.valueOf(jndiMap.get(key)));
                }
                // Every constant's group is one of the three groups created above, so ifPresent
                // always finds a match.
                simpleAssetPropertyGroups.stream().filter(gp -> entry.getGroup().equals(gp.getName())).findFirst().ifPresent(g -> {
                    if (JNDIKeyStore.Constants.GROUP_DISPLAY_SSL_SETTING.equals(g.getName()) || JNDIKeyStore.Constants.GROUP_DISPLAY_JNDI_PROVIDER_SPECIFIC.equals(g.getName())) {
                        // SSL and provider-specific fields are shown only while this asset's isSSL
                        // property equals Yes.
                        property.addConditionalVisibility(MessageFormat.format("{0}.{1}.{2}", getProcessorInfo().getName(), assetId, IS_SSL), List.of("Yes"));
                    }
                    g.addProperty((IAssetProperty) property);
                });
            });
            // Must run after all properties are added, because it looks up the isSSL property by
            // name and calls get() on the result.
            populateSSLFieldOptions(assetId, simpleAssetPropertyGroups, configManager);
            return simpleAsset;
        } catch (Exception e) {
            throw new DynamicVariablesConfigException(e);
        }
    }

    /**
     * Finds isSSL in the provider alias group, offers Yes and No, and defaults to Yes only when
     * the server reports SSL configured for this alias. A missing group or property throws
     * NoSuchElementException from get().
     */
    protected void populateSSLFieldOptions(String assetId, List<SimpleAssetPropertyGroup> simpleAssetPropertyGroups, JNDIConfigurationManager configManager) {
        SimpleAssetPropertyGroup simpleAssetPropertyGroup = simpleAssetPropertyGroups.stream().filter(gh -> gh.getName().equals(JNDIKeyStore.Constants.GROUP_DISPLAY_JNDI_PROVIDER_ALIAS)).findFirst().get();
        StringProperty isSSlProperty  = (StringProperty)simpleAssetPropertyGroup.getProperties().stream().filter(prop -> prop.getName().equals(IS_SSL)).findFirst().get();
        boolean jndiSslConfigured = configManager.isJNDISSLConfigured(assetId);
        isSSlProperty.addPossibleValue(new StringValueOption("Yes", "Yes"));
        isSSlProperty.addPossibleValue(new StringValueOption("No", "No"));
        isSSlProperty.setDefaultValue(jndiSslConfigured ? "Yes" : "No");
    }

    @Override
    public boolean updateAsset(String assetId, Map<String, String> assetProperties) throws DynamicVariablesConfigException {
        assetIdRequired(assetId);
        JNDIConfigurationManager configManager = JNDIConfigurationManager.getInstance();
        Properties jndiConfiguration = configManager.getJNDIConfiguration(assetId);
        return serviceJNDIAliasData(jndiData(assetId, jndiConfiguration, assetProperties));
    }

    /**
     * Builds the service input in three steps: credential fields first, then stored values renamed
     * from file keys back to template properties, then submitted values. Submitted values come
     * last, so they overwrite stored ones with the same key. For example, prefix jndi.myAlias.
     * turns the submitted key jndi.myAlias.providerURL into providerURL.
     */
    protected IData jndiData(String assetId, Properties jndiConfiguration, Map<String, String> assetProperties) throws DynamicVariablesConfigException {
        Map<String, String> svcInputToProperyKeyMap = new HashMap<>();
        Arrays.stream(JNDIKeyStore.values()).forEach(entry -> svcInputToProperyKeyMap.put(entry.getJndiFileKey(), entry.getTemplateProperty()));
        String prefixOfPropertyKey =  MessageFormat.format("{0}.{1}.", getProcessorInfo().getName(), assetId);
        boolean isNew = Objects.isNull(jndiConfiguration);
        IData data = IDataFactory.create();
        IDataUtil.put(data.getCursor(), "isNew", isNew);
        IDataUtil.put(data.getCursor(), "jndiAliasName", assetId);
        resolveCredentialHandle(prefixOfPropertyKey, jndiConfiguration, assetProperties, data, isNew);
        if (!isNew) {
            Set<String> existingAssetKeys = jndiConfiguration.stringPropertyNames();
            for (String propKey : existingAssetKeys) {
                // The stored credential is not copied, because resolveCredentialHandle has already
                // placed the credential to send.
                if (JNDIKeyStore.CREDENTIAL.getJndiFileKey().equalsIgnoreCase(propKey)) continue;
                String iDataKey = svcInputToProperyKeyMap.get(propKey);
                // File keys unknown to JNDIKeyStore are passed through under their own names.
                iDataKey = Objects.nonNull(iDataKey) ? iDataKey : propKey;
                IDataUtil.put(data.getCursor(), iDataKey, jndiConfiguration.getProperty(propKey));
            }
        }
        for (Map.Entry<String, String> entry : assetProperties.entrySet()) {
            String actualKey = entry.getKey().replaceFirst(prefixOfPropertyKey, "");
            // A key that is empty or blank after stripping, such as one equal to the bare prefix,
            // rejects the whole update. Keys without the prefix pass through unchanged.
            if (Strings.isEmpty(actualKey) || Strings.isBlank(actualKey))
                throw new DynamicVariablesConfigException("Asset Id or properties data is either invalid or no details found.");
            // The raw submitted credential is skipped so that it does not overwrite the decrypted
            // value set by resolveCredentialHandle.
            if (JNDIKeyStore.CREDENTIAL.getTemplateProperty().equalsIgnoreCase(actualKey)) continue;
            IDataUtil.put(data.getCursor(), actualKey, entry.getValue());
        }
        return data;
    }

    private void resolveCredentialHandle(String prefixOfPropertyKey, Properties jndiConfiguration, Map<String, String> assetProperties, IData data, boolean isNew) throws DynamicVariablesConfigException {
        // new alias -> passwordChanged = true
        // existing alias -> passwordChanged unless the requested credential equals the stored one;
        // an explicit "passwordChanged" property overrides the result
        String existingCredential = Objects.nonNull(jndiConfiguration) ? jndiConfiguration.getProperty(JNDIKeyStore.CREDENTIAL.jndiFileKey) : null;
        // The submitted credential is decrypted before it is compared with the stored one.
        String updatedCredential = assetProperties.get(prefixOfPropertyKey + "securityCredentials");
        if (Objects.nonNull(updatedCredential)) {
            updatedCredential = DynamicVariablesUtils.decrypt(updatedCredential);
        }
        boolean isPasswordChanged = true;
        if (!isNew) {
            if (existingCredential != null && updatedCredential != null) {
                isPasswordChanged = !existingCredential.equals(updatedCredential);
            } else if (existingCredential != null) { //It means updatedCredential is null
                isPasswordChanged = false;
                updatedCredential = existingCredential;
            }
        }
        String isPasswordChangedProp = assetProperties.get(prefixOfPropertyKey + "passwordChanged");
        // Any value other than true, in any letter case, parses to false. For example, a stored
        // credential a with a submitted credential decrypting to a gives false, but
        // passwordChanged=true forces true.
        isPasswordChanged = Objects.nonNull(isPasswordChangedProp) ? Boolean.parseBoolean(isPasswordChangedProp) : isPasswordChanged;
        IDataUtil.put(data.getCursor(), "securityCredentials", updatedCredential);
        IDataUtil.put(data.getCursor(), "passwordChanged", isPasswordChanged);
    }

    /**
     * Either returns true or throws, so callers never receive false. When the service reports
     * isError, its message is logged and included in the exception.
     */
    protected boolean serviceJNDIAliasData(IData jndiData) throws DynamicVariablesConfigException {
        try {
            IData responseData = Service.doInvoke(NSName.create("wm.server.jndi:setJNDIAliasData"), jndiData);
            boolean isError = IDataUtil.getBoolean(responseData.getCursor(), "isError");
            String message = IDataUtil.getString(responseData.getCursor(), "message");
            if (isError) {
                DynamicVariablesLogger.logWarning(9999, message);
                throw new DynamicVariablesConfigException("Error updating jndi provider alias. " + message);
            } else return true;
        } catch(Exception e) {
            throw new DynamicVariablesConfigException(e);
        }
    }
}
