/*
 * Supplies the English message texts for global-variable errors as a list resource bundle. Each
 * message is looked up by a string key built from a numeric code from 9001 to 9013, and
 * getContents hands the key/message table to the base class.
 */
package com.wm.app.b2b.server.globalvariables.resources;

import com.wm.util.B2BListResourceBundle;

public class GlobalVariablesExceptionBundle extends B2BListResourceBundle {

    /**
     * Keys are the decimal strings of the codes, so ERROR_KEY_NULL is "9001" and lookups must use
     * these strings, not the ints.
     */
    public static final String ERROR_KEY_NULL = String.valueOf(9001);
    public static final String ERROR_VALUE_NULL = String.valueOf(9002);
    public static final String ERROR_GL_ALREADY_EXISTS = String.valueOf(9003);
    public static final String ERROR_GL_DOES_NOT_EXIST = String.valueOf(9004);
    public static final String ERROR_INVALID_CHARS = String.valueOf(9005);
    public static final String ERROR_KEY_LENGTH = String.valueOf(9006);
    public static final String ERROR_VALUE_LENGTH = String.valueOf(9007);
    public static final String ERROR_SECURE_NOT_EDITABLE = String.valueOf(9008);
    public static final String ERROR_INVALID_PACKAGE_NAME = String.valueOf(9009);
    public static final String ERROR_UNALLOWED_PACKAGE_NAME = String.valueOf(9010);
    public static final String ERROR_INVALID_PACKAGE_NAME_EXPORT = String.valueOf(9011);
    public static final String ERROR_UNALLOWED_PACKAGE_NAME_EXPORT = String.valueOf(9012);
    public static final String ERROR_GV_DOES_NOT_EXIST_BUT_USED = String.valueOf(9013);

    public String getProdComponent() {
        return "S";
    }

    /**
     * Returns a constant facility number, the same for every message in this bundle.
     */
    public int getFacility() {
        return 146;
    }

    public Object[][] getContents() {
        // Returns the same static array on every call rather than a copy.
        return contents;
    }

    /**
     * Each row pairs a key constant with its text, where {0} and {1} mark positional arguments. A
     * new message needs both a new constant and a row here.
     */
    static final Object contents[][] = { { ERROR_KEY_NULL, "Key cannot be empty." },
            { ERROR_VALUE_NULL, "A global variable cannot have a null value." },
            { ERROR_GL_ALREADY_EXISTS, "Global variable {0} already exists." },
            { ERROR_GL_DOES_NOT_EXIST, "Global variable {0} does not exist." },
            { ERROR_INVALID_CHARS, "Global Variable key cannot contain any of these characters:{0}" },
            { ERROR_KEY_LENGTH, "Global variable key cannot exceed 255 characters." },
            { ERROR_VALUE_LENGTH, "Global variable value cannot exceed 255 characters." },
            { ERROR_SECURE_NOT_EDITABLE, "The value of the 'isSecure' field of a global variable cannot be edited." },
            { ERROR_INVALID_PACKAGE_NAME, "A global variable cannot be defined for the invalid package \"{0}\"." },
            { ERROR_UNALLOWED_PACKAGE_NAME, "A global variable cannot be defined for a system package." },
            { ERROR_INVALID_PACKAGE_NAME_EXPORT, "Global variables cannot be exported. Package \"{0}\" is invalid." },
            { ERROR_UNALLOWED_PACKAGE_NAME_EXPORT, "Global variables cannot be exported. Package \"{0}\" is a system package." },
            { ERROR_GV_DOES_NOT_EXIST_BUT_USED, "Service {0} uses global variable {1} that does not exist." } };
}
