/*
 * Holds a scaffold's descriptive info, a model name and a set of tags, and renders it as an
 * ordered map or IData. The deprecated scaffold field can be read and set, but it is left out of
 * the map output, equality and hashing.
 */
package com.talrero.is.scaffolding.config;

import com.talrero.is.util.IDataMap;
import com.wm.data.IData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class InfoConfig {

    static final String MODEL = "model";

    @Deprecated
    private String scaffold;
    private String model;
    private Set<String> tags;

    public InfoConfig() {
        this.tags = new HashSet<>();
    }

    public InfoConfig(String model, Set<String> tags) {
        this.model = model;
        // A null tag set is replaced by an empty one, so getConfigAsMap can call isEmpty.
        this.tags = tags != null ? tags : new HashSet<>();
    }

    public String getModel() {
        return this.model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getScaffold() {
        return this.scaffold;
    }

    public Set<String> getTags() {
        return this.tags;
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }

    public void setScaffold(String scaffold) {
        this.scaffold = scaffold;
    }

    public Map<String, Object> getConfigAsMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        // model is always written, even when it is null. tags is written only when the set has
        // entries, copied into a list whose order follows the set's iteration.
        map.put(InfoConfig.MODEL, this.model);
        if (!this.tags.isEmpty()) {
            map.put("tags", new ArrayList<>(this.tags));
        }
        return map;
    }

    public IData getConfigAsIData() {
        return new IDataMap(getConfigAsMap()).getIData();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InfoConfig that = (InfoConfig) o;
        return Objects.equals(model, that.model) && Objects.equals(tags, that.tags);
    }

    @Override
    public int hashCode() {
        return Objects.hash(model, tags);
    }
}
