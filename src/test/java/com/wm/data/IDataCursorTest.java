/*
 * Checks how an IDataCursor moves over the ordered pairs of an IData. The tests cover where
 * insertAfter and insertBefore place a pair and where they leave the cursor, how a delete followed
 * by a step back lets a forward walk continue, how keyed moves find repeated keys, and how a
 * failed move leaves the cursor where it stood. The keys helper gives the key order as
 * comma-joined text for comparison.
 */
package com.wm.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.wm.util.Values;

class IDataCursorTest {

    private static String keys(IData d) {
        return String.join(",", Values.use(d).getValueKeys());
    }

    @Test
    void insertsLandWhereTheCursorStands() {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        // Each insert leaves the cursor on the new pair, so "b" lands after "a" rather than before
        // it.
        c.insertAfter("a", "1");
        c.insertAfter("b", "2");
        c.destroy();
        // a fresh cursor stands before the first pair
        c = d.getCursor();
        c.insertAfter("front", "0");
        c.last();
        // After last, insertAfter appends the pair at the end.
        c.insertAfter("end", "3");
        c.first("b");
        // insertBefore puts "mid" ahead of "b" and moves the cursor onto "mid".
        c.insertBefore("mid", "x");
        assertEquals("mid", c.getKey());
        c.destroy();
        assertEquals("front,a,mid,b,end", keys(d));
    }

    @Test
    void deleteKeepsTheIndexSoStepBackWalksOn() {
        IData d = IDataFactory.create(new Object[][] {{"x", "1"}, {"y", "2"}, {"x", "3"}, {"x", "4"}, {"z", "5"}});
        IDataCursor c = d.getCursor();
        while (c.next()) {
            if ("x".equals(c.getKey())) {
                // After a delete, previous steps back so that the next call to next reaches the
                // pair that slid into the freed slot. For the first pair previous fails, and home
                // puts the cursor before the start instead. Trace: x1 is deleted and home is used;
                // y is kept; x3 is deleted and the cursor backs to y; x4 is deleted and it backs
                // to y; then z, leaving y,z.
                c.delete();
                if (!c.previous()) {
                    c.home();
                }
            }
        }
        c.destroy();
        assertEquals("y,z", keys(d));
    }

    @Test
    void keyedMovesFindRepeatedKeysAndFailInPlace() {
        IData d = IDataFactory.create(new Object[][] {{"k", "1"}, {"o", "2"}, {"k", "3"}});
        IDataCursor c = d.getCursor();
        assertTrue(c.first("k"));
        assertTrue(c.next("k"));
        assertEquals("3", c.getValue());
        // The failed next("k") leaves the cursor on the second "k", the last pair, so hasMoreData
        // is false.
        assertFalse(c.next("k"));
        assertEquals("3", c.getValue());
        assertFalse(c.hasMoreData());
        // setKey and setValue rewrite that third pair in place, which is why the values read 1, 2,
        // 4.
        c.setKey("n");
        c.setValue("4");
        // A failed first also leaves the cursor on the pair it held.
        assertFalse(c.first("missing"));
        assertEquals("n", c.getKey());
        c.home();
        // After home the cursor stands on no pair, so getKey gives null.
        assertNull(c.getKey());
        assertArrayEquals(new Object[] {"1", "2", "4"}, ((Values) d).getValueArray());
    }
}
