package com.talrero.is.rest.swagger;

import com.wm.app.b2b.server.FlowManager;
import com.wm.app.b2b.server.Package;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

/**
 * Makes the services that generated assets get: flow services, empty when no node definition
 * is given.
 */
public class NSServiceFactory {

    private static final NSServiceFactory INSTANCE = new NSServiceFactory();

    public static NSServiceFactory getInstance() {
        return INSTANCE;
    }

    /** The node type of the services made. */
    public String getNodeFactoryType() {
        return "flow";
    }

    public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef) {
        return FlowManager.create(pkg, name, nodeDef == null ? new Values() : nodeDef);
    }
}
