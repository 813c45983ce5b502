/*
 * Supplies LDAP directory configuration messages and facility-2 log texts as a list resource
 * bundle read through getContents. {0} and the following markers are filled from the caller's
 * substitution values in order.
 */
package com.wm.app.b2b.server.ldap.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the LDAP directory configurations and log messages of the LDAP directory.
 */
public class LDAPBundle extends B2BListResourceBundle {

    /**
     * The value "45" is the key itself, so the constant and the table row must stay equal.
     */
    public static final String LDAP_E_NOLUM = "45";

    protected Object[][] getContents() {
        return contents;
    }

    /**
     * Keys must be unique. Texts 2.53 and 2.54 use four substitution values and put {1} before
     * {0}, so callers pass the server first.
     */
    static final Object[][] contents = {
        {LDAP_E_NOLUM, "An LDAP directory needs a provider URL."},
        {"46", "The default group {0} of the LDAP directory does not exist."},
        // log messages of the LDAP directory (facility 2) that B2BServMsgBundle lacks
        {"2.0", "{0}"},
        {"2.21", "The LDAP user manager is not available."},
        {"2.22", "Could not connect to LDAP server {0}: {1}"},
        {"2.23", "Could not open a connection to LDAP server {0}: {1}"},
        {"2.24", "Could not close the connection to LDAP server {0}: {1}"},
        {"2.25", "LDAP server {0} is not available: {1}"},
        {"2.29", "Moving the LDAP settings of an older release into the LDAP configuration."},
        {"2.30", "The older LDAP settings lack the server URL, the user ID attribute or the member attribute."},
        {"2.31", "The older LDAP settings name the directory {0}"},
        {"2.32", "The older LDAP settings are moved into the LDAP configuration."},
        {"2.34", "LDAP server {0} refused the credentials of {1}"},
        {"2.35", "LDAP server {0} refused the credentials of {1}: {2}"},
        {"2.40", "Could not list the users of the LDAP servers: {0}"},
        {"2.41", "Could not search the groups of the LDAP servers: {0}"},
        {"2.42", "LDAP users cannot be listed: {0} is not set."},
        {"2.44", "Could not list the users of LDAP server {0} under {1}: {2}"},
        {"2.45", "LDAP server {0} has no group under {1} matching {2}"},
        {"2.53", "Could not read the members of group {1} on LDAP server {0} with filter {2}: {3}"},
        {"2.54", "Could not read the groups of a user under {1} on LDAP server {0} with filter {2}: {3}"},
        {"2.9998", "Exception --> {0}"},
    };
}
