/*
 * Splits the whole text once in the constructor into a token list; hasMoreTokens and nextToken
 * then walk that list through the next index, which only moves forward.
 */
package com.wm.util;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Splits text into tokens at any of the delimiter characters, except inside
 * a pair of quote characters, which are dropped. With returnDelims each
 * delimiter is a token too.
 */
public class StringParser {
    private final List<String> tokens = new ArrayList<String>();
    private int next;

    public StringParser(String text, String delims, String quotes, boolean returnDelims) {
        StringBuilder cur = new StringBuilder();
        // Zero means outside quotes, else the opening quote; only that same character closes it,
        // so delimiters and other quotes inside are kept, and an unclosed quote runs to the end.
        char quote = 0;
        for (char c : text.toCharArray()) {
            if (quote != 0) {
                if (c == quote)
                    quote = 0;
                else
                    cur.append(c);
            } else if (quotes.indexOf(c) >= 0) {
                quote = c;
            } else if (delims.indexOf(c) >= 0) {
                // Empty tokens are never made: with "," as delimiter and '"' as quote, a,,"b,c"
                // gives a and b,c, or with returnDelims a , , b,c.
                if (cur.length() > 0)
                    tokens.add(cur.toString());
                cur.setLength(0);
                if (returnDelims)
                    tokens.add(String.valueOf(c));
            } else {
                cur.append(c);
            }
        }
        if (cur.length() > 0)
            tokens.add(cur.toString());
    }

    public boolean hasMoreTokens() {
        return next < tokens.size();
    }

    public String nextToken() {
        if (next >= tokens.size())
            throw new NoSuchElementException();
        return tokens.get(next++);
    }
}
