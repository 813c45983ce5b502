/*
 * Turns each glob given to addPattern into a regular expression and keeps them all; accept tries
 * the name against each one in turn.
 */
package com.wm.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Accepts file names matching any of its patterns ("*" any text, "?" one
 * character).
 */
public class PatternFilter implements FilenameFilter {
    private final List<Pattern> patterns = new ArrayList<Pattern>();

    public void addPattern(String glob) {
        // Every other character goes through Pattern.quote, so "." or "+" in a glob matches only
        // itself; for example "a?.xml" matches "ab.xml" but not "a.xml".
        StringBuilder re = new StringBuilder();
        for (char c : glob.toCharArray()) {
            if (c == '*')
                re.append(".*");
            else if (c == '?')
                re.append('.');
            else
                re.append(Pattern.quote(String.valueOf(c)));
        }
        patterns.add(Pattern.compile(re.toString()));
    }

    public boolean accept(File dir, String name) {
        // The whole name must match, dir is not used, and with no patterns added nothing is
        // accepted.
        for (Pattern p : patterns)
            if (p.matcher(name).matches())
                return true;
        return false;
    }
}
