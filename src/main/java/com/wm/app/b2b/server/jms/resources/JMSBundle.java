package com.wm.app.b2b.server.jms.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Texts of the JMS subsystem errors, by key.
 */
public class JMSBundle extends B2BListResourceBundle
{
  public static final String CLASS_LOADER_NOT_ENABLED_AFTER_STARTUP = "CLASS_LOADER_NOT_ENABLED_AFTER_STARTUP";
  public static final String CONNECTION_ALIAS_ALREADY_EXISTS = "CONNECTION_ALIAS_ALREADY_EXISTS";
  public static final String JMS_UNEXPECTED_ERROR = "JMS_UNEXPECTED_ERROR";
  public static final String MISSING_REQUIRED_PARAMETER = "MISSING_REQUIRED_PARAMETER";
  public static final String NO_ALIAS_FOUND = "NO_ALIAS_FOUND";
  public static final String SESSION_ALREADY_ENLISTED = "SESSION_ALREADY_ENLISTED";
  public static final String UNABLE_TO_ENLIST_RESOURCE = "UNABLE_TO_ENLIST_RESOURCE";

  static final Object[][] contents = {
      { CLASS_LOADER_NOT_ENABLED_AFTER_STARTUP, "The package {0} that loads the JMS provider classes is not enabled." },
      { CONNECTION_ALIAS_ALREADY_EXISTS, "A JMS connection alias named {0} already exists." },
      { JMS_UNEXPECTED_ERROR, "Unexpected JMS error: {0}" },
      { MISSING_REQUIRED_PARAMETER, "Missing required parameter: {0}" },
      { NO_ALIAS_FOUND, "No JMS connection alias named {0} exists." },
      { SESSION_ALREADY_ENLISTED, "The JMS session is already enlisted in the transaction." },
      { UNABLE_TO_ENLIST_RESOURCE, "Unable to enlist the JMS session in the transaction: {0}" },
  };

  protected Object[][] getContents()
  {
    return contents;
  }
}
