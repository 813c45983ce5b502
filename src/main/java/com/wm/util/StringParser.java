package com.wm.util;

import java.util.NoSuchElementException;

/**
 * Splits a string into tokens at any of the delimiter characters, except inside quotes (any of
 * the quote characters, ending at the same one). With returnDelims each delimiter is a token too.
 */
public class StringParser {

    private final String s;
    private final String delims;
    private final String quotes;
    private final boolean returnDelims;
    private int pos;

    public StringParser(String s, String delims, String quotes, boolean returnDelims) {
        this.s = s == null ? "" : s;
        this.delims = delims == null ? "" : delims;
        this.quotes = quotes == null ? "" : quotes;
        this.returnDelims = returnDelims;
    }

    private boolean isDelim(char c) {
        return delims.indexOf(c) >= 0;
    }

    private void skipDelims() {
        if (!returnDelims) {
            while (pos < s.length() && isDelim(s.charAt(pos))) {
                pos++;
            }
        }
    }

    public boolean hasMoreTokens() {
        skipDelims();
        return pos < s.length();
    }

    /** The next token; quotes around a quoted part are dropped. */
    public String nextToken() {
        skipDelims();
        if (pos >= s.length()) {
            throw new NoSuchElementException();
        }
        if (isDelim(s.charAt(pos))) {
            return String.valueOf(s.charAt(pos++));
        }
        StringBuilder sb = new StringBuilder();
        char quote = 0;
        while (pos < s.length()) {
            char c = s.charAt(pos);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    sb.append(c);
                }
            } else if (quotes.indexOf(c) >= 0) {
                quote = c;
            } else if (isDelim(c)) {
                break;
            } else {
                sb.append(c);
            }
            pos++;
        }
        return sb.toString();
    }
}
