package com.wm.msg;

import com.wm.lang.ns.NSName;

/**
 * A trigger condition that joins several documents (all, any or only one of them) before the
 * service runs.
 */
public class JoinCondition implements ICondition {

    private final String name;
    private final NSName serviceName;
    private final String[] documents;

    public JoinCondition(String name, NSName serviceName, String[] documents) {
        this.name = name;
        this.serviceName = serviceName;
        this.documents = documents;
    }

    public String getName() {
        return name;
    }

    public NSName getServiceName() {
        return serviceName;
    }

    /** The document types joined by the condition. */
    public String[] getDocumentArray() {
        return documents;
    }
}
