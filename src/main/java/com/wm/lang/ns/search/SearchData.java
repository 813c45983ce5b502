/*
 * Carries the running state of one exact-path search: the path sought, the collection hits are
 * gathered into, and the signature and namespace used to resolve fields. The search path, source
 * node and signature type can change as the search moves on. The hit collection, signature and
 * namespace stay fixed.
 */
package com.wm.lang.ns.search;

import java.util.Collection;

import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.Namespace;

/**
 * The state of an exact path search through a flow: the path looked for, the hits found so far,
 * the service's signature and namespace.
 */
public class SearchData {

    private String searchPath;
    /**
     * This is the caller's own collection, so hits added through getItems show directly in it.
     */
    private final Collection<Item> items;
    private final NSSignature signature;
    private final Namespace namespace;
    /**
     * Null until setSourceNode is called.
     */
    private NSNode sourceNode;
    /**
     * Zero until setSignatureType is called.
     */
    private int signatureType;

    public SearchData(String searchPath, Collection<Item> items, NSSignature signature, Namespace namespace) {
        this.searchPath = searchPath;
        this.items = items;
        this.signature = signature;
        this.namespace = namespace;
    }

    public String getSearchPath() {
        return searchPath;
    }

    public void setSearchPath(String path) {
        this.searchPath = path;
    }

    public Collection<Item> getItems() {
        return items;
    }

    public NSSignature getSignature() {
        return signature;
    }

    public Namespace getNamespace() {
        return namespace;
    }

    public NSNode getSourceNode() {
        return sourceNode;
    }

    public void setSourceNode(NSNode node) {
        this.sourceNode = node;
    }

    public int getSignatureType() {
        return signatureType;
    }

    public void setSignatureType(int type) {
        this.signatureType = type;
    }
}
