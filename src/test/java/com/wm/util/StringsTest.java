package com.wm.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StringsTest {

    @Test
    void emptinessJoiningAndPadding() {
        assertTrue(Strings.isEmpty(null) && Strings.isEmpty(""));
        assertFalse(Strings.isEmpty(" "));
        assertTrue(Strings.isBlank(" \t"));
        assertEquals("ab", Strings.cat("a", null, "b"));
        assertEquals("de-CH en", com.wm.util.text.Strings.cat(new String[] { "de-CH", "en" }, " "));
        assertEquals("000000ff", Strings.lpad("ff", '0', 8));
        assertEquals("123456789", Strings.lpad("123456789", '0', 8));
        assertEquals("hostport", Strings.replace("host\\port", "\\", ""));
    }

    @Test
    void commaListsKeepEmptyItemsAndTrim() {
        assertArrayEquals(new String[] { "admin", "5555", "", "web" }, Strings.getCSL("admin, 5555,,web"));
        assertNull(Strings.getCSL(null));
    }

    @Test
    void secretsCompareAndErrorText() {
        assertTrue(Strings.equalsConstantTime("s3cret", "s3cret"));
        assertFalse(Strings.equalsConstantTime("s3cret", "s3creT"));
        assertFalse(Strings.equalsConstantTime(null, "x"));
        Exception e = new IllegalStateException("boom");
        assertEquals("java.lang.IllegalStateException: boom", Strings.getErrorText(e, true));
        assertTrue(Strings.getErrorText(e, false).contains("at com.wm.util.StringsTest"));
    }

    @Test
    void quotedTokensAndPoolNames() {
        StringParser sp = new StringParser("a, \"b, c\" d", ", ", "\"", false);
        assertEquals("a", sp.nextToken());
        assertEquals("b, c", sp.nextToken());
        assertEquals("d", sp.nextToken());
        assertFalse(sp.hasMoreTokens());
        // without the vault a pool keeps its name
        assertEquals("db pool#1", EncUtil.sanitizePoolNameIfNeeded("db pool#1"));
        assertEquals("&lt;b&gt;x&amp;y&lt;/b&gt;", EncUtil.filterHTML("<b>x&y</b>"));
    }
}
