/*
 * Static text helpers that take null without failing: tests, joining, replacing, padding,
 * comma-list splitting, error text and a comparison of secrets. There is no shared state; each
 * method works only on its arguments.
 */
package com.wm.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * String helpers used throughout the server.
 */
public class Strings {

    /** True for null or "". */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** True for null, "" or only whitespace. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** Concatenates the strings; a null part adds nothing. */
    public static String cat(String... parts) {
        StringBuilder sb = new StringBuilder();
        if (parts != null) {
            for (String p : parts) {
                if (p != null) {
                    sb.append(p);
                }
            }
        }
        return sb.toString();
    }

    /** Joins the strings with the separator between them; null for a null array. */
    public static String cat(String[] parts, String separator) {
        if (parts == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            // The separator still goes between null parts: {"a", null, "b"} with "," gives "a,,b".
            if (i > 0 && separator != null) {
                sb.append(separator);
            }
            if (parts[i] != null) {
                sb.append(parts[i]);
            }
        }
        return sb.toString();
    }

    /** Replaces every occurrence of from in s with to. */
    public static String replace(String s, String from, String to) {
        if (s == null || isEmpty(from)) {
            return s;
        }
        // A null replacement deletes every occurrence of from.
        return s.replace(from, to == null ? "" : to);
    }

    /** Pads s on the left with pad up to length characters. */
    public static String lpad(String s, char pad, int length) {
        if (s == null) {
            s = "";
        }
        StringBuilder sb = new StringBuilder(Math.max(length, s.length()));
        // Nothing is added when s is already long enough: lpad("7", '0', 3) gives "007", and
        // lpad("1234", '0', 3) gives "1234".
        for (int i = s.length(); i < length; i++) {
            sb.append(pad);
        }
        return sb.append(s).toString();
    }

    /**
     * Splits a comma-separated list into its trimmed items, keeping empty items between commas;
     * a blank list has no items; null for null.
     */
    public static String[] getCSL(String list) {
        if (list == null) {
            return null;
        }
        if (list.trim().length() == 0) {
            return new String[0];
        }
        // String.split drops empty items at the end, so "a,,b" gives a, "" and b, but "a,b," gives
        // only a and b.
        String[] items = list.split(",");
        for (int i = 0; i < items.length; i++) {
            items[i] = items[i].trim();
        }
        return items;
    }

    /**
     * Text of a throwable for logs: with messageOnly its class and message, else also its stack
     * trace.
     */
    public static String getErrorText(Throwable t, boolean messageOnly) {
        if (t == null) {
            return "";
        }
        if (messageOnly) {
            // Throwable.toString gives the class name, followed by ": " and the message when there
            // is one.
            return t.toString();
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /** Compares two secrets in time that does not depend on where they differ. */
    public static boolean equalsConstantTime(String a, String b) {
        if (a == null || b == null) {
            // Two nulls are equal; one null against any string is not.
            return a == b;
        }
        // Compares the UTF-8 bytes through MessageDigest.isEqual rather than String.equals, which
        // stops at the first difference.
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }
}
