/*
 * Groups the ResourceOperation entries of one resource node under that node's name. The operation
 * list starts empty rather than null, and setOperations replaces the list reference outright.
 */
package com.wm.lang.ns.rest;

import java.util.ArrayList;
import java.util.List;

/**
 * The operations a REST resource node serves.
 */
public class RESTResource {

    private String nsName;
    /**
     * Set here, so getOperations returns null only if setOperations was given null.
     */
    private List<ResourceOperation> operations = new ArrayList<>();

    /** The name of the resource node that holds the resource. */
    public String getNsName() {
        return nsName;
    }

    public void setNsName(String nsName) {
        this.nsName = nsName;
    }

    public List<ResourceOperation> getOperations() {
        return operations;
    }

    public void setOperations(List<ResourceOperation> operations) {
        this.operations = operations;
    }
}
