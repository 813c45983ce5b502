// Stand-in for the maker's password manager: failure of its datastore part.
package com.talrero.sc.security.passman.datastore;

import com.talrero.sc.security.passman.PasswordManagerException;

public class DataStorageException extends PasswordManagerException {

    private static final long serialVersionUID = 1L;

    public DataStorageException(String msg) {
        super(msg);
    }

    public DataStorageException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public DataStorageException(String key, String bundleName, Object[] subs, ClassLoader loader) {
        super(key, bundleName, subs, loader);
    }
}
