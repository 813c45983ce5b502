/*
 * Holds one descriptor path, the namespace name of its resource node, and its operations keyed by
 * HTTP method name. addOperation and getOperation share one key rule: the operation type's
 * constant name, which is upper case. For this reason a lookup upper-cases the method it is given.
 */
package com.wm.lang.ns.rsd;

import com.wm.lang.ns.NSName;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A REST resource of a descriptor path: the resource node and its operations by HTTP method.
 */
public class RESTResource {

    private String nsName;
    private String path;
    private Map<String, RESTOperation> operations;

    public RESTResource() {
    }

    public RESTResource(NSName nsName) {
        // Keeps only the full-name string; a null NSName leaves nsName null.
        this.nsName = nsName == null ? null : nsName.getFullName();
    }

    public void addOperation(RESTOperation op) {
        if (operations == null) {
            operations = new LinkedHashMap<>();
        }
        // An operation whose type is null throws NullPointerException here. A second operation of
        // the same type replaces the first but keeps its place in the order.
        operations.put(op.getType().name(), op);
    }

    /** The operation of the HTTP method (GET, POST, ...), or null. */
    public RESTOperation getOperation(String method) {
        // "get" finds the GET operation. A null method, or no operations added yet, gives null.
        return operations == null || method == null ? null : operations.get(method.toUpperCase());
    }

    public String getNsName() {
        return nsName;
    }

    public void setNsName(String nsName) {
        this.nsName = nsName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Map<String, RESTOperation> getOperations() {
        return operations;
    }

    public void setOperations(Map<String, RESTOperation> operations) {
        this.operations = operations;
    }
}
