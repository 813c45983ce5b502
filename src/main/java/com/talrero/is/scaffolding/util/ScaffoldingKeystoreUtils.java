/*
 * Converts key stores and trust stores between the running server and a portable KeystoreConfig
 * form, in both directions. saveAndLoadStore takes a config whose contents are Base64 (optionally
 * encrypted with CipherUtil), writes the binary store and its optional XML config into the
 * keystore directory, records passwords, then asks the key store manager to refresh.
 * loadKeystoreConfig does the reverse: it reads an existing store, its config file and its
 * passwords, then Base64-encodes and encrypts them into a new KeystoreConfig. updateDefaultStores
 * rebuilds DEFAULT_IS_KEYSTORE and DEFAULT_IS_TRUSTSTORE through updateKeyStore and
 * updateTrustStore, and removeOrEncryptSecrets prepares a config for output by blanking or
 * encrypting its secrets. The three volatile static fields are a process-wide in-memory cache for
 * the default stores, and updatePasswordsAndAliases is the only code that replaces them.
 */
package com.talrero.is.scaffolding.util;

import com.talrero.is.scaffolding.ServiceExceptionFactory;
import com.talrero.is.scaffolding.config.KeyAliasConfig;
import com.talrero.is.scaffolding.config.KeystoreConfig;
import com.talrero.is.scaffolding.config.KeystoreType;
import com.talrero.is.scaffolding.manifest.ManifestProcessorLogger;
import com.talrero.is.scaffolding.manifest.ScaffoldingUtils;
import com.talrero.is.util.IDataMap;
import com.talrero.sc.WmSecureString;
import com.talrero.sc.io.FileUtil;
import com.talrero.sc.security.keystoreaccessor.api.config.SecurityConfigParams;
import com.talrero.sc.security.keystoreaccessor.api.config.XmlParamsConverter;
import com.talrero.sc.security.passman.PasswordManager;
import com.talrero.sc.xml.DocHelper;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.security.keystore.ISKeyStoreWrapper;
import com.wm.security.keystore.ISKeyStoresHelper;
import com.wm.security.keystore.resources.ISKeyStoreBundle;
import com.wm.util.CipherUtil;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Provider;
import java.security.Security;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.xerces.impl.dv.util.Base64;
import org.w3c.dom.Node;

/**
 * Utils for dealing with Keystore/Truststore management
 *
 */
public final class ScaffoldingKeystoreUtils {

    /**
     * Cached password of the store aliased DEFAULT_IS_KEYSTORE. updatePasswordsAndAliases replaces
     * the reference rather than changing the object, and volatile makes the newest reference
     * visible to readers on other threads.
     */
    private static volatile WmSecureString DEFAULT_KEYSTORE_PASSWORD = new WmSecureString("");
    /**
     * Cached password of the store aliased DEFAULT_IS_TRUSTSTORE. It is replaced under the same
     * rules as the keystore password above.
     */
    private static volatile WmSecureString DEFAULT_TRUSTSTORE_PASSWORD = new WmSecureString("");
    /**
     * Key aliases of the default keystore, one map per key with the entries "alias" and
     * "password". The whole set is swapped for a fresh unmodifiable one, never edited in place.
     */
    private static volatile Set<Map<String, String>> DEFAULT_KEYSTORE_ALIASES = Set.of();

    /**
     * The class holds only static helpers, so it is never instantiated.
     */
    private ScaffoldingKeystoreUtils() {
        super();
    }

    public static WmSecureString getDefaultKeystorePassword() {
        return DEFAULT_KEYSTORE_PASSWORD;
    }

    public static WmSecureString getDefaultTruststorePassword() {
        return DEFAULT_TRUSTSTORE_PASSWORD;
    }

    public static Set<Map<String, String>> getDefaultKeystoreAliases() {
        return DEFAULT_KEYSTORE_ALIASES;
    }

