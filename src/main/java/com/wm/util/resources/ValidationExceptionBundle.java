/*
 * Holds four validation messages under keys "8501" to "8504" for facility 195, each a
 * MessageFormat pattern filled by position.
 */
package com.wm.util.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages for values that fail validation.
 */
public class ValidationExceptionBundle extends B2BListResourceBundle {

    public static final String ERROR_PARAM_INVALID_VALID_VALUE = String.valueOf(8501);
    public static final String ERROR_PARAM_REQUIRED = String.valueOf(8502);
    public static final String ERROR_PARAM_INVALID_TYPE = String.valueOf(8503);
    public static final String ERROR_INVALID_URL = String.valueOf(8504);

    public String getProdComponent() {
        return "S";
    }

    public int getFacility() { return 195; }

    public Object[][] getContents() { return contents; }

    /**
     * In each pattern, {0} is the parameter or value named; the other placeholders are the value
     * found and what was expected, or the reason the URL failed.
     */
    static final Object[][] contents =
    {
        { ERROR_PARAM_INVALID_VALID_VALUE, "{0} has the value {1}; valid values are {2}" },
        { ERROR_PARAM_REQUIRED, "{0} is required." },
        { ERROR_PARAM_INVALID_TYPE, "{0} has the value {1}, which is not of type {2}." },
        { ERROR_INVALID_URL, "{0} is not a valid URL: {1}" },
    };
}
