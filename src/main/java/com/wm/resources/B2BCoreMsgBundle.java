package com.wm.resources;

import java.util.ListResourceBundle;

/**
 * Messages of the server core (facility 62, JSON schema use; facility 77, outbound passwords).
 * Keys are "facility.minor".
 */
public class B2BCoreMsgBundle extends ListResourceBundle {

    protected Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = {
        { "62.39", "The JSON schema is empty." },
        { "62.40", "The JSON schema is not valid: {0}" },
        { "62.42", "The JSON document cannot be read for validation: {0}" },
        { "77.4", "Outbound password store: {0} failed with {1}: {2}" },
    };
}
