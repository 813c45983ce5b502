/*
 * Supplies a fixed table of keys and patterns through ListResourceBundle. Lookups are by exact
 * string key, and the patterns come back unformatted for the caller to fill in.
 */
package com.wm.resources;

import java.util.ListResourceBundle;

/**
 * Messages of the server core that the facilities' own bundles lack (facility 62, JSON schema
 * use; facility 77, outbound passwords; the others' plain "{0}" and exception entries and a few
 * texts). Keys are "facility.minor".
 */
public class B2BCoreMsgBundle extends ListResourceBundle {

    /**
     * Returns the shared static array itself rather than a copy; ListResourceBundle reads it when
     * the bundle is first queried.
     */
    protected Object[][] getContents() {
        return contents;
    }

    /**
     * Each row is {key, pattern}. Several facilities map a catch-all key to "{0}", so the caller's
     * first argument becomes the whole message, or to "Exception --> {0}" to prefix it. In "77.6"
     * the placeholders appear in the text as {1} before {0}, so the caller still passes the name
     * first and the value second.
     */
    static final Object[][] contents = {
        { "0.9999", "{0}" },
        { "12.9998", "Exception --> {0}" },
        { "18.2", "Group {0} was removed from {1} ACL entries." },
        { "21.8", "{0}" },
        { "21.9999", "{0}" },
        { "25.998", "{0}" },
        { "38.1", "{0}: {1}" },
        { "45.9998", "Exception --> {0}" },
        { "45.9999", "{0}" },
        { "53.9998", "Exception --> {0}" },
        { "62.39", "The JSON schema is empty." },
        { "62.40", "The JSON schema is not valid: {0}" },
        { "62.42", "The JSON document cannot be read for validation: {0}" },
        { "62.9998", "Exception --> {0}" },
        { "72.20", "The encoder {0} could not be created: {1}" },
        { "72.21", "The encoder {0} is not available." },
        { "72.22", "Encoded for {0}: {1} -> {2}" },
        { "72.24", "The encoder {0} is ready." },
        { "77.4", "Outbound password store: {0} failed with {1}: {2}" },
        { "77.6", "The value {1} of {0} is not valid and is taken as {2}" },
        { "88.9998", "Exception --> {0}" },
        { "88.9999", "{0}" },
        { "97.998", "{0}" },
        { "142.9998", "Exception --> {0}" },
        { "143.4", "{0} is skipped: dependency tracking ({1}) is off." },
        { "154.1", "{0}" },
        { "173.226", "The cipher of configuration variables could not be set up." },
        { "173.998", "{0}" },
        { "176.9998", "{0}" },
        { "176.9999", "{0}" },
        { "177.12", "gRPC method {0} failed: {1}" },
        { "177.998", "{0}" },
        { "177.9999", "{0}" },
        { "179.996", "Processing engine [{0}] could not set up the cloud authorization: {1}" },
        { "179.9998", "Exception --> {0}" },
        { "180.212", "Event trigger {0} is suspended." },
        { "185.9995", "{0}" },
    };
}
