/*
 * Resource-bundle text for asset message ids ISS.0157.0001 to ISS.0157.0003.
 */
package com.talrero.is.assets.resources;

import com.wm.util.B2BListResourceBundle;

public class AssetExceptionMessages extends B2BListResourceBundle {
    
  private static final Object[][] CONTENTS = {
    { "ISS.0157.0001", "Package ''{0}'' is not loaded" },
    { "ISS.0157.0002", "Package ''{0}'' does not exist" },
    { "ISS.0157.0003", "A value must be specified for either 'packages' or 'assets'" }, 
    
  };

  public String getProdGroup() {
    return "ISS";
  }

  public String getProdComponent() {
    return "";
  }

  /**
   * Facility 157 and product group ISS match the parts of the message ids in CONTENTS.
   */
  public int getFacility() {
    return 157;
  }

  public Object[][] getContents() {
    return CONTENTS;
  }
}
