/*
 * Presents an IData as a Map with string keys and keeps no state other than the IData itself. get,
 * containsKey, put and remove each open a cursor, find the first pair with the key, and destroy
 * the cursor in finally. entrySet walks every pair, repeats included, through the Pairs iterator.
 * The typed getters read a value with get and pass it to DataConverter, which itself builds
 * IDataMaps for maps, so the two classes depend on each other.
 */
package com.talrero.is.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * A map view over an IData: reads and writes go straight to the IData, in its order. A key that
 * repeats in the IData is read and written at its first pair. An IDataMap put as a value is
 * stored as its IData, so the IData stays plain data.
 */
public class IDataMap extends AbstractMap<String, Object> {

    /**
     * Never null. An IData passed in is shared, not copied, so changes show on both sides.
     */
    private final IData data;

    public IDataMap() {
        this(IDataFactory.create());
    }

    public IDataMap(IData data) {
        this.data = data == null ? IDataFactory.create() : data;
    }

    /** A copy of the map: a new IData holding its entries, in its order. */
    public IDataMap(IDataMap map) {
        // The cast selects the Map constructor, which builds a new IData; without it, the call
        // would resolve to this same constructor.
        this((Map<String, ?>) map);
    }

    /** A new IData holding the map's entries, in the map's order. */
    public IDataMap(Map<String, ?> map) {
        this();
        // AbstractMap.putAll calls put for each entry, so IDataMap values are stored as their
        // IData.
        putAll(map);
    }

    /** A new IData holding the pairs key1, value1, key2, value2, ... */
    public IDataMap(Object... keysAndValues) {
        this();
        // Arguments are read in pairs and an odd last key is dropped, so ("a", 1, "b") holds only
        // a=1; keys pass through String.valueOf.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
    }

    public static IDataMap of() {
        return new IDataMap();
    }

    public static IDataMap of(IData data) {
        return new IDataMap(data);
    }

    public static IDataMap of(Object... keysAndValues) {
        return new IDataMap(keysAndValues);
    }

    public IData getIData() {
        return data;
    }

    @Override
    public Object get(Object key) {
        IDataCursor c = data.getCursor();
        try {
            // A missing key and a key that holds null both give null, and containsKey tells them
            // apart; get(null) looks up the key "null".
            return c.first(String.valueOf(key)) ? c.getValue() : null;
        } finally {
            c.destroy();
        }
    }

    @Override
    public boolean containsKey(Object key) {
        IDataCursor c = data.getCursor();
        try {
            return c.first(String.valueOf(key));
        } finally {
            c.destroy();
        }
    }

    @Override
    public Object put(String key, Object value) {
        if (value instanceof IDataMap) {
            value = ((IDataMap) value).getIData();
        }
        IDataCursor c = data.getCursor();
        try {
            // The old value comes from the first pair with the key, or is null when there was no
            // such pair.
            Object old = c.first(key) ? c.getValue() : null;
            IDataUtil.put(c, key, value);
            return old;
        } finally {
            c.destroy();
        }
    }

    @Override
    public Object remove(Object key) {
        IDataCursor c = data.getCursor();
        try {
            if (!c.first(String.valueOf(key))) {
                return null;
            }
            Object old = c.getValue();
            // Only the first pair is deleted: with pairs a=1 and a=2, remove("a") returns 1, and
            // get("a") then gives 2.
            c.delete();
            return old;
        } finally {
            c.destroy();
        }
    }

    /** Follows the keys through nested IData and maps; null when a step is missing. */
    public Object getNested(Object... path) {
        Object o = this;
        for (Object key : path) {
            // Each step reads a Map directly or wraps an IData, and anything else ends the walk
            // with null. With a holding an IData {b=5}, getNested("a", "b") gives 5; an empty path
            // gives this map.
            Map<?, ?> m = o instanceof Map ? (Map<?, ?>) o : o instanceof IData ? new IDataMap((IData) o) : null;
            if (m == null) {
                return null;
            }
            o = m.get(key);
        }
        return o;
    }

    public String getAsString(String key) {
        return DataConverter.getAsString(get(key), null);
    }

    public String getAsString(String key, String defaultValue) {
        return DataConverter.getAsString(get(key), defaultValue);
    }

    public String getAsNonEmptyString(String key) {
        return DataConverter.getAsNonEmptyString(get(key), null);
    }

    public String[] getAsStringArray(String key) {
        return DataConverter.getAsStringArray(get(key), null);
    }

    /** False when the key is absent: callers take the answer as a boolean. */
    public Boolean getAsBoolean(String key) {
        // Also false when the value is present but does not convert, such as an Integer.
        return DataConverter.getAsBoolean(get(key), Boolean.FALSE);
    }

    public Boolean getAsBoolean(String key, Boolean defaultValue) {
        return DataConverter.getAsBoolean(get(key), defaultValue);
    }

    public Integer getAsInteger(String key) {
        return DataConverter.getAsInteger(get(key), null);
    }

    public Integer getAsInteger(String key, Integer defaultValue) {
        return DataConverter.getAsInteger(get(key), defaultValue);
    }

    public Long getAsLong(String key) {
        return DataConverter.getAsLong(get(key), null);
    }

    public Long getAsLong(String key, Long defaultValue) {
        return DataConverter.getAsLong(get(key), defaultValue);
    }

    public IData getAsIData(String key) {
        return DataConverter.getAsIData(get(key), null);
    }

    public IData[] getAsIDataArray(String key) {
        return DataConverter.getAsIDataArray(get(key), null);
    }

    public IData[] getAsIDataArray(String key, IData[] defaultValue) {
        return DataConverter.getAsIDataArray(get(key), defaultValue);
    }

    public IDataMap getAsIDataMap(String key) {
        return DataConverter.getAsIDataMap(get(key), null);
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        // A new view on each call, backed by the IData, so it sees later changes.
        return new AbstractSet<Entry<String, Object>>() {
            @Override
            public Iterator<Entry<String, Object>> iterator() {
                return new Pairs();
            }

            @Override
            public int size() {
                IDataCursor c = data.getCursor();
                try {
                    // Counts every pair, so a repeated key is counted more than once.
                    return IDataUtil.size(c);
                } finally {
                    c.destroy();
                }
            }
        };
    }

    /** Walks the pairs with a cursor; remove deletes the pair last returned. */
    private class Pairs implements Iterator<Entry<String, Object>> {

        private final IDataCursor c = data.getCursor();
        /**
         * True only between a successful next and a single remove, so a second remove throws
         * IllegalStateException.
         */
        private boolean removable;

        @Override
        public boolean hasNext() {
            return c.hasMoreData();
        }

        @Override
        public Entry<String, Object> next() {
            if (!c.next()) {
                throw new NoSuchElementException();
            }
            removable = true;
            String key = c.getKey();
            return new SimpleEntry<String, Object>(key, c.getValue()) {
                private static final long serialVersionUID = 1L;

                @Override
                public Object setValue(Object value) {
                    super.setValue(value);
                    // Writes through put, which targets the first pair with this key; on an entry
                    // for a later pair of a repeated key, it changes the first pair instead.
                    return put(key, value);
                }
            };
        }

        @Override
        public void remove() {
            if (!removable) {
                throw new IllegalStateException();
            }
            removable = false;
            c.delete();
            // delete leaves the cursor on the following pair; step back so next() returns it
            if (!c.previous()) {
                // When the deleted pair was the first, there is no previous pair, so the cursor
                // goes home and the next call to next() returns the new first pair.
                c.home();
            }
        }
    }
}
