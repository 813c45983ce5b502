/*
 * Wraps one cached service result in a Values record with the keys input, output, created, expires
 * and hits, so a cache store can store and load the record itself while the getters read through
 * to it. The constructor from parts stamps the creation time and starts hits at zero; the other
 * constructor adopts a record that was already loaded. hit changes the wrapped record in place, so
 * the caller must store that record again to keep the count. same drives input matching by
 * comparing records and arrays in depth.
 */
package com.wm.app.b2b.server.ostore;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.util.Arrays;

/**
 * One cached result: the inputs it answers, the output, when it was made, when it expires and
 * how often it was served.
 */
public class CacheEntry
{
    /**
     * The single backing record; the getters cast its fields, so a loaded record that lacks a key
     * throws NullPointerException, and a field of another type throws ClassCastException.
     */
    private final Values values;

    public CacheEntry(Values values)
    {
        this.values = values;
    }

    /**
     * expires is an absolute time in milliseconds; passing 0 gives an entry that never expires.
     */
    public CacheEntry(Values input, Values output, long expires)
    {
        values = new Values();
        values.put("input", input);
        values.put("output", output);
        values.put("created", Long.valueOf(System.currentTimeMillis()));
        values.put("expires", Long.valueOf(expires));
        values.put("hits", Integer.valueOf(0));
    }

    public Values getValues()
    {
        return values;
    }

    public Values getInput()
    {
        return (Values) values.get("input");
    }

    public Values getOutput()
    {
        return (Values) values.get("output");
    }

    public long getCreationTime()
    {
        return ((Long) values.get("created")).longValue();
    }

    public long getExpireTime()
    {
        return ((Long) values.get("expires")).longValue();
    }

    public int getHits()
    {
        return ((Integer) values.get("hits")).intValue();
    }

    void hit()
    {
        values.put("hits", Integer.valueOf(getHits() + 1));
    }

    public boolean isExpired(long now)
    {
        // An expiry of zero or less means never; otherwise the entry is expired from the expiry
        // millisecond on, e.g. expires 1000 gives false at now 999 and true at 1000.
        return getExpireTime() > 0 && now >= getExpireTime();
    }

    /** Whether the entry answers exactly these inputs. */
    public boolean answers(Values input)
    {
        return same(getInput(), input);
    }

    /** Same keys in the same order with equal values; records and arrays compared in depth. */
    static boolean same(Object a, Object b)
    {
        // Records match only key by key in cursor order, so the same keys in another order compare
        // unequal.
        if (a instanceof IData && b instanceof IData)
        {
            IDataCursor ca = ((IData) a).getCursor();
            IDataCursor cb = ((IData) b).getCursor();
            try
            {
                while (true)
                {
                    // Both cursors step together, so one that ends before the other means the
                    // records differ in size.
                    boolean na = ca.next();
                    if (na != cb.next())
                        return false;
                    if (!na)
                        return true;
                    if (!ca.getKey().equals(cb.getKey()) || !same(ca.getValue(), cb.getValue()))
                        return false;
                }
            }
            finally
            {
                // The cursors are destroyed on every return path, early mismatches included.
                ca.destroy();
                cb.destroy();
            }
        }
        if (a instanceof Object[] && b instanceof Object[])
        {
            Object[] x = (Object[]) a;
            Object[] y = (Object[]) b;
            if (x.length != y.length)
                return false;
            for (int i = 0; i < x.length; i++)
            {
                if (!same(x[i], y[i]))
                    return false;
            }
            return true;
        }
        // Primitive arrays are not Object[], so deepEquals on one-element wrappers compares their
        // contents; other values use equals, and null equals only null.
        return a == null ? b == null : (a.getClass().isArray() ? Arrays.deepEquals(new Object[] { a }, new Object[] { b }) : a.equals(b));
    }
}
