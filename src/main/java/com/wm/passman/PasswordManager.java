/*
 * Declares a store keyed by handle. Callers store a WmSecureString or char[] password under a
 * handle, optionally with an encryption code, read it back in either form, remove it, and ask
 * whether a handle is taken. Every method except adminHandlePrefix and handleInUse may throw
 * PasswordManagerException.
 */
package com.wm.passman;

import com.wm.util.security.WmSecureString;

/**
 * The server's store of outbound passwords (for JDBC pools, connections, keystores, global
 * variables), each under a handle and kept encrypted.
 */
public interface PasswordManager {

    /** Prefix of the handles of the server's own administration passwords. */
    String adminHandlePrefix();

    /** Stores (or replaces) the password of a handle; true when stored. */
    boolean storePassword(String handle, WmSecureString password) throws PasswordManagerException;

    /**
     * The char[] counterpart of the store method above.
     */
    boolean storePassword(String handle, char[] password) throws PasswordManagerException;

    /** Stores (or replaces) the password of a handle with the encryptor of code. */
    boolean storePassword(String handle, WmSecureString password, String code) throws PasswordManagerException;

    boolean storePassword(String handle, char[] password, String code) throws PasswordManagerException;

    /** The password of a handle; null when none is stored. */
    WmSecureString retrievePassword(String handle) throws PasswordManagerException;

    /**
     * The char[] counterpart of retrievePassword.
     */
    char[] retrievePasswordAsCharArray(String handle) throws PasswordManagerException;

    String retrieveEncryptionCode(String handle) throws PasswordManagerException;

    /** Removes a handle; true if it was stored. */
    boolean removePassword(String handle) throws PasswordManagerException;

    boolean handleInUse(String handle);
}
