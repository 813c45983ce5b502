/*
 * Reads config/proxy.cnf anew through ValuesRegistry on every call, so nothing is cached and
 * changes on disk are seen at once. Each alias maps to a record whose "handle" field names its
 * password in the outbound password store. Deleting an alias removes the password first, then
 * removes the record and writes the file back.
 */
package com.wm.util;

import java.io.File;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.passman.PasswordManagerException;
import com.wm.security.OutboundPasswordStore;
import com.wm.util.security.WmSecureString;

/**
 * The proxy server aliases of config/proxy.cnf, each a record under its alias name whose
 * password is kept in the outbound password store under its "handle".
 */
public class ISProxyManager {

    private static File configFile() {
        return new File(Server.getConfDir(), "proxy.cnf");
    }

    /** The settings of an alias; null when there is no such alias. */
    public static Values getProxyDetails(String alias) {
        File f = configFile();
        // A missing file means there are no aliases, not an error.
        if (alias == null || !f.exists()) {
            return null;
        }
        Object v = new ValuesRegistry(f).get(alias);
        return v == null ? null : Values.use((IData) v);
    }

    public static boolean aliasExists(String alias) {
        return getProxyDetails(alias) != null;
    }

    /** Removes an alias and its stored password. */
    public static void deleteProxyServer(String alias) throws PasswordManagerException {
        File f = configFile();
        if (alias == null || !f.exists()) {
            return;
        }
        ValuesRegistry servers = new ValuesRegistry(f);
        Object v = servers.get(alias);
        if (v == null) {
            return;
        }
        String handle = Values.use((IData) v).getNonEmptyString("handle");
        // When the record has no handle, only the record is removed.
        if (handle != null) {
            OutboundPasswordStore.getStore().removePassword(handle);
        }
        servers.removeWithWrite(alias);
    }

    /** The password stored under a proxy alias's handle; null when there is none. */
    public static String getProxyPassword(String handle) {
        if (Strings.isEmpty(handle)) {
            return null;
        }
        try {
            WmSecureString pw = OutboundPasswordStore.getStore().retrievePassword(handle);
            return pw == null ? null : pw.toString();
        } catch (PasswordManagerException e) {
            // A store failure is logged and reported as null, the same as a missing password.
            JournalLogger.logError(9998, 14, e);
            return null;
        }
    }
}
