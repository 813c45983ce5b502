/*
 * Turns one path string into its trimmed, non-empty entries.
 */
package com.wm.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Splitting of classpath-like lists.
 */
public class ClasspathUtils {

    /**
     * Splits a list on ';' when it holds one, else on the platform path separator; empty
     * entries are left out.
     */
    public static String[] parseClasspath(String path) {
        if (path == null) {
            return new String[0];
        }
        // Any ';' makes it the separator, so "C:\a;D:\b" keeps the drive colons. Without one,
        // "a:b" splits on ':' on Unix-like systems.
        String sep = path.indexOf(';') >= 0 ? ";" : File.pathSeparator;
        List<String> out = new ArrayList<String>();
        // Pattern.quote is needed because split takes a regular expression.
        for (String s : path.split(java.util.regex.Pattern.quote(sep))) {
            if (s.trim().length() > 0) {
                out.add(s.trim());
            }
        }
        return out.toArray(new String[0]);
    }
}
