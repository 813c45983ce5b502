/*
 * Records where one hit lies, as a location object and a path, and gathers Info outcomes onto it.
 */
package com.wm.lang.ns.search;

import java.util.ArrayList;
import java.util.List;

/**
 * A search hit in a node: where it is (the node's name, its signature, a flow's body...) and
 * its path there, with what happened to it when refactored.
 */
public class Item {

    private final Object location;
    private final String path;
    private final List<Info> infos = new ArrayList<>();

    public Item(Object location, String path) {
        this.location = location;
        this.path = path;
    }

    public Object getLocation() {
        return location;
    }

    public String getPath() {
        return path;
    }

    /**
     * Returns this so outcomes can be chained, as item.addItemInfo(a).addItemInfo(b).
     */
    public Item addItemInfo(Info info) {
        infos.add(info);
        return this;
    }

    /**
     * Returns the live list, so callers see the hit's outcomes and can change them.
     */
    public List<Info> getItemInfos() {
        return infos;
    }
}
