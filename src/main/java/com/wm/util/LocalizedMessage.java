/*
 * Holds a reference to a message, made of a bundle base name, a key, an optional source id and
 * substitutions. It becomes text only when asked: the bundle for the requested locale is loaded,
 * its pattern is formatted with the substitutions and, for a B2BListResourceBundle, the message id
 * is put in front. When the bundle or the key cannot be found, getMessage returns a bracketed
 * bundle:key tag and the substitutions instead of failing. getAsData gives the same reference as
 * data for error reports.
 */
package com.wm.util;

import java.io.Serializable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.i18n.MessageFormatter;

/**
 * A message named by bundle and key, with its substitutions, formatted in the locale asked for.
 * Messages of a B2BListResourceBundle carry their id in front, e.g. "[ISS.0084.9001] ...".
 */
public class LocalizedMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String bundleName;
    private final String key;
    private final String sourceId;
    /**
     * Kept as given, not copied, and returned as is by getSubstitutionsArray, so changing the
     * array later changes the message.
     */
    private final Object[] subs;
    /**
     * Transient because class loaders cannot be serialized; after deserialization this is null and
     * getBundle uses this class's own loader.
     */
    private transient ClassLoader loader;

    public LocalizedMessage(Class bundleClass, String bundleKey, String sourceId) {
        this(bundleClass, bundleKey, sourceId, (Object[]) null);
    }

    public LocalizedMessage(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        // A null parameter means no substitutions, not one null substitution.
        this(bundleClass, bundleKey, sourceId, parameter == null ? null : new Object[] { parameter });
    }

    public LocalizedMessage(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
        // The class name serves as the bundle base name and the class's own loader loads it; a
        // null class leaves both null, and getBundle then returns null.
        this(bundleClass == null ? null : bundleClass.getName(), bundleKey, sourceId, subs,
                bundleClass == null ? null : bundleClass.getClassLoader());
    }

    public LocalizedMessage(String bundleBaseName, String bundleKey, Object substitution, ClassLoader loader) {
        // The constructors that take a bundle name never set a source id.
        this(bundleBaseName, bundleKey, null, substitution == null ? null : new Object[] { substitution }, loader);
    }

    public LocalizedMessage(String bundleBaseName, String bundleKey, Object[] subs, ClassLoader loader) {
        this(bundleBaseName, bundleKey, null, subs, loader);
    }

    public LocalizedMessage(String bundleBaseName, String bundleKey, ClassLoader loader) {
        this(bundleBaseName, bundleKey, null, null, loader);
    }

    private LocalizedMessage(String bundleName, String key, String sourceId, Object[] subs, ClassLoader loader) {
        this.bundleName = bundleName;
        this.key = key;
        this.sourceId = sourceId;
        this.subs = subs;
        this.loader = loader;
    }

    public String getBundleName() {
        return bundleName;
    }

    public String getKey() {
        return key;
    }

    public String getSourceId() {
        return sourceId;
    }

    public Object[] getSubstitutionsArray() {
        return subs;
    }

    /** The substitutions as one string, separated by commas. */
    public String getSubstitutions() {
        // No substitutions give the empty string, not null.
        if (subs == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < subs.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            // StringBuilder writes a null element as "null", so {"a", null} gives "a, null".
            sb.append(subs[i]);
        }
        return sb.toString();
    }

    /** The message as data: bundle, key and substitutions, for error reports. */
    public IData getAsData() {
        String[] s = null;
        if (subs != null) {
            s = new String[subs.length];
            for (int i = 0; i < subs.length; i++) {
                // Each substitution is stored as its toString text, and a null stays null, so the
                // data holds only strings.
                s[i] = subs[i] == null ? null : subs[i].toString();
            }
        }
        // The substitutions entry is null, not an empty array, when there are none.
        return IDataFactory.create(new Object[][] { { "bundle", bundleName }, { "key", key }, { "substitutions", s } });
    }

    public ResourceBundle getBundle(Locale locale) {
        if (bundleName == null) {
            return null;
        }
        try {
            ClassLoader cl = loader != null ? loader : LocalizedMessage.class.getClassLoader();
            // A null locale falls back to the JVM default; ResourceBundle caches the bundles it
            // loads per name, locale and loader.
            return ResourceBundle.getBundle(bundleName, locale == null ? Locale.getDefault() : locale, cl);
        } catch (MissingResourceException mre) {
            // A missing bundle gives null, which getMessage turns into the bracketed fallback
            // text.
            return null;
        }
    }

    /** The message id ("ISS.0084.9001"), or null when the bundle gives none. */
    public String getMessageId() {
        // The id comes from the default-locale bundle, whatever locale the message is later shown
        // in.
        ResourceBundle rb = getBundle(Locale.getDefault());
        return rb instanceof B2BListResourceBundle ? ((B2BListResourceBundle) rb).getMessageId(key) : null;
    }

    public String getMessage() {
        return getMessage(Locale.getDefault());
    }

    public String getMessage(Locale locale) {
        ResourceBundle rb = getBundle(locale);
        String pattern = null;
        // A null key would make getString throw NullPointerException, so it is kept out of the
        // lookup.
        if (rb != null && key != null) {
            try {
                pattern = rb.getString(key);
            } catch (MissingResourceException mre) {
            }
        }
        if (pattern == null) {
            // Unknown bundle or key: still tell what was meant.
            StringBuilder sb = new StringBuilder();
            // For bundle "a.Msgs", key "notFound" and substitutions {"x", 2} this gives
            // "[a.Msgs:notFound] x, 2"; a null name or key shows as "null".
            sb.append('[').append(bundleName).append(':').append(key).append(']');
            if (subs != null && subs.length > 0) {
                sb.append(' ').append(getSubstitutions());
            }
            return sb.toString();
        }
        // Formatting uses the original substitution objects, not the string forms that getAsData
        // builds.
        String text = MessageFormatter.format(pattern, subs);
        String id = rb instanceof B2BListResourceBundle ? ((B2BListResourceBundle) rb).getMessageId(key) : null;
        // Only a B2BListResourceBundle can add the bracketed id; the fallback text never has one.
        return id == null ? text : "[" + id + "] " + text;
    }

    public String getLocalizedMessage() {
        return getMessage();
    }

    public String getLocalizedMessage(Locale locale) {
        return getMessage(locale);
    }

    public String toString() {
        return getMessage();
    }
}
