/*
 * Holds a package's name, its version and its count of unloaded requirements, and keeps its
 * requirers and requirements as lists of package names, not as links between nodes. The add
 * methods skip duplicates, so each name appears once in each list.
 */
package com.wm.app.b2b.server.packageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * A package in the dependency graph of the package loaders. Its predecessors
 * are the packages that require it, its successors the packages it requires;
 * the count is the number of its requirements not yet loaded.
 */
public class GraphNode {
    private final String name;
    private final String version;
    private int count;
    /**
     * Not final: setPredecessorList may replace the list or set it to null, which is why the
     * predecessor methods check for null.
     */
    private List<String> predecessors = new ArrayList<String>();
    private final List<String> successors = new ArrayList<String>();

    public GraphNode(String name, String version) {
        // The count starts at 0.
        this(name, version, 0);
    }

    public GraphNode(String name, String version, int count) {
        this.name = name;
        this.version = version;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * There is no floor, so more calls than the count allows make it negative.
     */
    public void decreaseCount() {
        count--;
    }

    public void addPreDecessor(String pkg) {
        if (predecessors == null)
            predecessors = new ArrayList<String>();
        if (!predecessors.contains(pkg))
            predecessors.add(pkg);
    }

    public void removePredecessor(String pkg) {
        if (predecessors != null)
            predecessors.remove(pkg);
    }

    /**
     * Returns the live list, or null after setPredecessorList(null); changing it changes the node.
     */
    public List<String> getPredecessorList() {
        return predecessors;
    }

    public void setPredecessorList(List<String> list) {
        predecessors = list;
    }

    public void addSuccessor(String pkg) {
        if (!successors.contains(pkg))
            successors.add(pkg);
    }

    public void removeSuccessor(String pkg) {
        successors.remove(pkg);
    }

    public List<String> getSuccessorList() {
        return successors;
    }

    public String toString() {
        // e.g. A(1.0) requires [B], required by [C].
        return name + "(" + version + ") requires " + successors + ", required by " + predecessors;
    }
}
