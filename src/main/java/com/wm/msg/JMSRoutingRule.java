package com.wm.msg;

import com.wm.lang.ns.NSName;

/**
 * A routing rule of a JMS trigger: messages that pass its filter go to its service.
 */
public class JMSRoutingRule {

    private final String name;
    private final NSName serviceName;
    private final String filter;

    public JMSRoutingRule(String name, NSName serviceName, String filter) {
        this.name = name;
        this.serviceName = serviceName;
        this.filter = filter;
    }

    public String getName() {
        return name;
    }

    public NSName getServiceName() {
        return serviceName;
    }

    public String getFilter() {
        return filter;
    }
}
