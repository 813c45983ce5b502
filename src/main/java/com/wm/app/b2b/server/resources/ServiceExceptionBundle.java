/*
 * Gives the base bundle class facility 191 and ids 8101 to 8105 for errors raised when a service
 * cannot be invoked.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Message bundle for errors raised while invoking a service.
 */
public class ServiceExceptionBundle extends B2BListResourceBundle {

  public static final String SVC_ENTRY_NULL = String.valueOf(8101);
  /**
   * 8102 takes the HTTP method first and then the service.
   */
  public static final String SVC_HTTP_METHOD_NOT_ALLOWED = String.valueOf(8102);
  public static final String SVC_MAX_CONCURRENT_REQUESTS_REACHED = String.valueOf(8103);
  public static final String SPEC_CANNOT_BE_INVOKED = String.valueOf(8104);
  /**
   * 8105 takes the service and then the reason its load failed.
   */
  public static final String SVC_NOT_LOADED = String.valueOf(8105);

  public String getProdComponent() {
    return "S";
  }

  /**
   * 191 sits between the service setup bundle's 190 and the unknown service bundle's 192.
   */
  public int getFacility() { return 191; }

  public Object[][] getContents() { return contents; }

  static final Object[][] contents =
  {
    { SVC_ENTRY_NULL, "No service, invoke state or call stack to invoke with" },
    { SVC_HTTP_METHOD_NOT_ALLOWED, "HTTP method {0} is not allowed for service {1}" },
    { SVC_MAX_CONCURRENT_REQUESTS_REACHED, "Service {0} has reached its limit of concurrent requests" },
    { SPEC_CANNOT_BE_INVOKED, "A specification cannot be invoked" },
    { SVC_NOT_LOADED, "Service {0} failed to load: {1}" },
  };
}
