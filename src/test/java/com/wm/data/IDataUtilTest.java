/*
 * Checks the IDataUtil helpers on ordered IData. put and remove act on the first pair of a key.
 * The typed getters convert values or fall back to a default, and merge overwrites existing keys
 * while append duplicates them. deepClone makes nested documents and arrays independent, and
 * sortIDataArrayByKey orders documents in place with those lacking the key placed last.
 */
package com.wm.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.wm.util.Values;

class IDataUtilTest {

    @Test
    void putReplacesTheFirstPairOrAppends() {
        IData d = IDataFactory.create(new Object[][] {{"a", "1"}, {"b", "2"}, {"a", "3"}});
        IDataCursor c = d.getCursor();
        // put replaces only the first "a" and leaves the later duplicate. A key that is absent,
        // such as "c", is appended at the end.
        IDataUtil.put(c, "a", "x");
        IDataUtil.put(c, "c", "y");
        assertEquals("{a=x, b=2, a=3, c=y}", d.toString());
        // remove drops the first "a" (now a=x), so getString finds the later a=3, and three pairs
        // remain: b, a, c.
        assertTrue(IDataUtil.remove(c, "a"));
        assertEquals("3", IDataUtil.getString(c, "a"));
        assertEquals(3, IDataUtil.size(c));
        c.destroy();
    }

    @Test
    void typedGettersConvertAndFallBack() {
        IData d = IDataFactory.create(new Object[][] {
            {"n", "42"}, {"bad", "x"}, {"num", 7L}, {"flag", "TRUE"}, {"empty", ""}, {"rec", new Values()}});
        IDataCursor c = d.getCursor();
        assertEquals(42, IDataUtil.getInt(c, "n", 0));
        // "x" does not parse as an int, so the default comes back, and the same happens for a
        // missing key.
        assertEquals(-1, IDataUtil.getInt(c, "bad", -1));
        assertEquals(-1, IDataUtil.getInt(c, "missing", -1));
        // The Long 7 is returned as its text. A nested Values gives null rather than its text.
        assertEquals("7", IDataUtil.getString(c, "num"));
        assertNull(IDataUtil.getString(c, "rec"));
        // The uppercase "TRUE" counts as true.
        assertTrue(IDataUtil.getBoolean(c, "flag"));
        assertTrue(IDataUtil.getBoolean(c, "missing", true));
        // An empty string is treated as absent, so getNonEmptyString gives null.
        assertNull(IDataUtil.getNonEmptyString(c, "empty"));
        // A single record is not an IData array, so getIDataArray gives null.
        assertNull(IDataUtil.getIDataArray(c, "rec"));
        c.destroy();
    }

    @Test
    void mergeOverwritesAppendKeepsBoth() {
        IData target = IDataFactory.create(new Object[][] {{"a", "old"}, {"b", "keep"}});
        IData source = IDataFactory.create(new Object[][] {{"a", "new"}, {"c", "add"}});
        // merge(source, target) writes into its second argument: the "a" already there takes the
        // new value and "c" is added. append then adds every source pair at the end even when the
        // key exists, which duplicates "a" and "c".
        IDataUtil.merge(source, target);
        assertEquals("{a=new, b=keep, c=add}", target.toString());
        IDataUtil.append(source, target);
        assertEquals("{a=new, b=keep, c=add, a=new, c=add}", target.toString());
    }

    @Test
    void deepCloneCopiesNestedDataAndArrays() throws Exception {
        IData inner = IDataFactory.create(new Object[][] {{"x", "1"}});
        IData[] list = {inner};
        IData d = IDataFactory.create(new Object[][] {{"inner", inner}, {"list", list}});
        // The nested IData and the IData[] in the copy are distinct objects from the originals, so
        // a later change to the original inner document does not show in the copy.
        IData copy = IDataUtil.deepClone(d);
        IDataCursor c = copy.getCursor();
        IData innerCopy = IDataUtil.getIData(c, "inner");
        IData[] listCopy = IDataUtil.getIDataArray(c, "list");
        c.destroy();
        assertNotSame(inner, innerCopy);
        assertNotSame(list, listCopy);
        assertNotSame(inner, listCopy[0]);
        ((Values) inner).put("x", "changed");
        assertEquals("1", ((Values) innerCopy).get("x"));
    }

    @Test
    void sortByKeyInPlaceWithMissingKeysLast() {
        IData a = IDataFactory.create(new Object[][] {{"name", "b"}});
        IData b = IDataFactory.create(new Object[][] {{"name", "a"}});
        IData none = IDataFactory.create();
        IData c = IDataFactory.create(new Object[][] {{"name", "c"}});
        IData[] arr = {a, none, b, c};
        // The sort works in place and returns the same array. With false the names run a, b, c
        // from the front, and with true they run c, b, a. The document without "name" is last in
        // both orders.
        assertSame(arr, IDataUtil.sortIDataArrayByKey(arr, "name", 0, false));
        assertSame(b, arr[0]);
        assertSame(none, arr[3]);
        IDataUtil.sortIDataArrayByKey(arr, "name", 0, true);
        assertSame(c, arr[0]);
        assertSame(none, arr[3]);
        IData n9 = IDataFactory.create(new Object[][] {{"port", "9"}});
        IData n10 = IDataFactory.create(new Object[][] {{"port", "10"}});
        IData[] ports = {n10, n9};
        // With the 1 and null arguments, "9" sorts before "10". Comparing them as text would put
        // "10" first, since '1' < '9'.
        IDataUtil.sortIDataArrayByKey(ports, "port", 1, null, false);
        assertSame(n9, ports[0]);
    }
}
