/*
 * Gives the base bundle class its one dispatcher error, keyed by a readable name rather than a
 * number.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Texts of the dispatcher's errors, by key.
 */
public class DispatchExceptionBundle extends B2BListResourceBundle {

    public static final String INVALID_DOCUMENT = "INVALID_DOCUMENT";

    static final Object[][] contents = {
        { INVALID_DOCUMENT, "Document type {0} does not exist or is not publishable." },
    };

    /**
     * Sets no component code or facility here, unlike most bundles in this package.
     */
    protected Object[][] getContents() {
        return contents;
    }
}
