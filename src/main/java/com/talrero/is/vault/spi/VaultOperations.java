/*
 * Declares the calls made on a vault once a connection's operations() has produced an
 * implementation. Every method may throw any Exception, so each caller must handle a failing vault
 * itself, whether on a secret, one of its sub-keys or an encryption.
 */
package com.talrero.is.vault.spi;

import java.util.Map;

/**
 * What the server does with a vault: read and write the secret of the connection (a map of
 * sub-keys to values), and have the vault encrypt and decrypt values.
 */
public interface VaultOperations {

    /** True when the vault can be reached. */
    boolean ping() throws Exception;

    /** The connection's secret: its sub-keys and values; null when it does not exist. */
    Map<String, String> getSecret() throws Exception;

    /** Creates or replaces the connection's secret. */
    void upsertSecret(Map<String, String> secret) throws Exception;

    String getSecretSubkey(String subkey) throws Exception;

    void setSecretSubkey(String subkey, String value) throws Exception;

    void removeSecretSubkey(String subkey) throws Exception;

    String encrypt(String plain) throws Exception;

    String decrypt(String cipher) throws Exception;

    boolean isEncrypted(String value) throws Exception;
}
