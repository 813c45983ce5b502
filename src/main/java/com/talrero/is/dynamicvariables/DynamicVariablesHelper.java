/*
 * Static utilities shared by the configuration variable code. They fetch message texts, group and
 * mask properties, pass values through the manager held by DynamicVariablesManagerHolder, fill
 * "%name%" marks in IData templates, convert replaced text back to the original value's type, and
 * write IData as XML. No state is kept apart from the message bundle, so the methods can be called
 * in any order.
 */
package com.talrero.is.dynamicvariables;

import com.talrero.is.dynamicvariables.resources.DynamicVariablesMsgBundle;
import com.talrero.is.scaffolding.manifest.ManifestProcessorLogger;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.io.IOException;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Helpers of the dynamic variables processing.
 */
public class DynamicVariablesHelper
{
    /**
     * One bundle shared by all calls; codes it lacks fall through to the manifest processing
     * messages.
     */
    private static final ResourceBundle bundle = new DynamicVariablesMsgBundle();

    /**
     * The text of the message of that number with the arguments put in: a configuration variables
     * message, else the manifest processing message (178.&lt;code&gt;) of that number.
     */
    public static String getMessage(int code, Object... args)
    {
        // The bundle is tried first, so a code present in both takes the configuration variables
        // text.
        if (!bundle.containsKey(Integer.toString(code))) {
            return ManifestProcessorLogger.getMessage(code, args);
        }
        String message = bundle.getString(Integer.toString(code));
        // Calling with no arguments passes an empty array, not null, so the text still goes
        // through MessageFormat, where single quotes act as quoting.
        return args == null ? message : MessageFormat.format(message, args);
    }

    /**
     * Groups "a.rest" keys by their first segment "a", each group holding its keys without the
     * "a." prefix; a key with no dot is left out.
     */
    public static Map<String, Properties> groupProperties(Properties properties)
    {
        // A TreeMap, so groups come back sorted by their first segment.
        Map<String, Properties> groups = new TreeMap<>();
        for (String key : properties.stringPropertyNames()) {
            int dot = key.indexOf('.');
            // A leading or trailing dot also leaves the key out: "jdbc.pool.url" goes to group
            // "jdbc" as "pool.url", while ".url" and "jdbc." are skipped.
            if (dot > 0 && dot < key.length() - 1) {
                groups.computeIfAbsent(key.substring(0, dot), k -> new Properties())
                        .setProperty(key.substring(dot + 1), properties.getProperty(key));
            }
        }
        return groups;
    }

    /** The variable key of a field of an asset: type.asset.field. */
    public static String formKey(String type, String assetName, String field)
    {
        return type + "." + assetName + "." + field;
    }

    /** Whether the key names a secret (a password, passphrase, secret or token). */
    public static boolean isKeyMasked(String key)
    {
        // A null key is never masked; matching is case-insensitive and by substring, so
        // "dbPassword" and "tokenUrl" are both masked.
        String k = key == null ? "" : key.toLowerCase();
        return k.contains("password") || k.contains("passphrase") || k.contains("secret") || k.contains("token");
    }

    /** The properties as "key=value" lines, secrets shown as ******. */
    public static String maskProperties(Properties properties)
    {
        StringBuilder sb = new StringBuilder();
        // Keys are sorted, so the same properties always give the same text.
        for (String key : new TreeSet<>(properties.stringPropertyNames())) {
            sb.append(key).append('=').append(isKeyMasked(key) ? "******" : properties.getProperty(key)).append('\n');
        }
        return sb.toString();
    }

    /** The value with its variable references replaced, once the manager is set up. */
    public static String replaceDynamicVariable(String value)
    {
        IDynamicVariablesManager manager = DynamicVariablesManagerHolder.getDynamicVariablesManager();
        // Until the holder gets a manager, and for values with no variable reference, the value
        // comes back unchanged.
        return manager != null && manager.containsDynamicVariable(value) ? manager.replaceDynamicVariable(value) : value;
    }

