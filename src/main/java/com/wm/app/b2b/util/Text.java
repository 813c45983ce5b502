/*
 * Reshapes Java service source text: unindent strips the leading blanks shared by all non-blank
 * lines, and indent prefixes every non-blank line and drops trailing line breaks.
 */
package com.wm.app.b2b.util;

/**
 * Text helpers for the source of Java services.
 */
public class Text {

    /** The text with the leading white space all its non-blank lines share removed from each line. */
    public static String unindent(String text) {
        if (text == null)
            return null;
        // The limit of -1 keeps trailing empty strings, so a final line break survives the rejoin.
        String[] lines = text.split("\n", -1);
        String common = null;
        for (String l : lines) {
            if (l.trim().isEmpty())
                continue;
            int i = 0;
            while (i < l.length() && (l.charAt(i) == ' ' || l.charAt(i) == '\t'))
                i++;
            String lead = l.substring(0, i);
            if (common == null) {
                common = lead;
            } else {
                int n = 0;
                // Tabs and spaces are compared literally; for "    a" and "  b" the shared lead is
                // "  ", but "\ta" and "  b" share nothing, and the text is returned unchanged.
                while (n < common.length() && n < lead.length() && common.charAt(n) == lead.charAt(n))
                    n++;
                common = common.substring(0, n);
            }
        }
        if (common == null || common.isEmpty())
            return text;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            String l = lines[i];
            // Only blank lines can miss the common lead; they come out empty.
            b.append(l.startsWith(common) ? l.substring(common.length()) : l.trim());
            if (i < lines.length - 1)
                b.append('\n');
        }
        return b.toString();
    }

    /** The text, without its trailing line breaks, with each non-blank line preceded by the indent. */
    public static String indent(String text, String indent) {
        if (text == null)
            return null;
        // Only \r and \n are trimmed at the end; a \r inside a line stays because the split is on
        // \n alone.
        text = text.replaceAll("[\\r\\n]+$", "");
        StringBuilder b = new StringBuilder();
        for (String l : text.split("\n", -1)) {
            if (b.length() > 0)
                b.append('\n');
            b.append(l.trim().isEmpty() ? l : indent + l);
        }
        return b.toString();
    }
}
