/*
 * Supplies message text for refactoring as a list resource bundle. getContents returns a fixed
 * table of key-to-pattern pairs, and getFacility reports 160, which every key carries as its
 * prefix.
 */
package com.wm.lang.ns.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of node and field refactoring (renames carried into the nodes that refer to them).
 */
public class RefactorMessageBundle extends B2BListResourceBundle {

  public String getProdComponent() {
    return "S";
  }

  public int getFacility() { return 160; }

  public Object[][] getContents() { return contents; }

  /**
   * Keys are strings such as "160.8". The caller fills {0} and {1}, for example with a name and an
   * error text.
   */
  static final Object[][] contents =
  {
    { "160.2", "The node no longer exists and was not refactored" },
    { "160.3", "The path is in an expression that cannot be refactored" },
    { "160.7", "Searching flow service {0}" },
    { "160.8", "Could not refactor {0}: {1}" },
    { "160.10", "Could not search flow service {0}: {1}" },
  };
}