    /**
     * The steps must run in this order: validate, write the binary, write the optional config,
     * store the passwords, then refresh. The refresh comes last so that it runs after the password
     * manager and the default caches already hold the new values.
     */
    public static void saveAndLoadStore(KeystoreConfig keystoreConfig) throws ServiceException {
        if(!isKeystoreDataPresent(keystoreConfig)) {
            throw ServiceExceptionFactory.create(143,
                keystoreConfig.getAlias());
        }

        // The type is compared here without regard to case, while updatePasswordsAndAliases goes
        // through KeystoreType.fromString. Any type other than keystore is handled as a trust
        // store when the config file name is chosen.
        boolean isKeyStore = KeystoreType.KEYSTORE.toString().equalsIgnoreCase(keystoreConfig.getType());

        // write keystore - overwrite
        File binaryDestination = new File(keystoreConfig.getPath());
        // An existing file is only logged at debug level, and FileUtil.write then overwrites it.
        if (binaryDestination.exists()) {
            ManifestProcessorLogger.logDebug(151, keystoreConfig.getPath());
        }
        // Contents may be CipherUtil-encrypted or plain Base64. decrypt passes unencrypted text
        // through unchanged, so both forms decode here.
        byte[] keystoreBinary = decryptAndDecodeBase64(keystoreConfig.getContents(), keystoreConfig.getAlias());
        try {
            FileUtil.write(binaryDestination, keystoreBinary);
        } catch (IOException e) {
            ManifestProcessorLogger.logError(155, keystoreConfig.getPath(),
                e.toString());
            JournalLogger.logError(9999, 178,
                ScaffoldingUtils.extractExceptionToString(e));
            throw ServiceExceptionFactory.create(155,
                keystoreConfig.getPath());
        }

        // write keystore config - create if necessary
        File keyStoreDir = ISKeyStoreManager.resolveKeyStoreDir(true);
        // Example: alias "Edge_KS" of type keystore gives "edge_ks_ks_config.xml", and as a trust
        // store it would give "edge_ks_ts_config.xml", both inside the resolved keystore
        // directory.
        File configFile = Paths.get(keyStoreDir.getPath(),
            keystoreConfig.getAlias().toLowerCase() + (isKeyStore ? "_ks" : "_ts") + "_config.xml").toFile();
        // Config contents are optional. When they are null, any config file already on disk is
        // kept and still decides whether the refresh below happens.
        if (keystoreConfig.getConfigContents() != null) {
            byte[] binaryBytes = decryptAndDecodeBase64(keystoreConfig.getConfigContents(), keystoreConfig.getAlias());
            try {
                Files.writeString(configFile.toPath(), new String(binaryBytes, StandardCharsets.UTF_8));
            } catch (IOException e) {
                ManifestProcessorLogger.logError(160, configFile.getPath(),
                    e.toString());
                JournalLogger.logError(9999, 178,
                    ScaffoldingUtils.extractExceptionToString(e));
                throw ServiceExceptionFactory.create(160,
                    configFile.getPath());
            }
        }

        // Passwords, that belong to DEFAULT keystore and truststore are always updated!
        updatePasswordsAndAliases(keystoreConfig, true);
        // keyStore is recreated only when configFile exist
        try {
            // When the config file exists, whether just written or already there, the store is
            // refreshed. Without a config file the binary stays on disk but is not reloaded.
            if (configFile.exists())
                getKeyStoreManager().refreshStore(null, keystoreConfig.getAlias(), isKeyStore, true);
        } catch (ServerException e) {
            ManifestProcessorLogger.logError(164, keystoreConfig.getAlias(),
                ScaffoldingUtils.extractExceptionToString(e));
            throw new ServiceException(e);
        }

    }

    /**
     * Decryption comes first, then Base64 decoding. An encrypted value therefore goes from cipher
     * text to Base64 text to raw bytes.
     */
    private static byte[] decryptAndDecodeBase64(String myConfidential, String alias) throws ServiceException {
        return Base64.decode(decrypt(myConfidential, alias));
    }

    /**
     * Values that CipherUtil does not see as encrypted are returned as they are. On any failure
     * the value is hidden as "******" in both the log and the exception, and only the alias is
     * reported.
     */
    private static String decrypt(String hiddenPassword, String alias) throws ServiceException {
        String clearTextPass = null;

        try {
            clearTextPass =
                (CipherUtil.isEncrypted(hiddenPassword)) ? CipherUtil.decrypt(hiddenPassword) : hiddenPassword;
        } catch (Exception e) {
            ManifestProcessorLogger.logError(154, "******", alias);
            throw ServiceExceptionFactory.create(154, "******", alias);
        }
        return clearTextPass;
    }

