/*
 * Supplies message text for checks of a REST descriptor as a list resource bundle. It reports
 * facility 166 and the same product component code as the other bundles here, and its keys are
 * bare numbers kept as strings.
 */
package com.wm.lang.ns.rest.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of REST descriptor (Swagger 2.0) checks.
 */
public class RESTV2Bundle extends B2BListResourceBundle {

  public String getProdComponent() {
    return "S";
  }

  public int getFacility() { return 166; }

  public Object[][] getContents() { return contents; }

  /**
   * Gaps between keys are fine, since lookup is by key and not by position. The caller fills {0}
   * with a path, resource or operation name.
   */
  static final Object[][] contents =
  {
    { "11", "The base path {0} of the REST descriptor holds characters not allowed in a URI" },
    { "17", "Two resource paths of the REST descriptor differ only in their parameter names" },
    { "18", "The base path of the REST descriptor must start with /" },
    { "20", "The REST resource {0} has no operations" },
    { "47", "The REST resource {0} does not exist" },
    { "65", "The operation {0} takes both a body and form data" },
    { "66", "The REST descriptor {0} is incomplete and could not be checked" },
  };
}
