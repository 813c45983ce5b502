/*
 * Wraps java.util.regex.Pattern so that callers get a checked PatternException instead of the
 * unchecked syntax error, and only this package's Matcher.
 */
package com.wm.util.regex.is;

import com.wm.util.regex.PatternException;

import java.util.regex.PatternSyntaxException;

/**
 * A compiled regular expression (Java regular expression syntax).
 */
public class Pattern {
	private final java.util.regex.Pattern pattern;

	private Pattern(java.util.regex.Pattern pattern) {
		this.pattern = pattern;
	}

	public static Pattern compile(String regex) throws PatternException {
		try {
			// A null regex is not caught here; java.util.regex rejects it with
			// NullPointerException.
			return new Pattern(java.util.regex.Pattern.compile(regex));
		} catch (PatternSyntaxException e) {
			throw new PatternException(e.getMessage());
		}
	}

	public Matcher matcher(CharSequence input) {
		return new Matcher(pattern.matcher(input));
	}

	public String pattern() {
		return pattern.pattern();
	}
}
