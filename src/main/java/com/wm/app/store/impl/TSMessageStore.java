/*
 * Only holds the name of the property that controls store exception logging; the private
 * constructor prevents instances.
 */
package com.wm.app.store.impl;

/**
 * The message store kept in the TSpace (disk space for large documents). The server
 * configuration names its setting.
 */
public class TSMessageStore {

    /** Whether store exceptions are written to the server log. */
    public static final String LOG_EXCPTN_PROP = "watt.server.tspace.logExceptions";

    private TSMessageStore() {
    }
}