    /**
     * doWrites asks for the passwords to be persisted in the password manager. It is forced to
     * false when the config carries no password, because the password is then read back from that
     * same manager. Default stores always refresh their in-memory cache, even when nothing is
     * written.
     */
    private static void updatePasswordsAndAliases(KeystoreConfig keystoreConfig, boolean doWrites)
        throws ServiceException {
        PasswordManager pm = ISKeyStoreAccessorUtil.getKeystorePasswordManager(null);

        boolean isKeystore = KeystoreType.KEYSTORE.equals(KeystoreType.fromString(keystoreConfig.getType()));
        boolean isDefaultKeystore = "DEFAULT_IS_KEYSTORE".equalsIgnoreCase(keystoreConfig.getAlias());
        boolean isDefaultTruststore = "DEFAULT_IS_TRUSTSTORE".equalsIgnoreCase(keystoreConfig.getAlias());
        boolean passwordComesFromPassMan = Strings.isBlank(keystoreConfig.getPassword());
        // the password is not available from the element anyway
        if (passwordComesFromPassMan) {
            doWrites = false;
        }
        // Example cases. A non-default store with a blank password returns at once. A non-default
        // store with a password and doWrites stores it. DEFAULT_IS_TRUSTSTORE with a blank
        // password reads the password from the manager and only caches it.
        if (!doWrites && !(isDefaultKeystore || isDefaultTruststore)) {
            return; // nothing to write and no default store to keep in memory
        }

        // default keystore/truststore are always updated
        WmSecureString password = getPassword(pm, keystoreConfig.getPassword(), keystoreConfig.getType(), keystoreConfig.getAlias());
        // Any store that reaches this point must resolve to a non-empty password, whether it came
        // from the element or from the password manager, or error 159 is raised.
        if (password == null || password.length() == 0) {
            throw ServiceExceptionFactory.create(159, keystoreConfig.getAlias());
        }
        // update password
        if (isKeystore && doWrites)
            pm.storePassword(ISKeyStoresHelper.getKeystorePasswordHandle(keystoreConfig.getAlias()), password);
        // Every type that does not resolve to KEYSTORE is stored under the trust store handle.
        if (!isKeystore && doWrites)
            pm.storePassword(ISKeyStoresHelper.getTruststorePasswordHandle(keystoreConfig.getAlias()), password);

        // in memory only
        if (isDefaultKeystore)
            DEFAULT_KEYSTORE_PASSWORD = password;
        // Caching happens after the persistence step, so a failing storePassword leaves the
        // previous cached value in place.
        if (isDefaultTruststore)
            DEFAULT_TRUSTSTORE_PASSWORD = password;

        // update key aliases
        if (!isKeystore || keystoreConfig.getKeyAliases() == null || keystoreConfig.getKeyAliases().isEmpty()) {
            // Trust stores, and keystores without key aliases, stop here. In that case the default
            // alias cache keeps its previous contents.
            return; // nothing to update
        }

        // Each key password is resolved like the store password: the element value is decrypted,
        // or else it is read from the manager using a handle built from "storeAlias.keyAlias".
        // Writes go to the keystore handle followed by "." and the key alias.
        Set<Map<String, String>> newAliases = new HashSet<>();
        String storePasswordHandle = ISKeyStoresHelper.getKeystorePasswordHandle(keystoreConfig.getAlias());
        for (KeyAliasConfig keyAliasConfig : keystoreConfig.getKeyAliases()) {
            WmSecureString keyPassword = getPassword(pm, keyAliasConfig.getPassword(), keystoreConfig.getType(),
                keystoreConfig.getAlias() + "." + keyAliasConfig.getKeyAlias());
            if (doWrites)
                pm.storePassword(storePasswordHandle + "." + keyAliasConfig.getKeyAlias(), keyPassword);
            // Map.of rejects null keys and values, so a key alias or password that resolves to
            // null makes this throw NullPointerException. The cached password is kept as a plain
            // String.
            Map<String, String> keyAlias =
                Map.of("alias", keyAliasConfig.getKeyAlias(), "password", keyPassword.toString());
            newAliases.add(keyAlias);
        }

        // in memory only
        if (isDefaultKeystore) {
            // A fresh set is built on every call and wrapped as unmodifiable. Readers holding the
            // old set never see a partial update.
            DEFAULT_KEYSTORE_ALIASES = Collections.unmodifiableSet(newAliases);
        }
    }

    /**
     * A password given in the element takes precedence and is decrypted if needed. Otherwise the
     * password manager is asked using the handle for the alias and store type.
     */
    private static WmSecureString getPassword(PasswordManager pm, String password, String storeType, String alias)
        throws ServiceException {
        if (!Strings.isBlank(password)) {
            // use password from the element
            return new WmSecureString(decrypt(password, alias));
        }
        return pm.retrievePassword(computePasswordHandle(alias, storeType));
    }

    /**
     * Maps a store type to the password manager handle for the alias. KEYSTORE and TRUSTSTORE use
     * different handle schemes, and any other resolved type throws IllegalStateException carrying
     * the raw type string.
     */
    private static String computePasswordHandle(String alias, String storeType) throws ServiceException {
        String keystorePasswordHandle;
        switch (KeystoreType.fromString(storeType)) {
            case KEYSTORE:
                keystorePasswordHandle = ISKeyStoresHelper.getKeystorePasswordHandle(alias);
                break;
            case TRUSTSTORE:
                keystorePasswordHandle = ISKeyStoresHelper.getTruststorePasswordHandle(alias);
                break;
            default:
                throw new IllegalStateException(storeType);
        }
        return keystorePasswordHandle;
    }

