// Stand-in for the maker's password manager: builds PassMans and keeps them by id.
package com.talrero.sc.security.passman.impl;

import java.util.HashMap;
import java.util.Map;

import com.talrero.sc.security.passman.PasswordManagerException;

public class PassManFactory {

    private static final Map<String, PassMan> passMans = new HashMap<String, PassMan>();

    /** The PassMan of the configuration's name ("default" when it has none). */
    public static PassMan create(PassManConfig config) throws PasswordManagerException {
        String id = config.getConfigName();
        return create(id == null ? "default" : id, config);
    }

    /** The PassMan registered under id; one is built from the configuration when there is none. */
    public static synchronized PassMan create(String id, PassManConfig config) throws PasswordManagerException {
        PassMan pm = passMans.get(id);
        if (pm == null) {
            pm = new PassMan(id, config);
            passMans.put(id, pm);
        }
        return pm;
    }

    public static synchronized void removePassMan(String id) {
        passMans.remove(id);
    }
}
