/*
 * Keys are the message numbers as strings, under facility 195, so MessageFormatter finds 8601
 * under its plain key.
 */
package com.wm.util.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the server's utilities.
 */
public class UtilExceptionBundle extends B2BListResourceBundle {

    /**
     * The key is the string "8601".
     */
    public static final String METERING_LOG_STATUS_FAILURE = String.valueOf(8601);

    public String getProdComponent() {
        return "S";
    }

    public int getFacility() { return 195; }

    public Object[][] getContents() { return contents; }

    static final Object[][] contents =
    {
        { METERING_LOG_STATUS_FAILURE, "Metering agent diagnostic check {0} failed" },
    };
}