    /**
     * Returns null, after logging, when the manager cannot open a store with this alias, so
     * callers must expect null. Errors found later in the steps throw ServiceException instead.
     */
    public static KeystoreConfig loadKeystoreConfig(String alias, KeystoreType storeType) throws ServiceException {
        // 1.a) is there a keystore?
        ISKeyStoreManager ksManager = getKeyStoreManager();
        switch (storeType) {
            case KEYSTORE:
                try {
                    ksManager.getKeyStore(alias);
                } catch (ServerException e) {
                    JournalLogger.logError(9999, 178,
                        ScaffoldingUtils.extractExceptionToString(e));
                    return null;
                }
                break;
            case TRUSTSTORE:
                try {
                    ksManager.getTrustStore(alias);
                } catch (ServerException e) {
                    JournalLogger.logError(9999, 178,
                        ScaffoldingUtils.extractExceptionToString(e));
                    return null;
                }
                break;
            default:
                throw ServiceExceptionFactory.create(142, storeType);
        }

        // 1.b) there is a keystore contained
        // get keystore config helper
        ISKeyStoresHelper kshelper = ISKeyStoresHelper.getInstance();
        // The helper singleton is needed to build the wrapper that carries the store's password
        // and provider data.
        if (kshelper == null) {
            throw ServiceExceptionFactory.create(147, "ISKeyStoresHelper");
        }

        String configFileName;
        ISKeyStoreWrapper kswrapper;
        try {
            switch (storeType) {
                case KEYSTORE:
                    // The manager supplies the config file name, and the helper parses that file
                    // into a wrapper. Keystores and trust stores use separate lookups for both.
                    configFileName = ksManager.getKeyStoreConfigFileName(null, alias);
                    kswrapper = kshelper.getKeyStoreWrapper(configFileName);
                    break;
                case TRUSTSTORE:
                    configFileName = ksManager.getTrustStoreConfigFileName(null, alias);
                    kswrapper = kshelper.getTrustStoreWrapper(configFileName);
                    break;
                default:
                    throw ServiceExceptionFactory.create(142, storeType);
            }

        } catch (ServerException e) {
            JournalLogger.logError(9999, 178,
                ScaffoldingUtils.extractExceptionToString(e));
            throw ServiceExceptionFactory.create(165, storeType.toString(),
                e.getMessage());
        }

        // The binary location is taken from the securityConfigParams XML inside the config file,
        // not from the wrapper.
        String binaryLocation = getBinaryLocation(configFileName, alias, storeType);
        byte[] keystoreData = readStoreData(binaryLocation);
        byte[] configData;
        try {
            // The config file is carried as UTF-8 bytes, which saveAndLoadStore writes back as a
            // UTF-8 string.
            configData = new String(Files.readAllBytes(new File(configFileName).toPath()), StandardCharsets.UTF_8)
                .getBytes(StandardCharsets.UTF_8);
        } catch (IOException e) {
            JournalLogger.logError(9999, 178,
                ScaffoldingUtils.extractExceptionToString(e));
            throw ServiceExceptionFactory.create(148, configFileName,
                e.getMessage());
        }

        // 3.) Base64 encode
        String encodedData = Base64.encode(keystoreData);
        String encodedConfigData = Base64.encode(configData);
        String encryptedData;
        String encryptedConfigData;
        String encryptedPassword;
        // 4.) encrypt
        try {
            // The store body and the config become encrypt(Base64(bytes)), which is the exact
            // inverse of decryptAndDecodeBase64 in saveAndLoadStore. The password is encrypted
            // without Base64.
            encryptedData = CipherUtil.encrypt(encodedData);
            encryptedConfigData = CipherUtil.encrypt(encodedConfigData);
            WmSecureString password;
            // A blank password in the wrapper means the password is held in the password manager.
            // The handle is then derived from the wrapper's own config name and type.
            if (Strings.isBlank(kswrapper.getPassword().toString())) {
                // use password from Passwordmanager...
                PasswordManager pm = ISKeyStoreAccessorUtil.getKeystorePasswordManager(null);
                password = pm.retrievePassword(
                    computePasswordHandle(kswrapper.getConfig().getName(), kswrapper.getConfig().getType()));
            } else {
                // ...or directly from the file
                password = kswrapper.getPassword();
            }
            encryptedPassword = CipherUtil.encrypt(password);
        } catch (Exception e) {
            JournalLogger.logError(9999, 178,
                ScaffoldingUtils.extractExceptionToString(e));
            throw ServiceExceptionFactory.create(145, e.getMessage());
        }

        // 5.) read aliases, encrypt passwords
        Set<KeyAliasConfig> keyAliasConfigs;
        try {
            // Every key alias in the store is listed and its password encrypted. Any failure while
            // doing so is reported as error 63 with the alias.
            keyAliasConfigs = calculateAliasConfigs(alias);
        } catch (Exception e) {
            JournalLogger.logError(9999, 178,
                ScaffoldingUtils.extractExceptionToString(e));
            throw ServiceExceptionFactory.create(63, alias, e.getMessage());
        }

        // 6.) Create the store config
        KeystoreConfig ksconfig = new KeystoreConfig(alias, storeType, binaryLocation, encryptedData,
            encryptedConfigData, encryptedPassword, keyAliasConfigs);
        // add further config
        ksconfig.setProviderInfo(kswrapper.getConfig().getType(), kswrapper.getProviderName(), kswrapper.isHsm());
        // Provider type, provider name and the HSM flag are added after construction, from the
        // same wrapper.
        return ksconfig;
    }

