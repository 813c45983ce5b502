// Stand-in for the maker's password manager: the encryptor that stores text as it is (code "None").
package com.talrero.sc.security.passman.impl.encryption;

import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.passman.PasswordWrapper;
import com.talrero.sc.security.passman.encryption.EncryptionException;
import com.talrero.sc.security.passman.encryption.Encryptor;

public class EncryptorImpl implements Encryptor {

    public PasswordWrapper encrypt(WmSecureString password, WmSecureString master) throws EncryptionException {
        return new PasswordWrapper(password.toString(), getCode());
    }

    public WmSecureString decrypt(PasswordWrapper wrapper, WmSecureString master) throws EncryptionException {
        return new WmSecureString(wrapper.getPassword());
    }

    public String getCode() {
        return "None";
    }

    public boolean isUseAllowed() throws EncryptionException {
        return true;
    }

    public String getCipherName() {
        return "None";
    }
}
