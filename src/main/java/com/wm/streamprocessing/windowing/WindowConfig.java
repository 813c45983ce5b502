/*
 * Serves both as the single-event window and as the base of the count and time windows.
 * newInstance picks the class by the "type" entry and then calls setFromData, which subclasses
 * override to read their settings. getAsData writes "type", and subclasses add their keys to that
 * map.
 */
package com.wm.streamprocessing.windowing;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * How a trigger groups events before it processes them: one at a time, by count or by time.
 * Its IData form holds "type" (a WindowType name) and the settings of that type.
 */
public class WindowConfig {

    public enum WindowType { SINGLE_EVENT, COUNT_BASED, TIME_BASED }

    private final WindowType type;

    protected WindowConfig(WindowType type) {
        this.type = type;
    }

    /** The window of one event at a time. */
    public WindowConfig() {
        this(WindowType.SINGLE_EVENT);
    }

    public WindowType getType() {
        return type;
    }

    /** The window config of the type the data names, with its settings. */
    public static WindowConfig newInstance(IData data) {
        IDataCursor c = data.getCursor();
        String type = IDataUtil.getString(c, "type");
        c.destroy();
        // A missing type means a single-event window. Other names are upper-cased, so "time_based"
        // works, while an empty or unknown name throws IllegalArgumentException.
        WindowConfig w = switch (type == null ? WindowType.SINGLE_EVENT : WindowType.valueOf(type.toUpperCase())) {
            case SINGLE_EVENT -> new WindowConfig();
            case COUNT_BASED -> new CountWindowConfig();
            case TIME_BASED -> new TimeWindowConfig();
        };
        w.setFromData(data);
        return w;
    }

    /**
     * Single-event windows have no settings, so nothing is read.
     */
    public void setFromData(IData data) {
    }

    public IData getAsData() {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, "type", type.name());
        c.destroy();
        return data;
    }

    /** The number under a key, or the default when it is missing or empty. */
    protected static long longOf(IDataCursor c, String key, long dflt) {
        String s = IDataUtil.getString(c, key);
        // The value is trimmed before parsing, so " 30 " gives 30; a non-numeric value throws
        // NumberFormatException.
        return s == null || s.trim().isEmpty() ? dflt : Long.parseLong(s.trim());
    }

    /** @throws IllegalArgumentException if a setting is out of range */
    public void validate() {
    }
}