    /**
     * A null instance and a ServerException both end up as error 147, so callers see a single
     * failure type for an unavailable manager.
     */
    public static ISKeyStoreManager getKeyStoreManager() throws ServiceException {
        try {
            ISKeyStoreManager ksManager = ISKeyStoreManager.getInstance();
            if (ksManager == null) {
                ManifestProcessorLogger.logError(147);
                throw ServiceExceptionFactory.create(147);
            }
            return ksManager;
        } catch (ServerException e) {
            JournalLogger.logError(9999, 178,
                ScaffoldingUtils.extractExceptionToString(e));
            ManifestProcessorLogger.logError(147);
            throw ServiceExceptionFactory.create(147);
        }
    }

    /**
     * Builds configs for the two default stores in the server's common config directory and puts
     * both result messages into the input under "message". Store passwords are passed on as given
     * and decrypted later, in updateKeyStore and updateTrustStore.
     */
    public static void updateDefaultStores(IDataMap input) throws ServiceException {
        // get input
        String keyStoreBase64 = input.getAsString("keyStoreBody");
        String trustStoreBase64 = input.getAsString("trustStoreBody");
        String keyStorePassword = input.getAsString("keyStorePassword");
        String trustStorePassword = input.getAsString("trustStorePassword");
        IData[] keyAliasesData = input.getAsIDataArray("configuredKeyAliases");
        Set<KeyAliasConfig> keyAliases = new HashSet<>();
        for (IData keyData : keyAliasesData) {
            IDataMap keyDataMap = new IDataMap(keyData);
            String keyAlias = keyDataMap.getAsString("keyAlias");
            // Key alias passwords are decrypted here, so KeyAliasConfig holds clear text that
            // updateKeyStore forwards as it is.
            keyAliases.add(
                new KeyAliasConfig(keyAlias, decrypt(keyDataMap.getAsString("password"), keyAlias).toString()));
        }

        // get server dir for default stores
        Path commonDirPath = Paths.get(Server.getResources().getCommonConfDir().toURI());
        ISKeyStoreManager isksm = ScaffoldingKeystoreUtils.getKeyStoreManager();

        // update keystore
        Path keystorePath = Path.of(commonDirPath.toString(), "keystore.jks");
        KeystoreConfig keystoreConfig = new KeystoreConfig();
        keystoreConfig.setType("keystore");
        keystoreConfig.setAlias("DEFAULT_IS_KEYSTORE");
        keystoreConfig.setPassword(keyStorePassword);
        keystoreConfig.setKeyAliases(keyAliases);
        keystoreConfig.setPath(keystorePath);
        keystoreConfig.setContents(keyStoreBase64);
        // The keystore goes first. If it throws, the trust store is not touched and no message is
        // returned.
        String message = updateKeyStore(isksm, keystoreConfig);
        // update truststore
        try {
            Path truststorePath = Path.of(commonDirPath.toString(), "platform_truststore.jks");
            KeystoreConfig truststoreConfig = new KeystoreConfig();
            truststoreConfig.setType("truststore");
            truststoreConfig.setAlias("DEFAULT_IS_TRUSTSTORE");
            truststoreConfig.setPassword(trustStorePassword);
            // only keystores have aliases
            truststoreConfig.setPath(truststorePath);
            truststoreConfig.setContents(trustStoreBase64);
            // Example result: the keystore-created text, one space, then the truststore-created
            // text.
            message += " ";
            message += updateTrustStore(isksm, truststoreConfig);
        } catch (IOException ioe) {
            // Both checked exceptions thrown by updateTrustStore are wrapped so that this method
            // only throws ServiceException.
            throw new ServiceException(ioe);
        } catch (ServerException se) {
            throw new ServiceException(se);
        }

        input.put("message", message);
    }

