/*
 * Only Pattern can make one, as the constructor is package-private; repeated find() calls move
 * past the previous match.
 */
package com.wm.util.regex.is;

/**
 * Matches a {@link Pattern} against a text.
 */
public class Matcher {
	private final java.util.regex.Matcher matcher;

	Matcher(java.util.regex.Matcher matcher) {
		this.matcher = matcher;
	}

	/** Whether the whole text matches. */
	public boolean matches() {
		return matcher.matches();
	}

	/** Whether some part of the text matches. */
	public boolean find() {
		return matcher.find();
	}
}
