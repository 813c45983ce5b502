/*
 * Maps key store and trust store aliases to password handles and reads those passwords from the
 * key store password manager, turning every failure into null. It also builds ISKeyStoreWrapper
 * objects for config files. The shared instance holds no state, so the static and instance methods
 * can be used interchangeably.
 */
package com.wm.security.keystore;

import com.talrero.sc.security.passman.PasswordManager;
import com.wm.util.ServerException;
import com.wm.util.security.WmSecureString;

/**
 * Where the passwords of key store and trust store aliases are kept in the outbound password
 * store: "wm.security.keystore.&lt;alias&gt;" (and ".&lt;key alias&gt;" for a key), and
 * "wm.security.truststore.&lt;alias&gt;".
 */
public class ISKeyStoresHelper {

    private static final ISKeyStoresHelper instance = new ISKeyStoresHelper();

    public static ISKeyStoresHelper getInstance() {
        return instance;
    }

    /** The key store of an alias config file (see ISKeyStoreManager.getKeyStoreConfigFileName). */
    public ISKeyStoreWrapper getKeyStoreWrapper(String configFileName) throws ServerException {
        return new ISKeyStoreWrapper(configFileName, true);
    }

    /** The trust store of an alias config file (see ISKeyStoreManager.getTrustStoreConfigFileName). */
    public ISKeyStoreWrapper getTrustStoreWrapper(String configFileName) throws ServerException {
        return new ISKeyStoreWrapper(configFileName, false);
    }

    public static String getKeystorePasswordHandle(String alias) {
        // For alias "abc" the handle is "wm.security.keystore.abc"; passing "abc.k1" gives the
        // handle of key k1 in that store.
        return "wm.security.keystore." + alias;
    }

    public static String getTruststorePasswordHandle(String alias) {
        return "wm.security.truststore." + alias;
    }

    /** The password of a key store alias, or of "alias.keyAlias" for one of its keys; null if none. */
    public static WmSecureString getKeystorePassword(String alias) {
        return getKeystorePassword(alias, ISKeyStoreAccessorUtil.getKeystorePasswordManager());
    }

    public static WmSecureString getKeystorePassword(String alias, PasswordManager pm) {
        return retrieve(pm, getKeystorePasswordHandle(alias));
    }

    public static WmSecureString getTrustStorePassword(String alias) {
        return retrieve(ISKeyStoreAccessorUtil.getKeystorePasswordManager(), getTruststorePasswordHandle(alias));
    }

    private static WmSecureString retrieve(PasswordManager pm, String handle) {
        try {
            // A missing password manager, a missing entry and any exception from the lookup all
            // end as null, so callers must fall back themselves, as ISKeyStoreWrapper does.
            com.talrero.sc.WmSecureString s = pm == null ? null : pm.retrievePassword(handle);
            // The characters are copied into the com.wm.util.security secure string type that this
            // class returns.
            return s == null ? null : new WmSecureString(s.getChars());
        } catch (Exception e) {
            return null;
        }
    }
}
