/*
 * Lets a message be given in whatever locale the caller names.
 */
package com.wm.util;

import java.util.Locale;

/**
 * A message that can be given in a locale asked for (the locale of the session that gets it).
 */
public interface SpecifiedLocale {

    String getLocalizedMessage(Locale locale);
}
