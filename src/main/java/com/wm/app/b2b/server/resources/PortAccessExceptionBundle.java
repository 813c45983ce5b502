/*
 * Gives the base bundle class facility 84 and the one text for a service that a port refuses.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 *   Message bundle for requests a port refuses.
 */
public class PortAccessExceptionBundle extends B2BListResourceBundle {

    /**
     * 9101 is also a key in the content handler and web service stack bundles, under other
     * facilities.
     */
    public static final String ACCESS_DENY = String.valueOf(9101);

    public String getProdComponent()
    {
      return "S";
    }

    public int getFacility() { return 84; }

    public Object[][] getContents() { return contents; }

    static final Object[][] contents =
    {
      { ACCESS_DENY, "Access Denied: the service is not allowed on this port"},
    };
}
