/*
 * Fills the package-private name, package and type of a new SearchResult through chained setters.
 * The result's items and infos start empty.
 */
package com.wm.lang.ns.search;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSType;

/**
 * Builds the (empty) search result of a node.
 */
public class ResultBuilder {

    private final SearchResult result = new SearchResult();

    public static ResultBuilder searchResult() {
        return new ResultBuilder();
    }

    public ResultBuilder setNsName(NSName name) {
        result.nsName = name;
        return this;
    }

    public ResultBuilder setNodePackage(String pkg) {
        result.nodePackage = pkg;
        return this;
    }

    public ResultBuilder setType(NSType type) {
        result.type = type;
        return this;
    }

    /**
     * Returns the same instance on every call, so a setter called after build still changes a
     * result already handed out.
     */
    public SearchResult build() {
        return result;
    }
}
