/*
 * A bundle with a single message; its key is the message number as a string, and it maps to the
 * text used when a thread has no invoke state.
 */
package com.wm.app.b2b.server.invoke.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Message bundle for service completion listeners.
 */
public class ServiceCompletionBundle extends B2BListResourceBundle {

  public static final String INVOKE_STATE_NOT_PRESENT = String.valueOf(8301);

  public String getProdComponent() {
    return "S";
  }

  public int getFacility() { return 193; }

  public Object[][] getContents() { return contents; }

  static final Object[][] contents =
  {
    { INVOKE_STATE_NOT_PRESENT, "No invoke state is present on this thread" },
  };
}
