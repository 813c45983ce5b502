/*
 * Thrown by Pattern.compile, carrying the parser's message for a bad expression.
 */
package com.wm.util.regex;

/**
 * A regular expression is not well formed.
 */
public class PatternException extends Exception {
	private static final long serialVersionUID = 1L;

	public PatternException(String msg) {
		super(msg);
	}
}
