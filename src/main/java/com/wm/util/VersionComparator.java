/*
 * Orders version strings such as "1.10" after "1.9" by comparing their dot-separated parts in
 * turn.
 */
package com.wm.util;

import java.util.Comparator;

/**
 * Compares dotted version strings part by part, numerically where both parts
 * are numbers. A "*" part matches any part, a missing part counts as 0, and a
 * null or empty version is the lowest.
 */
public class VersionComparator implements Comparator<String> {

    public int compare(String a, String b) {
        String[] pa = split(a), pb = split(b);
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // The shorter version is padded with "0", so "1.2" equals "1.2.0", and a null version
            // against "1.0" compares "0" with "1" and gives -1.
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            if (x.equals("*") || y.equals("*"))
                continue;
            int c;
            try {
                c = Long.compare(Long.parseLong(x), Long.parseLong(y));
            } catch (NumberFormatException e) {
                // Parts that are not both numbers compare as text, e.g. "1a" before "1b"; the sign
                // is then reduced to -1 or 1.
                c = x.compareTo(y);
            }
            if (c != 0)
                return c < 0 ? -1 : 1;
        }
        return 0;
    }

    private static String[] split(String v) {
        if (v == null || v.trim().isEmpty())
            return new String[0];
        return v.trim().split("\\.");
    }
}
