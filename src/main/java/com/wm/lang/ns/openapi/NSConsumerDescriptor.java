/*
 * A concrete APIDescriptor for consumers, which passes SUBTYPE to the parent constructor.
 */
package com.wm.lang.ns.openapi;

import com.wm.data.IData;
import com.wm.lang.ns.Namespace;

/**
 * An OpenAPI 3 consumer descriptor (subtype openAPIConsumer).
 */
public class NSConsumerDescriptor extends APIDescriptor {

    public static final String SUBTYPE = "openAPIConsumer";

    public NSConsumerDescriptor(Namespace ns) {
        super(ns, SUBTYPE);
    }

    /**
     * Builds an empty descriptor in the namespace, then fills it from the data through
     * setFromData.
     */
    public static NSConsumerDescriptor create(Namespace ns, IData data) {
        NSConsumerDescriptor d = new NSConsumerDescriptor(ns);
        d.setFromData(data);
        return d;
    }
}
