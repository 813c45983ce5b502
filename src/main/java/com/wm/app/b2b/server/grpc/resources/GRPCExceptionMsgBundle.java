/*
 * Texts for the failures of the gRPC executor, looked up by message key. In each text, {0} is
 * replaced by the argument the thrower passes, which these texts use for the service name.
 */
package com.wm.app.b2b.server.grpc.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages for gRPC calls that cannot be served.
 */
public class GRPCExceptionMsgBundle extends B2BListResourceBundle {

  /**
   * Each key is its decimal message number as a string and needs a matching row in contents, or
   * the lookup finds no text.
   */
  public static final String EXECUTOR_NO_NAMESPACE = String.valueOf(8701);
  public static final String EXECUTOR_NO_IS_SERVICE = String.valueOf(8702);
  public static final String EXECUTOR_INVALID_IS_SERVICE = String.valueOf(8703);
  public static final String EXECUTOR_NO_SERVICE_SIGNATURE = String.valueOf(8704);
  public static final String EXECUTOR_NO_INPUT_SERVICE_SIGNATURE = String.valueOf(8705);
  public static final String EXECUTOR_INVALID_INPUT_RECORD = String.valueOf(8706);
  public static final String EXECUTOR_INVALID_INPUT_RECORD_REF = String.valueOf(8707);

  /**
   * Component and facility are returned to the base bundle alongside the keys to tag these
   * messages.
   */
  public String getProdComponent() {
    return "S";
  }

  public int getFacility() { return 197; }

  public Object[][] getContents() { return contents; }

  static final Object[][] contents =
  {
    { EXECUTOR_NO_NAMESPACE, "No namespace to find the gRPC method's service in" },
    { EXECUTOR_NO_IS_SERVICE, "No service {0} for the gRPC method" },
    { EXECUTOR_INVALID_IS_SERVICE, "{0} is not a service" },
    { EXECUTOR_NO_SERVICE_SIGNATURE, "Service {0} has no signature" },
    { EXECUTOR_NO_INPUT_SERVICE_SIGNATURE, "Service {0} has no input signature" },
    { EXECUTOR_INVALID_INPUT_RECORD, "The input of service {0} is not a single document" },
    { EXECUTOR_INVALID_INPUT_RECORD_REF, "The input document reference of service {0} cannot be resolved" },
  };
}
