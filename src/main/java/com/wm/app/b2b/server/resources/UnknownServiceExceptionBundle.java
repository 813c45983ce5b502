/*
 * Supplies facility 192 and the single text for a service name that is not found, with that name
 * as argument 0.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Message bundle for a service name that the namespace does not hold.
 */
public class UnknownServiceExceptionBundle extends B2BListResourceBundle {

  public static final String UNKNOWN_SERVICE = String.valueOf(8201);

  public String getProdComponent() {
    return "S";
  }

  public int getFacility() { return 192; }

  public Object[][] getContents() { return contents; }

  static final Object[][] contents =
  {
    { UNKNOWN_SERVICE, "Unknown service: {0}" },
  };
}
