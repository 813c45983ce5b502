// Stand-in for the maker's globalization library: a locale context with server/user default markers.
package com.talrero.g11n.util;

import java.util.Locale;

/**
 * A locale context named by an RFC 3066 tag ("en-US"). Two markers stand for "the server's
 * default" ("$server") and "the user's default" ("$user"); they resolve to the JVM default locale.
 */
public class iContext {

    public static final String SERVER_DEFAULT = "$server";
    public static final String USER_DEFAULT = "$user";

    private final String tag;

    /** The server's default context. */
    public iContext() {
        this(Locale.getDefault());
    }

    public iContext(Locale locale) {
        this.tag = (locale == null ? Locale.getDefault() : locale).toLanguageTag();
    }

    public iContext(String tag) {
        this.tag = tag == null ? "" : tag.trim().replace('_', '-');
    }

    public static iContext getDefault() {
        return new iContext(Locale.getDefault());
    }

    /** The context of no particular language (the root locale). */
    public static iContext getNeutral() {
        return new iContext(Locale.ROOT);
    }

    public boolean isServerDefault() {
        return SERVER_DEFAULT.equals(tag);
    }

    public boolean isUserDefault() {
        return USER_DEFAULT.equals(tag);
    }

    /** The Java locale; a marker gives the JVM default when resolve is set, else the root locale. */
    public Locale getJavaLocale(boolean resolve) {
        if (isServerDefault() || isUserDefault()) {
            return resolve ? Locale.getDefault() : Locale.ROOT;
        }
        return tag.length() == 0 ? Locale.ROOT : Locale.forLanguageTag(tag);
    }

    public String getRfc3066() {
        return tag;
    }

    public String getRegion() {
        return getJavaLocale(true).getCountry();
    }

    public String getISOCountry() {
        return getRegion();
    }

    public boolean matches(iContext other) {
        return other != null && tag.equalsIgnoreCase(other.tag);
    }

    public String toString() {
        return tag;
    }
}
