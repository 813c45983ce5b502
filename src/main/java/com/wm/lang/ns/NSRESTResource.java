package com.wm.lang.ns;

/**
 * A REST resource node: the operations (HTTP methods and the services they run) of one resource
 * path of a REST descriptor.
 */
public class NSRESTResource extends NSNode {

    public static final NSType TYPE = NSType.create("restResource");

    public NSRESTResource(Namespace ns, NSPackage pkg, NSName name) {
        super(ns, pkg, name, TYPE);
    }
}
