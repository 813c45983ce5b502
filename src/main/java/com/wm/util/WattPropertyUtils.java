/*
 * Turns a setting value into an ordered set of entries, read from a file when the value names one.
 */
package com.wm.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reading of watt settings whose value is either a list or the name of a file holding it.
 */
public class WattPropertyUtils {

    /**
     * A value naming an existing file gives the file's lines; any other value is split on
     * commas. Entries are trimmed and empty ones left out; null for a null or empty value.
     */
    public static Set<String> parseAsFileOrSet(String value) throws IOException {
        if (value == null || value.trim().length() == 0) {
            return null;
        }
        // Insertion order is kept and duplicates are dropped, so " a, b,,a " gives [a, b].
        Set<String> out = new LinkedHashSet<String>();
        // The trimmed value is tried as a path; only an existing regular file is read, as UTF-8
        // lines.
        File f = new File(value.trim());
        Iterable<String> entries = f.isFile()
                ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)
                : java.util.Arrays.asList(value.split(","));
        for (String s : entries) {
            if (s.trim().length() > 0) {
                out.add(s.trim());
            }
        }
        return out;
    }
}
