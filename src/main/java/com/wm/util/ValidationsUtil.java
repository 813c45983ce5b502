/*
 * Pulls values from an IDataMap by key and checks their type, raising ERROR_PARAM_REQUIRED for a
 * missing required value and ERROR_PARAM_INVALID_TYPE for a wrong kind, both from
 * ValidationExceptionBundle with an empty source id. Messages name the value by its display name,
 * not its key. Blank text counts as missing throughout.
 */
package com.wm.util;

import java.net.MalformedURLException;
import java.net.URL;

import com.talrero.is.util.IDataMap;
import com.wm.util.resources.ValidationExceptionBundle;

/**
 * Reads typed values from input maps, failing with a ValidationException that names the value
 * by its display name.
 */
public class ValidationsUtil {

    public static boolean isNullOREmpty(String s) {
        // Whitespace-only text counts as empty, so "  " is treated like null.
        return s == null || s.trim().length() == 0;
    }

    private static ValidationException required(String displayName) {
        // Only builds the exception; the caller throws it.
        return new ValidationException(ValidationExceptionBundle.class, ValidationExceptionBundle.ERROR_PARAM_REQUIRED, "",
                new Object[] { displayName });
    }

    private static ValidationException badType(String displayName, Object value, String type) {
        return new ValidationException(ValidationExceptionBundle.class, ValidationExceptionBundle.ERROR_PARAM_INVALID_TYPE, "",
                new Object[] { displayName, value, type });
    }

    /** The non-empty string under key; fails when there is none. */
    public static String getString(IDataMap map, String key, String displayName) throws ValidationException {
        // A value that is present but not a String still fails as a wrong type, not as required.
        String s = getString(map, key, displayName, null);
        if (isNullOREmpty(s)) {
            throw required(displayName);
        }
        return s;
    }

    /** The string under key, or dflt when there is none or it is empty. */
    public static String getString(IDataMap map, String key, String displayName, String dflt) throws ValidationException {
        Object o = map.get(key);
        if (o == null) {
            return dflt;
        }
        if (!(o instanceof String)) {
            throw badType(displayName, o, "String");
        }
        // Blank text falls back too: "  " with dflt "x" gives "x".
        return isNullOREmpty((String) o) ? dflt : (String) o;
    }

    /** The integer under key, or null when there is none. */
    public static Integer getInteger(IDataMap map, String key) throws ValidationException {
        // The key doubles as the display name in any error.
        return getInteger(map, key, key, null);
    }

    public static Integer getInteger(IDataMap map, String key, String displayName, Integer dflt) throws ValidationException {
        Object o = map.get(key);
        // Null and blank text give the default; any Number is cut by intValue, so 3.9 gives 3 and
        // a Long past the int range wraps.
        if (o == null || (o instanceof String && isNullOREmpty((String) o))) {
            return dflt;
        }
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        try {
            // Other values are parsed from their trimmed text: " 12 " gives 12, while "1.5" fails
            // as a wrong type.
            return Integer.valueOf(o.toString().trim());
        } catch (NumberFormatException e) {
            throw badType(displayName, o, "Integer");
        }
    }

    /** The number under key; fails when there is none or it is not a number. */
    public static Double getDouble(IDataMap map, String key, String displayName) throws ValidationException {
        Object o = map.get(key);
        // Unlike getInteger there is no default here: null or blank text fails as required.
        if (o == null || (o instanceof String && isNullOREmpty((String) o))) {
            throw required(displayName);
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        try {
            return Double.valueOf(o.toString().trim());
        } catch (NumberFormatException e) {
            throw badType(displayName, o, "Double");
        }
    }

    /** The value under key if it is of type cls; null when there is none. */
    public static Object getObject(IDataMap map, String key, String displayName, Class<?> cls) throws ValidationException {
        Object o = map.get(key);
        // Null passes unchecked, so a missing value returns null; the message names the type by
        // its simple class name, such as String.
        if (o != null && !cls.isInstance(o)) {
            throw badType(displayName, o, cls.getSimpleName());
        }
        return o;
    }

    public static void validateURLByCreatingURLObject(String url) throws ValidationException {
        try {
            // Only construction is tried, so the text must parse with a protocol the JVM knows; no
            // connection is made.
            new URL(url);
        } catch (MalformedURLException e) {
            // The message gets the URL and the parser's own message as its two values.
            throw new ValidationException(ValidationExceptionBundle.class, ValidationExceptionBundle.ERROR_INVALID_URL, "",
                    new Object[] { url, e.getMessage() });
        }
    }
}
