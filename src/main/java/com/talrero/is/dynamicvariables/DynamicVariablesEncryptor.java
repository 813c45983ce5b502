/*
 * A single shared instance wraps CipherUtil to encrypt, decrypt and detect encrypted strings, and
 * stores passwords under handles in an outbound password manager. init must run before any call
 * that uses the server-wide manager, meaning updatePasswordInPassMan without a package and
 * createNewHandle, because passman stays null until then. Per-package managers are built on first
 * use from the package config directory and cached by package name. Cipher and password-manager
 * failures are wrapped in this module's exception types.
 */
package com.talrero.is.dynamicvariables;

import com.talrero.sc.security.passman.impl.PassMan;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.vault.PassManConfigurator;
import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.security.PackageOutboundPasswordStore;
import com.wm.util.CipherUtil;
import com.wm.util.EncryptionStrategy;
import com.wm.util.security.WmSecureString;
import com.wm.util.text.Strings;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class DynamicVariablesEncryptor implements IDynamicVariablesEncryptor {

    private static DynamicVariablesEncryptor instance = null;

    private static PasswordManager passman;
    /**
     * Holds one manager per package name; entries are added on first use and are never removed.
     */
    private static final Map<String, PasswordManager> packagePassman = new HashMap<>();

    private DynamicVariablesEncryptor() {
        // Private constructor to hide the implicit public one
    }

    /**
     * The outer check skips locking once the instance exists, and the inner check stops two
     * threads that both saw null from creating two instances.
     */
    public static DynamicVariablesEncryptor instance() {

        if (instance == null) {
            synchronized (DynamicVariablesEncryptor.class) {
                if (instance == null) {
                    instance = new DynamicVariablesEncryptor();
                }
            }
        }

        return instance;
    }

    /**
     * Initialize the OutboundPasswordManager.
     *
     * @param resources
     * @throws PasswordManagerException
     */
    public static void init(Resources resources) throws PasswordManagerException {
        // The administrator is initialised with the config directory before the manager is fetched
        // from it.
        OutboundPasswordAdministrator.init(resources.getConfigDir());
        passman = OutboundPasswordManager.getPasswordManager();
    }

    public String encryptData(String plainData) throws DynamicVariablesEncryptionException {
        try {
            return CipherUtil.encrypt(plainData);
        } catch (Exception e) {
            throw new DynamicVariablesEncryptionException(e);
        }
    }

    public String encryptData(String plainData, EncryptionStrategy strategy) throws DynamicVariablesEncryptionException {
        try {
            return CipherUtil.encrypt(plainData, strategy);
        } catch (Exception e) {
            throw new DynamicVariablesEncryptionException(e);
        }
    }

    @Override
    public void updatePasswordInPassMan(String passwordHandle, String data) throws DynamicVariablesException {
        // A null package name selects the server-wide manager.
        updatePasswordInPassMan(passwordHandle, data, null);
    }

    @Override
    public void updatePasswordInPassMan(String passwordHandle, String data, String packageName) throws DynamicVariablesException {
        PasswordManager actualPasswordManager = passman;
        try {
            if (packageName != null && !packageName.isEmpty()) {
                // When the package directory is missing, error 117 is logged and the method
                // returns without caching anything, so the next call tries again.
                if (packagePassman.get(packageName) == null) {
                    String pkgPassManId = OutboundPasswordAdministrator.getPkgPassManId(packageName);
                    File pkgConfigDir = Server.getResources().getPackageConfigDir(packageName);

                    if (!pkgConfigDir.exists()) {
                        DynamicVariablesLogger.logError(117, packageName);
                        return;
                    }

                    try {
                        PassMan newPassman = PassManConfigurator.process(pkgConfigDir, pkgPassManId);
                        packagePassman.put(packageName, new PackageOutboundPasswordStore(newPassman));
                    } catch (com.talrero.sc.security.passman.PasswordManagerException pme) {
                        DynamicVariablesLogger.logError(118,
                                new Object[] { packageName, pme.getMessage() });
                        // This exception is raised inside the outer try, so the outer catch wraps
                        // it once more.
                        throw new DynamicVariablesException(pme);
                    }
                }

                actualPasswordManager = packagePassman.get(packageName);
            }

            // An empty handle returns only after the package manager has been built and cached, so
            // a call may cache a manager while storing nothing.
            if (Strings.isEmpty(passwordHandle)) {
                return;
            }

            // A handle that is not in use only logs a warning; the password is still stored under
            // it.
            if (!actualPasswordManager.handleInUse(passwordHandle)) {
                DynamicVariablesLogger.logWarning(17, passwordHandle);
            }

            // Dynamic variable references are resolved first, so a value that resolves to an
            // encrypted string is then decrypted below.
            if (DynamicVariablesManagerHolder.getDynamicVariablesManager().containsDynamicVariable(data)) {
                data = DynamicVariablesManagerHolder.getDynamicVariablesManager().replaceDynamicVariable(data);
            }

            WmSecureString password;

            // Encrypted input is decrypted first, so the manager always receives the clear
            // password.
            if (CipherUtil.isEncrypted(data)) {
                password = new WmSecureString(CipherUtil.decrypt(data).toCharArray());
            } else {
                password = new WmSecureString(data.toCharArray());
            }
            actualPasswordManager.storePassword(passwordHandle, password);

            DynamicVariablesLogger.logInfo(8, passwordHandle);

        } catch (Exception e) {
            throw new DynamicVariablesException(e);
        }
    }

    public String createNewHandle(String infix, String alias) {
        // The handle is the admin prefix followed by infix and alias, so prefix "P", infix "jdbc."
        // and alias "db1" give "Pjdbc.db1".
        return passman.adminHandlePrefix() + infix + alias;
    }

    @Override
    public boolean isEncrypted(String data) throws DynamicVariablesEncryptionException {
        try {
            return CipherUtil.isEncrypted(data);
        } catch (Exception e) {
            throw new DynamicVariablesEncryptionException(e);
        }
    }

    @Override
    public String decryptData(String encryptedData) throws DynamicVariablesEncryptionException {
        try {
            return CipherUtil.decrypt(encryptedData);
        } catch (Exception e) {
            throw new DynamicVariablesEncryptionException(e);
        }
    }
}
