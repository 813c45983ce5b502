/*
 * Resolves secret subkeys and runs encrypt, decrypt and encryption checks against vault
 * connections held by VaultConnectionCache. A lookup goes to the primary enabled connection, to a
 * server connection by alias, or to a package connection by package and alias. Each subkey that is
 * read is decrypted through the same connection when that connection reports it as encrypted. The
 * cache is never refreshed here, so results reflect the last VaultConnectionCache.refresh call,
 * such as the one in PassManConfigurator.process.
 */
package com.wm.app.b2b.server.vault;

import com.talrero.is.dynamicvariables.vault.VaultDelegate;
import com.talrero.is.vault.spi.VaultConnection;

import java.util.Optional;

public class VaultDelegateImpl implements VaultDelegate {

    @Override
    public String getSecretSubkey(String key) throws Exception {
        // The value read is passed to isEncrypted on the same connection and decrypted only when
        // that returns true, so plain values come back as stored.
        Optional<VaultConnection> optional = VaultConnectionCache.getPrimary();
        if (optional.isPresent()) {
            VaultConnection connection = optional.get();
            String secretSubkey = connection.operations().getSecretSubkey(key);
            if (connection.operations().isEncrypted(secretSubkey)) {
                return connection.operations().decrypt(secretSubkey);
            }
            return secretSubkey;
        }
        throw new IllegalArgumentException("Primary and enabled vault connection alias not found!");
    }

    @Override
    public String getSecretSubkey(String alias, String key) throws Exception {
        Optional<VaultConnection> optional = VaultConnectionCache.get(alias);
        if (optional.isPresent()) {
            VaultConnection connection = optional.get();
            // The alias lookup does not filter on the enabled flag, so the check is made here, and
            // a disabled connection gets its own error message.
            if (connection.enabled()) {
                String secretSubkey = connection.operations().getSecretSubkey(key);
                if (connection.operations().isEncrypted(secretSubkey)) {
                    return connection.operations().decrypt(secretSubkey);
                }
                return secretSubkey;
            }
            throw new IllegalArgumentException("Vault connection with alias: '" + alias + "' is disabled!");
        }
        throw new IllegalArgumentException("Vault connection with alias: '" + alias + "' not found!");
    }

    @Override
    public String getSecretSubkey(String pkg, String alias, String key) throws Exception {
        // Reads the package's vaults.json on every call, so a read failure surfaces as the same
        // "not found" error as an unknown alias.
        Optional<VaultConnection> optional = VaultConnectionCache.get(pkg, alias);
        if (optional.isPresent()) {
            VaultConnection connection = optional.get();
            if (connection.enabled()) {
                String secretSubkey = connection.operations().getSecretSubkey(key);
                if (connection.operations().isEncrypted(secretSubkey)) {
                    return connection.operations().decrypt(secretSubkey);
                }
                return secretSubkey;
            }
            throw new IllegalArgumentException("Vault connection with alias: '" + alias + "' is disabled!");
        }
        throw new IllegalArgumentException("Vault connection with alias: '" + alias + "' not found!");
    }

    @Override
    public boolean isEncrypted(String text) throws Exception {
        // This method and the two below all use the primary enabled connection, and all fail with
        // the same IllegalArgumentException when none is configured.
        Optional<VaultConnection> optional = VaultConnectionCache.getPrimary();
        if (optional.isPresent()) {
            VaultConnection connection = optional.get();
            return connection.operations().isEncrypted(text);
        }
        throw new IllegalArgumentException("Primary and enabled vault connection alias not found!");
    }

    @Override
    public String encrypt(String plainText) throws Exception {
        Optional<VaultConnection> optional = VaultConnectionCache.getPrimary();
        if (optional.isPresent()) {
            VaultConnection connection = optional.get();
            return connection.operations().encrypt(plainText);
        }
        throw new IllegalArgumentException("Primary and enabled vault connection alias not found!");
    }

    @Override
    public String decrypt(String cipherText) throws Exception {
        Optional<VaultConnection> optional = VaultConnectionCache.getPrimary();
        if (optional.isPresent()) {
            VaultConnection connection = optional.get();
            return connection.operations().decrypt(cipherText);
        }
        throw new IllegalArgumentException("Primary and enabled vault connection alias not found!");
    }
}