    /**
     * Regenerates Keystore into running system
     *
     * @param keystoreConfig Object, where all necessary information is stored to recreate the keystore
     * @throws ServiceException ISRuntime-Exception if something basic is missing to recreate the store
     */
    public static String updateKeyStore(ISKeyStoreManager isksm, KeystoreConfig keystoreConfig)
        throws ServiceException {
        // Stays null only until createKeyStore either succeeds or reports a warning.
        String message = null;

        // create IData
        IDataMap map = new IDataMap();
        map.put("keyStoreName", keystoreConfig.getAlias());
        map.put("keyStoreDescription", generateDescription(keystoreConfig));
        map.put("keyStoreType", keystoreConfig.getFormat());
        map.put("keyStoreProvider", keystoreConfig.getProvider());
        map.put("keyStoreProviderClass", getJavaSecurityProvider(keystoreConfig.getProvider()));
        map.put("isHsm", Boolean.toString(keystoreConfig.usesHsm()));
        // The store body is passed as decoded bytes, and the password is decrypted to clear text
        // before it is handed to the manager.
        map.put("keyStoreBody", decryptAndDecodeBase64(keystoreConfig.getContents(), keystoreConfig.getAlias()));
        map.put("keyStoreLocation", keystoreConfig.getPath());
        map.put("keyStorePasswordChanged", "true");
        map.put("keyStorePassword", decrypt(keystoreConfig.getPassword(), keystoreConfig.getAlias()));
        map.put("suppressPasswordWarning", "true");
        IData v = IDataFactory.create();
        Set<KeyAliasConfig> keystoreAliases = keystoreConfig.getKeyAliases();
        // Both arrays come from iterating the same unchanged set, so index i of keyAliases pairs
        // with index i of keyPasswords. Without aliases, empty arrays are sent instead of leaving
        // the keys out.
        if (keystoreAliases != null && !keystoreAliases.isEmpty()) {
            String[] aliases = keystoreAliases.stream().map(item -> item.getKeyAlias()).toArray(String[]::new);
            String[] passwords = keystoreAliases.stream().map(item -> item.getPassword()).toArray(String[]::new);
            IDataUtil.put(v.getCursor(), "keyAliases", aliases);
            IDataUtil.put(v.getCursor(), "keyPasswords", passwords);
        } else {
            IDataUtil.put(v.getCursor(), "keyAliases", new String[0]);
            IDataUtil.put(v.getCursor(), "keyPasswords", new String[0]);
        }
        map.put("keyAliasesAndKeyPasswords", v);

        try {
            isksm.createKeyStore(map.getIData());
            message = ISKeyStoreManager.getString(isksm.getKeyStoreBundle(), ISKeyStoreBundle.KEY_STORE_CREATED,
                new Object[] { keystoreConfig.getAlias() });
        } catch (ServerException se) {
            // A ServerException is accepted only when the map contains "createdWithWarning" after
            // the call. In that case the exception's localized text becomes the result message.
            if (!map.containsKey("createdWithWarning")) {
                throw new ServiceException(se);
            } else {
                message = se.getLocalizedMessage();
            }
        }
        // After creation the in-memory default caches are refreshed, with doWrites false so
        // nothing is written to the password manager.
        updatePasswordsAndAliases(keystoreConfig, false);
        return message;
    }

    /**
     * With a trust store alias, a store matches if it is of type "truststore" (exact case) with
     * that alias, or of type keystore (any case) with the main alias. Example: ("A", "T") matches
     * truststore "T" and keyStore "A". Without a trust store alias, only the alias is compared.
     */
    public static boolean keystoreMatches(String alias, String trustStoreAlias, KeystoreConfig store) {

        if (!Strings.isEmpty(trustStoreAlias)) {
            return store.getType().equals("truststore")
                && store.getAlias().equals(trustStoreAlias)
                || store.getType().equalsIgnoreCase("keyStore") && store.getAlias().equals(alias);
        }
        return store.getAlias().equals(alias);
    }

