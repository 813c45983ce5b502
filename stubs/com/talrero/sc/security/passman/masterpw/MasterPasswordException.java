// Stand-in for the maker's password manager: failure of its masterpw part.
package com.talrero.sc.security.passman.masterpw;

import com.talrero.sc.security.passman.PasswordManagerException;

public class MasterPasswordException extends PasswordManagerException {

    private static final long serialVersionUID = 1L;

    public MasterPasswordException(String msg) {
        super(msg);
    }

    public MasterPasswordException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public MasterPasswordException(String key, String bundleName, Object[] subs, ClassLoader loader) {
        super(key, bundleName, subs, loader);
    }
}
