/*
 * A single shared factory that creates flow service nodes. createFromNodeDef builds a FlowSvcImpl
 * from the node data it is given, or from minimal data naming the service, its package and its
 * type when none is given.
 */
package com.talrero.is.rest.swagger;

import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.Package;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

/**
 * Makes the services that generated assets get: flow services, empty when no node definition
 * is given.
 */
public class NSServiceFactory {

    /**
     * Created eagerly, and the class holds no state, so one instance serves all callers.
     */
    private static final NSServiceFactory INSTANCE = new NSServiceFactory();

    public static NSServiceFactory getInstance() {
        return INSTANCE;
    }

    /** The node type of the services made. */
    public String getNodeFactoryType() {
        return "flow";
    }

    public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef) {
        // A new service has no flow.xml yet: it is made with an empty flow, which its IData form
        // hands to wm.server.ns:makeNode in place of the check of a loaded one's flow.xml. Its data
        // names it and its package.
        if (nodeDef == null) {
            nodeDef = new Values();
            nodeDef.put(NSNode.KEY_NODE_NSNAME, name.getFullName());
            nodeDef.put(NSNode.KEY_NODE_PKG, pkg.getName());
            nodeDef.put(NSNode.KEY_NODE_TYPE, "service");
        }
        FlowSvcImpl svc = new FlowSvcImpl(pkg, name, nodeDef);
        // The flow root is replaced with an empty one whether or not node data was given.
        svc.setFlowRoot(new FlowRoot(new Values()), false);
        return svc;
    }
}