    /**
     * Regenerates Truststore into running system
     *
     * @param truststoreConfig Object, where all necessary information is stored to recreate the truststore
     * @throws IOException if something with the streams is not ok
     * @throws ServerException if something general goes wrong
     */
    public static String updateTrustStore(ISKeyStoreManager isksm, KeystoreConfig truststoreConfig)
        throws IOException, ServerException {
        // create IData
        IDataMap map = new IDataMap();
        // Trust stores carry no key aliases. Unlike updateKeyStore, a ServerException from
        // createTrustStore is not caught here and reaches the caller.
        map.put("keyStoreName", truststoreConfig.getAlias());
        map.put("keyStoreDescription", generateDescription(truststoreConfig));
        map.put("keyStoreType", truststoreConfig.getFormat());
        map.put("keyStoreProvider", truststoreConfig.getProvider());
        map.put("keyStoreProviderClass", getJavaSecurityProvider(truststoreConfig.getProvider()));
        map.put("isHsm", Boolean.toString(truststoreConfig.usesHsm()));
        map.put("keyStoreLocation", truststoreConfig.getPath());
        map.put("keyStoreBody", decryptAndDecodeBase64(truststoreConfig.getContents(), truststoreConfig.getAlias()));
        map.put("keyStorePasswordChanged", "true");
        map.put("keyStorePassword", decrypt(truststoreConfig.getPassword(), truststoreConfig.getAlias()));
        isksm.createTrustStore(map.getIData());
        updatePasswordsAndAliases(truststoreConfig, false);
        return ISKeyStoreManager.getString(isksm.getKeyStoreBundle(), ISKeyStoreBundle.TRUST_STORE_CREATED,
            new Object[] { truststoreConfig.getAlias() });
    }

    /**
     * Example: "Scaffolding defined keystore with alias DEFAULT_IS_KEYSTORE".
     */
    private static String generateDescription(KeystoreConfig keystoreConfig) {
        return "Scaffolding defined " + keystoreConfig.getType() + " with alias " + keystoreConfig.getAlias();
    }

    public static boolean canSanitizeSecrets() {
        // Secrets may be blanked when the password manager keeps them durably or the server runs
        // as an edge runtime.
        return isPassManDurable() || (Server.isEdgeRuntime());
    }

    /**
     * Only the value "vault" of the SECRETS_MANAGEMENT_MODE system property, in any case, counts
     * as durable. A missing value, "datastore" and any other value all return false.
     */
    public static boolean isPassManDurable() {
        // secrets management mode is taken from the system properties
        String secretsManagementMode = System.getProperty("SECRETS_MANAGEMENT_MODE");
        if (Strings.isBlank(secretsManagementMode)) {
            return false;
        }

        // key/passwords in datastore
        if ("datastore".equalsIgnoreCase(secretsManagementMode)) {
            return false;
        }

        if ("vault".equalsIgnoreCase(secretsManagementMode)) {
            return true;
        }

        // unknown modes are treated as not durable
        return false;
    }

    /**
     * Returns the class name of the first installed JCA provider whose name matches exactly. It
     * returns null when none matches, including when providerName is null.
     */
    private static String getJavaSecurityProvider(String providerName) {
        Provider[] providers = Security.getProviders();
        if (providers != null && providers.length > 0) {
            for (int i = 0; i < providers.length; i++) {
                if (providers[i].getName().equals(providerName)) {
                    return providers[i].getClass().getName();
                }
            }
        }
        return null;
    }

    private static Set<KeyAliasConfig> calculateAliasConfigs(String alias) throws Exception {
        // Aliases and passwords come from the manager singleton. Each password is turned into a
        // String and encrypted right away, so the returned set holds no clear text.
        String[] keyAliases = ISKeyStoreManager.getInstance().listKeyAliases(alias);
        Set<KeyAliasConfig> keyAliasConfigs = new HashSet<>();
        for (String keyAlias : keyAliases) {
            String encryptedPassword = CipherUtil.encrypt(
                new String(ISKeyStoreManager.getInstance().getAliasPassword(alias, keyAlias)));
            keyAliasConfigs.add(new KeyAliasConfig(keyAlias, encryptedPassword));
        }
        return keyAliasConfigs;
    }

    private static byte[] readStoreData(String binaryLocation) throws ServiceException {
        try {
            // The whole file is read into memory. A failure becomes error 144 with the location.
            return FileUtil.readFully(new File(binaryLocation));
        } catch (IOException e) {
            JournalLogger.logError(9999, 178,
                ScaffoldingUtils.extractExceptionToString(e));
            throw ServiceExceptionFactory.create(144, binaryLocation,
                e.getMessage());
        }
    }

