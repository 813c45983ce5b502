/*
 * Supplies namespace error message text as a list resource bundle. getContents returns a
 * key-to-pattern table, and the class also reports a facility number and a product component code.
 */
package com.wm.lang.ns.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of namespace errors.
 */
public class NSExceptionBundle extends B2BListResourceBundle {

  /**
   * The key is the string "9001". The caller fills the message's {0} with the name that failed.
   */
  public static final String NOT_WELL_FORMED = String.valueOf(9001);

  public String getProdComponent() {
    return "S";
  }

  public int getFacility() { return 190; }

  public Object[][] getContents() { return contents; }

  static final Object[][] contents =
  {
    { NOT_WELL_FORMED, "{0} is not a well-formed namespace name" },
  };
}
