/*
 * Bundles what a node's search needs: the string, where to look for it, and the node the search
 * began at. For a refactoring it also carries the field's original path and its signature type.
 * The string, its type and the source node are fixed at construction, while the path, signature
 * type and substitution flag can be set later.
 */
package com.wm.lang.ns.search;

import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.ServicePathInfo;

/**
 * What a search looks for: a string in node names, in fields, or in both; or, for a refactoring,
 * the exact path of a field of the node the search started from.
 */
public class SearchCondition {

    public enum SearchStringType { NODE, FIELD, BOTH }

    private final String searchString;
    private final SearchStringType searchStringType;
    private final NSNode sourceNode;
    /**
     * Null until setOriginalPath is called.
     */
    private String originalPath;
    /**
     * Starts as ServicePathInfo.SIGNATURE_UNKNOWN until setSignatureType changes it.
     */
    private int signatureType = ServicePathInfo.SIGNATURE_UNKNOWN;
    /**
     * False unless set, so by default references in values are not searched.
     */
    private boolean substitutionEnabled;

    public SearchCondition(String searchString, SearchStringType type, NSNode sourceNode) {
        this.searchString = searchString;
        this.searchStringType = type;
        this.sourceNode = sourceNode;
    }

    public String getSearchString() {
        return searchString;
    }

    public SearchStringType getSearchStringType() {
        return searchStringType;
    }

    public NSNode getSourceNode() {
        return sourceNode;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public void setOriginalPath(String path) {
        this.originalPath = path;
    }

    public int getSignatureType() {
        return signatureType;
    }

    public void setSignatureType(int type) {
        this.signatureType = type;
    }

    /** Whether %variable% references in values are searched too. */
    public boolean isSubstitutionEnabled() {
        return substitutionEnabled;
    }

    public void setSubstitutionEnabled(boolean enabled) {
        this.substitutionEnabled = enabled;
    }
}