    /**
     * Fills the template's required values: each "%name%" in its text values (nested documents
     * included) takes the value of the property of that name. The template itself is changed and
     * returned.
     */
    public static IData substituteRequiredValues(IData template, Properties properties)
    {
        IDataCursor c = template.getCursor();
        // Key renames are only recorded during the walk and applied after it, so no entry is
        // inserted or deleted while c.next() is still moving over the entries.
        java.util.List<Object[]> renamed = new java.util.ArrayList<>();
        while (c.next()) {
            Object value = c.getValue();
            if (value instanceof String) {
                String text = substitute((String) value, properties);
                // The entry is written only when a mark was actually replaced.
                if (!text.equals(value)) {
                    c.setValue(text);
                }
            } else if (value instanceof IData) {
                substituteRequiredValues((IData) value, properties);
            } else if (value instanceof IData[]) {
                // Null array elements are skipped; values of any other type are left as they are.
                for (IData entry : (IData[]) value) {
                    if (entry != null) {
                        substituteRequiredValues(entry, properties);
                    }
                }
            }
            // Keys may hold marks too: with env=dev the key "%env%.url" becomes "dev.url".
            String key = substitute(c.getKey(), properties);
            if (!key.equals(c.getKey())) {
                renamed.add(new Object[] { c.getKey(), key });
            }
        }
        for (Object[] names : renamed) {
            // Only the first entry of the old name is renamed; if it is gone, the rename is
            // skipped.
            if (c.first((String) names[0])) {
                Object value = c.getValue();
                // The new entry goes right after the old one, so it takes the old entry's place in
                // the order once the old one is deleted.
                c.insertAfter((String) names[1], value);
                // The old name is looked up again before the delete, so the delete removes the old
                // entry and not the one just inserted.
                c.first((String) names[0]);
                c.delete();
            }
        }
        // The cursor is released here; the template itself stays the caller's, changed in place.
        c.destroy();
        return template;
    }

    private static String substitute(String text, Properties properties)
    {
        for (String key : properties.stringPropertyNames()) {
            text = text.replace("%" + key + "%", properties.getProperty(key));
        }
        return text;
    }

    /**
     * The new value converted to the type of the original one (Boolean, Integer, Long, String);
     * the new value as it is when the original is absent or of another type.
     */
    public static Object checkDynamicVariablesType(Object newValue, Object originalValue)
    {
        // Only string values are converted; any other new value, or a missing original, is
        // returned untouched.
        if (!(newValue instanceof String) || originalValue == null) {
            return newValue;
        }
        // Surrounding blanks are dropped before parsing, so " 42 " over an Integer original gives
        // 42.
        String s = ((String) newValue).trim();
        try {
            if (originalValue instanceof Boolean) {
                // Boolean.valueOf never fails: "TRUE" gives true and any other text, "yes"
                // included, gives false.
                return Boolean.valueOf(s);
            } else if (originalValue instanceof Integer) {
                return Integer.valueOf(s);
            } else if (originalValue instanceof Long) {
                return Long.valueOf(s);
            }
        } catch (NumberFormatException e) {
            // Text that does not parse, such as "abc" over an Integer original, stays the original
            // String.
            return newValue;
        }
        return newValue;
    }

    /** The text with each ${name} placeholder replaced by the value. */
    public static String substituteSingleString(String text, String name, String value)
    {
        // A null text gives null and a null value removes the placeholder: "a${x}b" with x null
        // gives "ab".
        return text == null ? null : text.replace("${" + name + "}", value == null ? "" : value);
    }

    /** Writes the data to the file, XML-coded. */
    public static void saveXMLFile(IData data, File file) throws DynamicVariablesException
    {
        // The absolute path makes sure a bare name such as "out.xml" still has a parent folder;
        // the mkdirs result is not checked, so a folder that cannot be made shows up as the
        // IOException of the write.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try {
            new XMLCoder(true).writeToFile(file, Values.use(data));
        } catch (IOException e) {
            throw new DynamicVariablesException(e);
        }
    }
}
