// Stand-in for the maker's password manager: failure of its encryption part.
package com.talrero.sc.security.passman.encryption;

import com.talrero.sc.security.passman.PasswordManagerException;

public class EncryptionException extends PasswordManagerException {

    private static final long serialVersionUID = 1L;

    public EncryptionException(String msg) {
        super(msg);
    }

    public EncryptionException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public EncryptionException(String key, String bundleName, Object[] subs, ClassLoader loader) {
        super(key, bundleName, subs, loader);
    }
}
