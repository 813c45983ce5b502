/*
 * Turns a language header or a Java locale name into a Locale by keeping only the first entry,
 * dropping its weight and changing underscores to hyphens. It then wraps that Locale in a locale
 * context.
 */
package com.wm.util;

import com.talrero.g11n.util.iContext;

import java.util.Locale;

/**
 * Locales named by HTTP (Accept-Language "de-DE,de;q=0.9") or by Java ("de_DE").
 */
public class LocaleNames {

	/** The locale of the first language named, or null when none is named. */
	public static Locale getLocale(String name) {
		if (name == null) {
			return null;
		}
		// For "de-DE,de;q=0.9" the part before the first comma is "de-DE"; for "de_DE;q=0.5" the
		// split at ";" and the underscore swap also give "de-DE", which forLanguageTag accepts.
		String first = name.split(",")[0].split(";")[0].trim().replace('_', '-');
		if (first.isEmpty() || first.equals("*")) {
			return null;
		}
		Locale l = Locale.forLanguageTag(first);
		// forLanguageTag returns a locale with an empty language for a tag it cannot parse, so
		// such a tag counts as no language named.
		return l.getLanguage().isEmpty() ? null : l;
	}

	/** The locale context of the languages named; the server's default when none is named. */
	public static iContext getIContext(String acceptLanguage) {
		Locale l = getLocale(acceptLanguage);
		return l == null ? new iContext() : new iContext(l);
	}
}
