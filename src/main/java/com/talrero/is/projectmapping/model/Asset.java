/*
 * Base of project assets. It holds a name and a type, exposes them as an ordered map or an
 * IDataMap, and leaves the asset id to subclasses. Equality needs the same concrete class and
 * equal name and type, so assets of different subclasses never match.
 */
package com.talrero.is.projectmapping.model;

import com.talrero.is.util.IDataMap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * An asset of a project mapped to a runtime: its name and type (flow, workflow, REST, DAF).
 */
public abstract class Asset {
    protected String name;
    protected String type;

    /**
     * Package-private; name and type stay null until setAsset is called.
     */
    Asset() {
    }

    protected Asset(String name, String type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Changing name or type changes hashCode, so an asset must not be changed while it is a key in
     * a hash map or set.
     */
    public void setAsset(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /** The id the project mapping keys the asset by. */
    public abstract String getAssetId();

    public Map<String, String> getAsMap() {
        // LinkedHashMap keeps name before type when iterated.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("name", name);
        map.put("type", type);
        return map;
    }

    public IDataMap getAsIDataMap() {
        IDataMap map = new IDataMap();
        map.put("name", name);
        map.put("type", type);
        return map;
    }

    @Override
    public boolean equals(Object other) {
        // Objects.equals lets null names or types compare equal to each other.
        return other != null && getClass() == other.getClass() && Objects.equals(name, ((Asset) other).name)
                && Objects.equals(type, ((Asset) other).type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type);
    }
}
