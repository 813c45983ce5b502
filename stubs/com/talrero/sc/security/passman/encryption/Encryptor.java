// Stand-in for the maker's password manager: turns passwords into stored text and back.
package com.talrero.sc.security.passman.encryption;

import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.passman.PasswordWrapper;

public interface Encryptor {

    /** The password as stored text, under the master password. */
    PasswordWrapper encrypt(WmSecureString password, WmSecureString master) throws EncryptionException;

    WmSecureString decrypt(PasswordWrapper wrapper, WmSecureString master) throws EncryptionException;

    /** The code that names this encryptor in stored entries. */
    String getCode();

    boolean isUseAllowed() throws EncryptionException;

    String getCipherName();
}
