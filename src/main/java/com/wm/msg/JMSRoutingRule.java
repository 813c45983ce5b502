/*
 * Holds a named rule that links a service to an optional filter; the filter text is wrapped in a
 * Filter once, at construction.
 */
package com.wm.msg;

import com.wm.lang.ns.NSName;

/**
 * A routing rule of a JMS trigger: messages that pass its filter go to its service.
 */
public class JMSRoutingRule {

    private final String name;
    private final NSName serviceName;
    private final Filter filter;

    public JMSRoutingRule(String name, NSName serviceName, String filter) {
        this.name = name;
        this.serviceName = serviceName;
        // A null filter stays null and does not become an empty Filter, so callers of getFilter
        // must check for null.
        this.filter = filter == null ? null : new Filter(filter);
    }

    public String getName() {
        return name;
    }

    public NSName getServiceName() {
        return serviceName;
    }

    /** The rule's filter, or null when it takes every message. */
    public Filter getFilter() {
        return filter;
    }
}
