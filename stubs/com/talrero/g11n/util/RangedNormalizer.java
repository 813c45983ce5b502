// Stands in for the maker's globalization library's RangedNormalizer: Unicode compatibility
// normalization limited to chosen compatibility classes, with optional digit folding.
package com.talrero.g11n.util;

import java.text.Normalizer;
import java.util.HashSet;
import java.util.Set;

public class RangedNormalizer {

    private int mode = 0;
    private boolean foldDigits = false;
    private final Set<String> classes = new HashSet<>();

    /** 1: compose the result (NFC) after the compatibility mappings. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Map every decimal digit to its ASCII digit. */
    public void setFoldDigits(boolean foldDigits) {
        this.foldDigits = foldDigits;
    }

    /** Allow mappings of a compatibility class (compat, font, wide, narrow, small, ...). */
    public void addCompatClassByName(String name) {
        classes.add(name);
    }

    /** The compatibility class of a character, taken from its Unicode name. */
    static String compatClass(int cp) {
        String n = Character.getName(cp);
        if (n == null) {
            return "compat";
        }
        String[][] tags = {
            {"CIRCLED", "circle"}, {"SUPERSCRIPT", "super"}, {"SUBSCRIPT", "sub"},
            {"FRACTION", "fraction"}, {"SQUARE", "square"}, {"FULLWIDTH", "wide"},
            {"HALFWIDTH", "narrow"}, {"SMALL", "small"}, {"VERTICAL", "vertical"},
            {"ISOLATED FORM", "isolated"}, {"INITIAL FORM", "initial"}, {"MEDIAL FORM", "medial"},
            {"FINAL FORM", "final"}, {"NO-BREAK", "noBreak"}, {"MATHEMATICAL", "font"}};
        for (String[] t : tags) {
            if (n.contains(t[0])) {
                return t[1];
            }
        }
        return "compat";
    }

    public String normalize(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(s.length());
        s.codePoints().forEach(cp -> {
            if (foldDigits && Character.isDigit(cp)) {
                out.append((char) ('0' + Character.digit(cp, 10)));
                return;
            }
            String c = new String(Character.toChars(cp));
            String k = Normalizer.normalize(c, Normalizer.Form.NFKD);
            String d = Normalizer.normalize(c, Normalizer.Form.NFD);
            out.append(!k.equals(d) && classes.contains(compatClass(cp)) ? k : c);
        });
        String r = out.toString();
        return mode == 1 ? Normalizer.normalize(r, Normalizer.Form.NFC) : r;
    }
}
