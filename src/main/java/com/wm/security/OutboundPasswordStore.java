/*
 * Holds the server-wide password manager and a store wrapping it, in two static fields that init
 * sets together. Both getters first call ensureInit, which asks OutboundPasswordAdministrator to
 * initialise when no store exists yet.
 */
package com.wm.security;

import com.talrero.sc.security.passman.PasswordManager;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.passman.PasswordManagerException;
import com.wm.util.JournalLogger;

/**
 * The server's outbound password store: the password manager set up at start, offered through
 * the server's PasswordManager interface like a package's store.
 */
public class OutboundPasswordStore extends PackageOutboundPasswordStore {

    private static PasswordManager scManager;
    private static OutboundPasswordStore store;

    private OutboundPasswordStore(PasswordManager manager) {
        super(manager);
    }

    public static synchronized void init(PasswordManager manager) {
        scManager = manager;
        // A null manager clears both fields, so the next getter call triggers ensureInit again.
        store = manager == null ? null : new OutboundPasswordStore(manager);
    }

    /** The password manager set up at start; it is set up now if that has not happened yet. */
    public static OutboundPasswordStore getStore() {
        ensureInit();
        return store;
    }

    public static PasswordManager getSCPasswordManager() {
        ensureInit();
        return scManager;
    }

    private static void ensureInit() {
        if (store == null) {
            try {
                OutboundPasswordAdministrator.init();
            } catch (PasswordManagerException e) {
                // A failed initialisation is only journaled, so the getters then return whatever
                // the fields hold, possibly null.
                JournalLogger.logError(9998, 14, e);
            }
        }
    }
}
