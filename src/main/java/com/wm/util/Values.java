/*
 * Keeps pairs in two parallel lists, keys and vals, where position i of each belongs to one pair;
 * every method that adds or removes changes both at the same index under the object's lock. Keyed
 * lookups scan from the start through indexOf, so they take linear time and find the first pair,
 * and keyless pairs have a null key. A separate map of private values answers get only when no
 * pair has the key. clone makes copies, and toString guards against data that holds itself.
 */
package com.wm.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Map;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.IDataSharedCursor;

/**
 * The server's IData: an ordered list of key/value pairs in which a key may repeat. The keyed
 * methods work on the first pair with the key.
 */
public class Values implements IData, Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * Package-private and aligned by index with vals; it may hold null for keyless pairs and may
     * repeat a key.
     */
    ArrayList<String> keys;
    ArrayList<Object> vals;
    /** Values carried along but hidden from cursors, and so from the coders; not serialized (live request objects). */
    private transient HashMap<String, Object> privates;

    public Values() {
        this(10);
    }

    public Values(int size) {
        keys = new ArrayList<>(size);
        vals = new ArrayList<>(size);
    }

    /** Builds the pairs from rows of {key, value}. */
    public Values(Object[][] pairs) {
        // pair[0] is cast to String, so a non-string key throws ClassCastException; pairs go
        // straight into the lists, so repeated keys stay separate, unlike with put.
        this(pairs == null ? 0 : pairs.length);
        if (pairs != null) {
            for (Object[] pair : pairs) {
                keys.add((String) pair[0]);
                vals.add(pair[1]);
            }
        }
    }

    /** Returns the data as Values: the same object when it already is one, else a copy of its pairs. */
    public static Values use(IData data) {
        if (data == null) {
            return null;
        }
        // Returning the same object means changes through the result reach the caller's data;
        // other IData is copied pair by pair in cursor order, and the copy shares its values.
        if (data instanceof Values) {
            return (Values) data;
        }
        Values v = new Values();
        IDataCursor c = data.getCursor();
        while (c.next()) {
            v.keys.add(c.getKey());
            v.vals.add(c.getValue());
        }
        c.destroy();
        return v;
    }

    public IData getIData() {
        return this;
    }

    public synchronized int size() {
        return keys.size();
    }

    synchronized int indexOf(String key, int from) {
        // A negative from counts as 0; a null key matches keyless pairs, so indexOf(null, 0) finds
        // the first of them.
        for (int i = Math.max(from, 0); i < keys.size(); i++) {
            String k = keys.get(i);
            if (k == null ? key == null : k.equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /** Returns the value of the first pair with the key, else the private value of the key. */
    public synchronized Object get(String key) {
        int i = indexOf(key, 0);
        if (i >= 0) {
            return vals.get(i);
        }
        // A pair always wins over a private value with the same key; privates stays null until the
        // first setPrivate.
        return privates == null ? null : privates.get(key);
    }

    public Object getValue(String key) {
        return get(key);
    }

    /** Keeps a value under the key that get returns but cursors and coders do not see. */
    public synchronized void setPrivate(String key, Object value) {
        if (privates == null) {
            privates = new HashMap<>();
        }
        privates.put(key, value);
    }

    public String getNonEmptyString(String key) {
        return IDataUtil.getNonEmptyString(getCursor(), key);
    }

    /** True when the value is Boolean true or the text "true" in any case. */
    public boolean getBoolean(String key) {
        return IDataUtil.getBoolean(getCursor(), key);
    }

    /** The value as an int; a missing value or one that is no number gives 0. */
    public int getInt(String key) {
        return IDataUtil.getInt(getCursor(), key, 0);
    }

    /** The value as a long; a missing value or one that is no number gives 0. */
    public long getLong(String key) {
        // Unlike getInt this reads the value itself: a Double 4.9 gives 4, the text " 42 " gives
        // 42, and "4.2" gives 0.
        Object o = get(key);
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        try {
            return o == null ? 0 : Long.parseLong(o.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Returns an IData[] value as Values[]. */
    public Values[] getValuesArray(String key) {
        Object o = get(key);
        if (!(o instanceof IData[])) {
            return null;
        }
        IData[] a = (IData[]) o;
        // An array that is already Values[] comes back itself, not copied; otherwise each element
        // goes through use, so Values elements are shared and other IData elements are copied.
        if (a instanceof Values[]) {
            return (Values[]) a;
        }
        Values[] v = new Values[a.length];
        for (int i = 0; i < a.length; i++) {
            v[i] = use(a[i]);
        }
        return v;
    }

    public String getString(String key) {
        return IDataUtil.getString(getCursor(), key);
    }

    /** Returns the value under the key as Values, converting an IData value. */
    public Values getValues(String key) {
        Object o = get(key);
        return o instanceof IData ? use((IData) o) : null;
    }

    public boolean containsKey(String key) {
        // Looks only at pairs, so a key held only as a private value gives false even though get
        // returns its value.
        return indexOf(key, 0) >= 0;
    }

    public boolean contains(String key) {
        return containsKey(key);
    }

    public synchronized boolean isEmpty() {
        return keys.isEmpty();
    }

    /** Enumerates the keys, in order. */
    public synchronized Enumeration<String> keys() {
        return Collections.enumeration(new ArrayList<>(keys));
    }

    /** Enumerates the keys in sorted order; keyless pairs are left out. */
    public synchronized Enumeration<String> sortedKeys() {
        ArrayList<String> sorted = new ArrayList<>();
        // Keyless pairs are left out before sorting because Collections.sort fails on null.
        for (String k : keys) {
            if (k != null) {
                sorted.add(k);
            }
        }
        Collections.sort(sorted);
        return Collections.enumeration(sorted);
    }

    /** Enumerates the values, in order. */
    public synchronized Enumeration<Object> elements() {
        return Collections.enumeration(new ArrayList<>(vals));
    }

    /** Sets the value of the first pair with the key, or appends a pair; returns the old value. */
    public synchronized Object put(String key, Object value) {
        // Only the first pair with the key changes; a later duplicate keeps its value, and a null
        // key replaces the first keyless pair.
        int i = indexOf(key, 0);
        if (i < 0) {
            keys.add(key);
            vals.add(value);
            return null;
        }
        return vals.set(i, value);
    }

    /** The value of the pair at the position, or null past the end. */
    public synchronized Object get(int index) {
        return index >= 0 && index < vals.size() ? vals.get(index) : null;
    }

    /** Adds a pair without a key. */
    public synchronized Object put(Object value) {
        // The pair can be found again by position through get(int), or by a null key when it is
        // the first keyless pair.
        keys.add(null);
        vals.add(value);
        return null;
    }

    public Object put(String key, int value) {
        return put(key, Integer.valueOf(value));
    }

    public Object put(String key, long value) {
        return put(key, Long.valueOf(value));
    }

    public Object setValue(String key, Object value) {
        return put(key, value);
    }

    /** Puts every pair of the given Values into this one and returns this one. */
    public Values copyFrom(Values v) {
        if (v != null && v != this) {
            String[] k = v.getValueKeys();
            Object[] o = v.getValueArray();
            // Goes through put, so a key repeated in v lands on this Values' first pair with that
            // key and ends with v's last value for it; keyless pairs of v collapse the same way.
            for (int i = 0; i < k.length; i++) {
                put(k[i], o[i]);
            }
        }
        return this;
    }

    /** Puts every entry of the table into this Values and returns this one. */
    public Values copyFrom(Hashtable v) {
        if (v != null) {
            for (Object e : v.entrySet()) {
                Map.Entry<?, ?> en = (Map.Entry<?, ?>) e;
                // Keys become text through String.valueOf, so a key 1 and a key "1" land on the
                // same pair.
                put(String.valueOf(en.getKey()), en.getValue());
            }
        }
        return this;
    }

    /** Gives the first pair with the old key the new key. */
    public synchronized void renameKey(String oldKey, String newKey) {
        int i = indexOf(oldKey, 0);
        if (i >= 0) {
            // Only the key changes; the value stays at its position, so the pair keeps its place
            // in the order.
            keys.set(i, newKey);
        }
    }

    /** A shallow copy. */
    public Values copy() {
        return (Values) clone();
    }

    /** A copy, so changes made through it leave this Values as it is. */
    public Values immutable() {
        // The copy is shallow, so nested data is still shared and changes made inside it show in
        // both.
        return copy();
    }

    /** Removes the first pair with the key and returns its value. */
    public synchronized Object remove(String key) {
        int i = indexOf(key, 0);
        if (i < 0) {
            return null;
        }
        // Both lists lose index i together to stay aligned; later pairs with the same key remain.
        keys.remove(i);
        return vals.remove(i);
    }

    public synchronized String[] getValueKeys() {
        return keys.toArray(new String[0]);
    }

    public synchronized Object[] getValueArray() {
        return vals.toArray();
    }

    /** A shallow copy: the pairs are new, the values are shared. */
    @Override
    public synchronized Object clone() {
        Values v;
        try {
            // super.clone copies the field references, so the lists and the private map are
            // replaced below; without that the two objects would share pairs and change one
            // another.
            v = (Values) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
        v.keys = new ArrayList<>(keys);
        v.vals = new ArrayList<>(vals);
        v.privates = privates == null ? null : new HashMap<>(privates);
        return v;
    }

    @Override
    public IDataCursor getCursor() {
        // Each call makes a new ValuesCursor on this object, and getSharedCursor does the same.
        return new ValuesCursor(this);
    }

    @Override
    public IDataSharedCursor getSharedCursor() {
        return new ValuesCursor(this);
    }

    /** The Values each thread is printing, so data that holds itself prints a marker. */
    private static final ThreadLocal<IdentityHashMap<Values, Boolean>> PRINTING =
            ThreadLocal.withInitial(IdentityHashMap::new);

    /** Prints the pairs; a Values met again inside itself prints as ">>> Values object recursed <<<". */
    @Override
    public synchronized String toString() {
        IdentityHashMap<Values, Boolean> printing = PRINTING.get();
        // The map compares by identity, so two equal but separate Values both print in full; put
        // returns null the first time this Values is met on the thread. After v.put("self", v), v
        // prints as {self=>>> Values object recursed <<<}.
        if (printing.put(this, Boolean.TRUE) != null) {
            return ">>> Values object recursed <<<";
        }
        try {
            StringBuilder sb = new StringBuilder("{");
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                Object v = vals.get(i);
                sb.append(keys.get(i)).append('=');
                // Arrays print through deepToString, which calls toString on each element, so
                // Values inside arrays also meet the guard.
                sb.append(v instanceof Object[] ? Arrays.deepToString((Object[]) v) : String.valueOf(v));
            }
            return sb.append('}').toString();
        } finally {
            // Removing in finally clears the mark even when printing a value throws, so a later
            // print on the same thread is not taken for recursion.
            printing.remove(this);
        }
    }
}
