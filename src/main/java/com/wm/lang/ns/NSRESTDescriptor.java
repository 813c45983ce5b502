/*
 * Acts as the factory for REST descriptor nodes. create reads node_subtype from the data and
 * builds the matching subclass, falling back to this plain class for any other or missing subtype.
 * It then fills the new object from that same data.
 */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.lang.ns.openapi.NSConsumerDescriptor;
import com.wm.lang.ns.openapi.NSProviderDescriptor;

/**
 * A REST descriptor node. NSRESTDescriptor.TYPE is the node_type of every REST descriptor; the
 * node_subtype picks the kind: restv2Descriptor (Swagger provider), consumerDescriptor (Swagger
 * consumer), openAPIProvider and openAPIConsumer (OpenAPI 3).
 */
public class NSRESTDescriptor extends RESTDescriptor {

    public static final NSType TYPE = NSType.create("restDescriptor");

    public static final String SUBTYPE = "restDescriptor";

    protected NSRESTDescriptor(Namespace ns, String subtype) {
        super(ns, subtype);
    }

    /** The descriptor of the kind its data names. */
    public static RESTDescriptor create(Namespace ns, IData data) {
        // Null data gives a null subtype, so the result is a plain descriptor, and setFromData is
        // then handed null.
        String sub = data == null ? null : string(data, KEY_NODE_SUBTYPE);
        RESTDescriptor d;
        if (NSRESTV2Descriptor.SUBTYPE.equals(sub)) {
            d = new NSRESTV2Descriptor(ns);
        } else if (NSRESTConsumerDescriptor.SUBTYPE.equals(sub)) {
            d = new NSRESTConsumerDescriptor(ns);
        } else if (NSProviderDescriptor.SUBTYPE.equals(sub)) {
            d = new NSProviderDescriptor(ns);
        } else if (NSConsumerDescriptor.SUBTYPE.equals(sub)) {
            d = new NSConsumerDescriptor(ns);
        } else {
            // Lands here for "restDescriptor", for an unknown subtype and when the key is missing;
            // all three become a descriptor with SUBTYPE.
            d = new NSRESTDescriptor(ns, SUBTYPE);
        }
        d.setFromData(data);
        return d;
    }
}
