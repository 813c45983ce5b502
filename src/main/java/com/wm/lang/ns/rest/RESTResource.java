package com.wm.lang.ns.rest;

import java.util.ArrayList;
import java.util.List;

/**
 * The operations a REST resource node serves.
 */
public class RESTResource {

    private List<ResourceOperation> operations = new ArrayList<>();

    public List<ResourceOperation> getOperations() {
        return operations;
    }

    public void setOperations(List<ResourceOperation> operations) {
        this.operations = operations;
    }
}