    /**
     * reads the security config from the XML config file and returns the location of the store with the given alias
     *
     * @param configFile path of the config file
     * @throws ServiceException if the file cannot be read or contains no store for the alias
     */
    private static String getBinaryLocation(String configFile, String alias, KeystoreType storeType)
        throws ServiceException {
        String secConfigString;
        try {
            XMLCoder coder = new XMLCoder(true);
            // The config file is an XMLCoder document whose "securityConfigParams" entry holds a
            // further XML string. That string is parsed using the platform default charset.
            Values completeConfig = coder.readFromFile(new File(configFile));
            secConfigString = (String) completeConfig.get("securityConfigParams");

        } catch (IOException e) {
            JournalLogger.logError(9999, 178,
                ScaffoldingUtils.extractExceptionToString(e));
            throw ServiceExceptionFactory.create(148, configFile);
        }

        Node secConfigNode = DocHelper.parse(secConfigString.getBytes(Charset.defaultCharset()));
        SecurityConfigParams secConfig = XmlParamsConverter.configFromXml(secConfigNode);
        // The alias must be present under the requested store type. A keystore alias asked for as
        // a trust store fails with error 149.
        if (KeystoreType.KEYSTORE.equals(storeType) && secConfig.getKeyStoreConfig(alias) != null)
            return secConfig.getKeyStoreConfig(alias).getLocation();
        if (KeystoreType.TRUSTSTORE.equals(storeType) && secConfig.getTrustStoreConfig(alias) != null)
            return secConfig.getTrustStoreConfig(alias).getLocation();
        throw ServiceExceptionFactory.create(149, alias);
    }

    /**
     * Checks alias, type, path and contents in that order, and logs only the first missing one.
     */
    private static boolean isKeystoreDataPresent(KeystoreConfig keystoreConfig) {
        if (Strings.isEmpty(keystoreConfig.getAlias())) {
            ManifestProcessorLogger.logError(153);
            return false;
        }
        if (Strings.isEmpty(keystoreConfig.getType())) {
            ManifestProcessorLogger.logError(156, keystoreConfig.getAlias());
            return false;
        }
        if (Strings.isEmpty(keystoreConfig.getPath())) {
            ManifestProcessorLogger.logError(152, keystoreConfig.getAlias());
            return false;
        }
        if (Strings.isEmpty(keystoreConfig.getContents())) {
            ManifestProcessorLogger.logError(157, keystoreConfig.getAlias());
            return false;
        }
        return true;
    }

    /**
     * On an edge runtime the store body and config are dropped entirely. Otherwise they are
     * encrypted unless they already are.
     */
    public static void removeOrEncryptSecrets(KeystoreConfig keystoreConfig) throws ServiceException {

        if (Server.isEdgeRuntime()) {
            keystoreConfig.setContents(null);
            keystoreConfig.setConfigContents(null);
        } else {
            keystoreConfig
                .setContents(encryptIfNeeded(keystoreConfig.getContents(), keystoreConfig.getType(), keystoreConfig.getAlias()));

            keystoreConfig.setConfigContents(
                encryptIfNeeded(keystoreConfig.getConfigContents(), "configContents", keystoreConfig.getAlias()));
        }

        // The handle is computed for every call, so the type must resolve to KEYSTORE or
        // TRUSTSTORE even when there are no key aliases.
        String handle = computePasswordHandle(keystoreConfig.getAlias(), keystoreConfig.getType());
        if (canSanitizeSecrets()) {
            // A blank password here later makes updatePasswordsAndAliases read it from the
            // password manager.
            keystoreConfig.setPassword("");
        } else {
            keystoreConfig.setPassword(
                encryptIfNeeded(
                    keystoreConfig.getPassword(),
                    "password",
                    keystoreConfig.getAlias()));
        }

        // A null key alias set is treated as empty.
        Set<KeyAliasConfig> keyAliases = Optional.ofNullable(keystoreConfig.getKeyAliases()).orElse(Set.of());
        for (KeyAliasConfig keyAliasConfig : keyAliases) {
            String aliasHandle = handle + "." + keyAliasConfig.getKeyAlias();
            if (canSanitizeSecrets()) {
                keyAliasConfig.setPassword("");
            } else {
                // The "handle.keyAlias" name is used only to identify the key in error messages.
                keyAliasConfig.setPassword(encryptIfNeeded(keyAliasConfig.getPassword(), "password", aliasHandle));
            }
        }
    }

    /**
     * Blank or already encrypted values are returned unchanged, so calling this twice never
     * encrypts a value twice. objectName and alias serve only the error report.
     */
    private static String encryptIfNeeded(String value, String objectName, String alias) throws ServiceException {
        if (Strings.isBlank(value) || CipherUtil.isEncrypted(value)) {
            return value;
        }

        try {
            return CipherUtil.encrypt(value);
        } catch (Exception e) {
            ManifestProcessorLogger.logError(207, objectName, alias,
                e.getMessage());

            throw ServiceExceptionFactory.create(207, objectName, alias,
                e.getMessage());
        }
    }

}
