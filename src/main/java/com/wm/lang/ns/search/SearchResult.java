/*
 * Gathers one node's hits and outcome messages. ResultBuilder sets the package-private name,
 * package and type fields.
 */
package com.wm.lang.ns.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSType;

/**
 * The hits of a search in one node.
 */
public class SearchResult {

    NSName nsName;
    String nodePackage;
    NSType type;
    /**
     * A LinkedHashSet keeps hits in the order found and drops an Item it already holds. Item does
     * not override equals, so only the very same instance is dropped.
     */
    private final Collection<Item> items = new LinkedHashSet<>();
    private final List<Info> infos = new ArrayList<>();

    public NSName getNSName() {
        return nsName;
    }

    public String getNodePackage() {
        return nodePackage;
    }

    public NSType getType() {
        return type;
    }

    public Collection<Item> getItems() {
        return items;
    }

    public void addResult(Collection<Item> found) {
        // A null collection is ignored instead of throwing.
        if (found != null) {
            items.addAll(found);
        }
    }

    public void addInfo(Info info) {
        infos.add(info);
    }

    public List<Info> getInfos() {
        return infos;
    }
}
