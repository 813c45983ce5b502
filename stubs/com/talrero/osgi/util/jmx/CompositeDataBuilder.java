// Stand-in for the maker's OSGi JMX helpers: builds open-type composite data item by item.
package com.talrero.osgi.util.jmx;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;

public final class CompositeDataBuilder {
    private final CompositeType type;
    private final Map<String, Object> items = new LinkedHashMap<String, Object>();

    private CompositeDataBuilder(CompositeType type) {
        this.type = type;
    }

    public static CompositeDataBuilder data(CompositeType type) {
        return new CompositeDataBuilder(type);
    }

    public CompositeDataBuilder put(String key, Object value) {
        items.put(key, value);
        return this;
    }

    public CompositeData build() {
        try {
            return new CompositeDataSupport(type, items);
        } catch (OpenDataException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
