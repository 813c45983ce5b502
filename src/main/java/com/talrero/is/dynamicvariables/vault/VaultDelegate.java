/*
 * Declares the vault operations that dynamic variables use: looking up a secret sub-key in the
 * primary vault, in a vault named by alias, or in a package's vault, and testing, encrypting or
 * decrypting text with the primary vault; every call may throw.
 */
package com.talrero.is.dynamicvariables.vault;

/**
 * Vault access for dynamic variables: secret sub-keys of the primary vault, of a vault by alias
 * or of a package's vault, and the primary vault's encryption.
 */
public interface VaultDelegate {

    String getSecretSubkey(String key) throws Exception;

    String getSecretSubkey(String alias, String key) throws Exception;

    String getSecretSubkey(String pkg, String alias, String key) throws Exception;

    boolean isEncrypted(String text) throws Exception;

    String encrypt(String plainText) throws Exception;

    String decrypt(String cipherText) throws Exception;
}
