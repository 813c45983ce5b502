/*
 * Messages for service inputs that are missing or of the wrong type, with public constants naming
 * the three keys so that callers need not spell out the ids.
 */
package com.talrero.is.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages for service inputs that are missing or of the wrong type.
 */
public class ServiceExceptionBundle extends B2BListResourceBundle
{
    protected Object[][] getContents() { return contents; }

    public String getProdComponent() { return "S"; }

    /**
     * 59 matches the facility part of every key, as in "ISS.0059.8001".
     */
    public int getFacility() { return 59; }

    public static final String PARAM_REQD = "ISS.0059.8001";
    public static final String ARRAY_PARAM_REQD = "ISS.0059.8002";
    /**
     * Takes the parameter, the expected type and the actual type: ("count", "Integer", "String")
     * reads "Parameter count must be of type Integer, not String".
     */
    public static final String INVALID_PARAM_TYPE = "ISS.0059.8003";

    static final Object[][] contents = {
        { PARAM_REQD, "Missing required parameter: {0}"},
        { ARRAY_PARAM_REQD, "Missing required parameter or empty list: {0}"},
        { INVALID_PARAM_TYPE, "Parameter {0} must be of type {1}, not {2}"},
    };
}
