/*
 * Supplies the English texts of JMS subsystem errors and log messages as a list resource bundle.
 * Callers pass one of the key constants, or a facility.number log key, and the bundle gives the
 * text, with {0}, {1} and so on filled from the caller's substitution values. getContents hands
 * the table to the bundle base class, which builds its key lookup from it.
 */
package com.wm.app.b2b.server.jms.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Texts of the JMS subsystem errors, by key.
 */
public class JMSBundle extends B2BListResourceBundle
{
  /**
   * Each constant's value equals its name, so the key stored in a message is readable as it
   * stands.
   */
  public static final String CLASS_LOADER_NOT_ENABLED_AFTER_STARTUP = "CLASS_LOADER_NOT_ENABLED_AFTER_STARTUP";
  public static final String CONNECTION_ALIAS_ALREADY_EXISTS = "CONNECTION_ALIAS_ALREADY_EXISTS";
  public static final String JMS_UNEXPECTED_ERROR = "JMS_UNEXPECTED_ERROR";
  public static final String MISSING_REQUIRED_PARAMETER = "MISSING_REQUIRED_PARAMETER";
  public static final String NO_ALIAS_FOUND = "NO_ALIAS_FOUND";
  public static final String SESSION_ALREADY_ENLISTED = "SESSION_ALREADY_ENLISTED";
  public static final String UNABLE_TO_ENLIST_RESOURCE = "UNABLE_TO_ENLIST_RESOURCE";

  /**
   * Each row pairs a key with its text, and keys must be unique within the table. A text with {1}
   * needs at least two substitution values from the caller; 134.4, for example, takes the alias
   * and the error.
   */
  static final Object[][] contents = {
      { CLASS_LOADER_NOT_ENABLED_AFTER_STARTUP, "The package {0} that loads the JMS provider classes is not enabled." },
      { CONNECTION_ALIAS_ALREADY_EXISTS, "A JMS connection alias named {0} already exists." },
      { JMS_UNEXPECTED_ERROR, "Unexpected JMS error: {0}" },
      { MISSING_REQUIRED_PARAMETER, "Missing required parameter: {0}" },
      { NO_ALIAS_FOUND, "No JMS connection alias named {0} exists." },
      { SESSION_ALREADY_ENLISTED, "The JMS session is already enlisted in the transaction." },
      { UNABLE_TO_ENLIST_RESOURCE, "Unable to enlist the JMS session in the transaction: {0}" },
      // the JMS subsystem's log messages (facility 134)
      { "134.0", "JMS subsystem started." },
      { "134.1", "JMS subsystem shut down." },
      { "134.2", "JMS connection alias {0} connected." },
      { "134.3", "Error loading a JMS connection alias: {0}" },
      { "134.4", "Error starting JMS connection alias {0}: {1}" },
      { "134.5", "Error enabling JMS connection alias {0}: {1}" },
      { "134.6", "No password is stored for the credentials of JNDI provider alias {0}." },
      { "134.7", "JMS connection alias {0} started." },
      { "134.10", "No JMS connection aliases are configured; creating the default aliases." },
      { "134.13", "JMS connection alias {0} added." },
      { "134.21", "Error completing the JMS transacted session: {0}" },
      { "134.22", "Error closing JMS resources at the end of the service: {0}" },
      { "134.72", "JMS trigger resource monitor started." },
      { "134.73", "JMS trigger resource monitor stopped." },
      { "134.74", "JMS trigger resource monitor checks service {0}." },
      { "134.75", "Resource monitoring service {0} answered isAvailable={1}." },
      { "134.76", "Error invoking resource monitoring service {0}: {1}" },
      { "134.77", "JMS trigger {0} resumed." },
      { "134.78", "Error resuming JMS trigger {0}: {1}" },
      { "134.82", "JMS connection alias {0} waits for package {1} to be enabled." },
      { "134.90", "Error retrieving the password of handle {0}: {1}" },
      { "134.91", "Error storing the password of handle {0}: {1}" },
      { "134.94", "Error starting JMS connection alias {0}; retrying every {1} seconds: {2}" },
      { "134.998", "{0}" },
      { "134.999", "{0}" },
  };

  /**
   * Returns the shared static table itself, so it must not be changed at run time.
   */
  protected Object[][] getContents()
  {
    return contents;
  }
}
