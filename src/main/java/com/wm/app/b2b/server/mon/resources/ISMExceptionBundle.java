/*
 * Resource bundle listing the monitoring texts, each key constant paired with its default text.
 * Util looks keys up here by this class's name.
 */
package com.wm.app.b2b.server.mon.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Texts of the server's managed objects as monitoring shows them.
 */
public class ISMExceptionBundle extends B2BListResourceBundle {

    /**
     * These constants are the keys of contents below and are what callers pass to look up a text.
     */
    public static final String IS_CLUSTER = "isCluster";
    public static final String CONTACT_LOCATION = "contactLocation";
    public static final String IMPL_VENDOR = "implVendor";
    public static final String OBJECT_STATUS_OPERATIONAL = "objectStatusOperational";
    public static final String OBJECT_STATUS_FAILED = "objectStatusFailed";

    public String getProdComponent() {
        return "S";
    }

    public int getFacility() {
        return 0;
    }

    public Object[][] getContents() {
        return contents;
    }

    /**
     * One row for each key constant. getContents returns this same shared array, not a copy.
     */
    static final Object[][] contents = {
        { IS_CLUSTER, "Integration Server cluster" },
        { CONTACT_LOCATION, "Contact your server administrator" },
        { IMPL_VENDOR, "Integration Server" },
        { OBJECT_STATUS_OPERATIONAL, "OPERATIONAL" },
        { OBJECT_STATUS_FAILED, "FAILED" },
    };
}
