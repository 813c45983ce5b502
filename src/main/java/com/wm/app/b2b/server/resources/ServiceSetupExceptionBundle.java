/*
 * Supplies facility 190 and ids 8001 to 8011 to the base bundle class; callers choose the constant
 * and fill its placeholders in numbered order.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Message bundle for errors met while setting up (registering, loading and
 * saving) services and other namespace nodes.
 */
public class ServiceSetupExceptionBundle extends B2BListResourceBundle {

  public static final String SVC_ALREADY_REGISTERED = String.valueOf(8001);
  public static final String SVC_NAME_ALREADY_USED = String.valueOf(8002);
  public static final String SVC_NAME_MISSING = String.valueOf(8003);
  public static final String UNABLE_TO_REG_SVC = String.valueOf(8004);
  /**
   * 8005 has no placeholder, while 8006 takes the node whose flow.xml is read-only as argument 0.
   */
  public static final String MISSING_FLOW_XML = String.valueOf(8005);
  public static final String READ_ONLY_FLOW_XML = String.valueOf(8006);
  public static final String UNABLE_TO_WRITE_TO_FLOW_XML = String.valueOf(8007);
  /**
   * 8008 takes the event type name and then the name of what already uses it.
   */
  public static final String DUPE_EVENT_TYPE_NAME = String.valueOf(8008);
  /**
   * 8009 takes only the alias; 8010 takes the alias and then the package that holds it.
   */
  public static final String URLALIAS_ALREADY_REGISTERED2 = String.valueOf(8009);
  public static final String URLALIAS_ALREADY_REGISTERED3 = String.valueOf(8010);
  /**
   * 8011 takes the descriptor's name.
   */
  public static final String WSD_VERSION_INVALID = String.valueOf(8011);

  public String getProdComponent() {
    return "S";
  }

  public int getFacility() { return 190; }

  public Object[][] getContents() { return contents; }

  static final Object[][] contents =
  {
    { SVC_ALREADY_REGISTERED, "{0} is already registered" },
    { SVC_NAME_ALREADY_USED, "The name {0} is already in use" },
    { SVC_NAME_MISSING, "Node has no name" },
    { UNABLE_TO_REG_SVC, "Unable to register node in package {0}" },
    { MISSING_FLOW_XML, "flow.xml is missing" },
    { READ_ONLY_FLOW_XML, "flow.xml of {0} is read-only" },
    { UNABLE_TO_WRITE_TO_FLOW_XML, "Unable to write flow.xml" },
    { DUPE_EVENT_TYPE_NAME, "Event type name {0} is already used by {1}" },
    { URLALIAS_ALREADY_REGISTERED2, "URL alias {0} is already registered" },
    { URLALIAS_ALREADY_REGISTERED3, "URL alias {0} is already registered in package {1}" },
    { WSD_VERSION_INVALID, "Web service descriptor {0} has an invalid version" },
  };
}
