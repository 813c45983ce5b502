// Stand-in for the maker's password manager: the store of outbound passwords by handle.
package com.talrero.sc.security.passman;

import com.talrero.sc.WmSecureString;

public interface PasswordManager {

    /** Stores (or replaces) the password of a handle, encrypted with the default encryptor. */
    boolean storePassword(String handle, WmSecureString password) throws PasswordManagerException;

    /** Stores (or replaces) the password of a handle, encrypted by the encryptor of code. */
    boolean storePassword(String handle, WmSecureString password, String code) throws PasswordManagerException;

    /** The password of a handle; null when none is stored. */
    WmSecureString retrievePassword(String handle) throws PasswordManagerException;

    /** The code of the encryptor a handle's password is stored with; null when none is stored. */
    String retrieveEncryptionCode(String handle) throws PasswordManagerException;

    /** Removes a handle; true if it was stored. */
    boolean removePassword(String handle) throws PasswordManagerException;

    boolean handleInUse(String handle);
}
