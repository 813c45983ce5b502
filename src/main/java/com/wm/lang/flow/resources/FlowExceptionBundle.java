/*
 * Supplies the messages for failed input and output validation of flow services, keyed by message
 * numbers held as strings. When a message is formatted, {0} takes the service and {1} the reason.
 */
package com.wm.lang.flow.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Message bundle for failures of flow services.
 */
public class FlowExceptionBundle extends B2BListResourceBundle {

  public static final String FAILED_INPUT_VALIDATION = String.valueOf(8401);
  public static final String FAILED_OUTPUT_VALIDATION = String.valueOf(8402);

  public String getProdComponent() {
    return "S";
  }

  public int getFacility() { return 194; }

  public Object[][] getContents() { return contents; }

  static final Object[][] contents =
  {
    { FAILED_INPUT_VALIDATION, "Input validation for service {0} failed: {1}" },
    { FAILED_OUTPUT_VALIDATION, "Output validation for service {0} failed: {1}" },
  };
}
