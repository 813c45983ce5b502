/*
 * Looks up display strings for the server's current locale: getServerLocale picks the invocation
 * locale or the JVM default, getBundle loads APStringsBundle or its locale variant, and get
 * fetches a key and runs it through MessageFormat.
 */
package com.talrero.is.metadata.resources;

import com.wm.app.b2b.server.InvokeState;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A class to provide access to AssetPublisher strings.
 *
 */
public class APStrings
{
  public static ResourceBundle getBundle()
  {
    Locale locale = getServerLocale();
    return ResourceBundle.getBundle("com.talrero.is.metadata.resources.APStringsBundle", locale);
  }

  public static String get(String key, String... params)
  {
    // getString throws MissingResourceException if neither the locale bundle nor the base bundle
    // has the key.
    String rawstr = getBundle().getString(key);
    String str = MessageFormat.format(rawstr, new Object[]{ params });
    return str;
  }

  public static Locale getServerLocale()
  {
    try
    {
      InvokeState invState = InvokeState.getCurrentState();
      if (invState != null) return InvokeState.getCurrentLocale();
    }
    catch (RuntimeException re)
    {
      //called outside of Integration Server.
    }

    // Reached when there is no invoke state or the lookup threw.
    return Locale.getDefault();
  }
}
