/*
 * A concrete APIDescriptor for providers, which passes SUBTYPE to the parent constructor.
 */
package com.wm.lang.ns.openapi;

import com.wm.data.IData;
import com.wm.lang.ns.Namespace;

/**
 * An OpenAPI 3 provider descriptor (subtype openAPIProvider).
 */
public class NSProviderDescriptor extends APIDescriptor {

    public static final String SUBTYPE = "openAPIProvider";

    public NSProviderDescriptor(Namespace ns) {
        super(ns, SUBTYPE);
    }

    /**
     * Builds an empty descriptor in the namespace, then fills it from the data through
     * setFromData.
     */
    public static NSProviderDescriptor create(Namespace ns, IData data) {
        NSProviderDescriptor d = new NSProviderDescriptor(ns);
        d.setFromData(data);
        return d;
    }
}
