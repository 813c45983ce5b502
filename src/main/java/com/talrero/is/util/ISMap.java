/*
 * Walks a cursor over the wrapped IData from its first pair to its last and copies each key and
 * value into a fresh SimpleEntry list, leaving the IData itself unchanged. A null IData gives an
 * empty list.
 */
package com.talrero.is.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The pairs of an IData as map entries, in the IData's own order (repeated keys kept).
 */
public class ISMap {

    private final IData data;

    public ISMap(IData data) {
        this.data = data;
    }

    public List<Map.Entry<String, Object>> insertionOrder() {
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        if (data != null) {
            IDataCursor c = data.getCursor();
            while (c.next()) {
                entries.add(new AbstractMap.SimpleEntry<>(c.getKey(), c.getValue()));
            }
            c.destroy();
        }
        return entries;
    }
}
