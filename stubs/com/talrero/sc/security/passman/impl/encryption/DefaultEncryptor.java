// Stand-in for the maker's password manager: the encryptor that only Base64-codes the text.
package com.talrero.sc.security.passman.impl.encryption;

import java.util.Base64;

import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.passman.PasswordWrapper;
import com.talrero.sc.security.passman.encryption.EncryptionException;

public class DefaultEncryptor extends EncryptorImpl {

    public PasswordWrapper encrypt(WmSecureString password, WmSecureString master) throws EncryptionException {
        return new PasswordWrapper(Base64.getEncoder().encodeToString(password.toByteArray()), getCode());
    }

    public WmSecureString decrypt(PasswordWrapper wrapper, WmSecureString master) throws EncryptionException {
        try {
            return new WmSecureString(Base64.getDecoder().decode(wrapper.getPassword()));
        } catch (IllegalArgumentException e) {
            throw new EncryptionException("Stored text is not Base64", e);
        }
    }

    public String getCode() {
        return "Base64";
    }

    public String getCipherName() {
        return "Base64";
    }
}
