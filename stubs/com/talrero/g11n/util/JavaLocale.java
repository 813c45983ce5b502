// Stand-in for the maker's globalization library: converts Java locales to locale contexts.
package com.talrero.g11n.util;

import java.util.Locale;

public class JavaLocale {

    public static iContext toIContext(Locale locale) {
        return new iContext(locale);
    }
}
