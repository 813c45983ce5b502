/*
 * IDataMap is a Map view over an IData. A put or a removal through the map, or through its entry
 * set, changes the wrapped IData directly, and nested maps are stored as their own IData. The
 * typed getters convert stored strings to numbers or booleans and return the given default where a
 * key is missing or its value does not convert.
 */
package com.talrero.is.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

class IDataMapTest {

    @Test
    void editsGoStraightToTheIData() {
        IData d = IDataFactory.create(new Object[][] {{"a", "1"}, {"b", "2"}, {"c", "3"}});
        IDataMap map = new IDataMap(d);
        IDataMap nested = IDataMap.of("status", "200");
        map.put("header", nested);
        // Removing through entrySet deletes the keys from d itself. d's text then shows only c and
        // the nested header.
        map.entrySet().removeIf(e -> e.getKey().equals("a") || e.getKey().equals("b"));
        assertEquals("{c=3, header={status=200}}", d.toString());
        // The nested IData is stored as that same instance, not a copy.
        assertSame(nested.getIData(), map.getAsIData("header"));
        assertEquals("200", map.getNested("header", "status"));
        // A path longer than the nesting gives null rather than an error.
        assertNull(map.getNested("header", "status", "deeper"));
        assertEquals(2, map.size());
        assertFalse(map.containsKey("a"));
    }

    @Test
    void gettersConvertOrGiveTheDefault() {
        // The constructor takes alternating keys and values.
        IDataMap map = new IDataMap("n", "12", "flag", "true", "word", "x", "list", new IData[0]);
        assertEquals(12, map.getAsInteger("n"));
        assertEquals(12L, map.getAsLong("n"));
        // "x" does not parse as a number, so the default 5 is returned.
        assertEquals(5, map.getAsInteger("word", 5));
        assertEquals(Boolean.TRUE, map.getAsBoolean("flag", false));
        assertEquals(Boolean.FALSE, map.getAsBoolean("missing", false));
        // An IData array is not turned into text: the string getter gives null, while
        // getAsIDataArray returns the empty array.
        assertNull(map.getAsString("list"));
        assertEquals(0, map.getAsIDataArray("list").length);
    }
}
