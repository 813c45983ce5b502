/*
 * Holds the texts of errors raised while the in-doubt resolver connects to the message history
 * database and queries, inserts or deletes document IDs there. Each key string equals its
 * constant's name, and the base bundle class reads the table through the protected getter.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Texts of the in-doubt resolver's message history errors, by key.
 */
public class InDoubtExceptionBundle extends B2BListResourceBundle
{
  public static final String DELETING_EXPIRED_UUIDS = "DELETING_EXPIRED_UUIDS";
  public static final String DELETING_UUIDS = "DELETING_UUIDS";
  /**
   * ERROR_MESSAGE ends with a space and ERROR_CODE and ERROR_STATE begin with one. These three are
   * bare labels with no placeholder, unlike INVALID_ARGUEMENT, so any value shown with them has to
   * be added by the caller beside the label.
   */
  public static final String ERROR_CODE = "ERROR_CODE";
  public static final String ERROR_MESSAGE = "ERROR_MESSAGE";
  public static final String ERROR_STATE = "ERROR_STATE";
  public static final String GETTING_CONNECTION = "GETTING_CONNECTION";
  public static final String INSERTING_UUIDS = "INSERTING_UUIDS";
  public static final String INVALID_ARGUEMENT = "INVALID_ARGUEMENT";
  public static final String NO_CONNECTION = "NO_CONNECTION";
  public static final String NO_JDBC_POOL = "NO_JDBC_POOL";
  public static final String QUERYING_UUIDS = "QUERYING_UUIDS";
  public static final String REMOVING_CONNECTION = "REMOVING_CONNECTION";

  static final Object[][] contents = {
      { DELETING_EXPIRED_UUIDS, "Error deleting expired document IDs from the message history." },
      { DELETING_UUIDS, "Error deleting document IDs from the message history." },
      { ERROR_CODE, " Error code: " },
      { ERROR_MESSAGE, "Database error: " },
      { ERROR_STATE, " SQL state: " },
      { GETTING_CONNECTION, "Error getting a connection to the message history database." },
      { INSERTING_UUIDS, "Error inserting document IDs into the message history." },
      { INVALID_ARGUEMENT, "Invalid argument: {0}" },
      { NO_CONNECTION, "No connection to the message history database is available." },
      { NO_JDBC_POOL, "No JDBC connection pool is assigned to the DocumentHistory function." },
      { QUERYING_UUIDS, "Error querying document IDs in the message history." },
      { REMOVING_CONNECTION, "Error releasing the connection to the message history database." },
  };

  /**
   * Protected, and no component code or facility is overridden, as in the dispatcher bundle.
   */
  protected Object[][] getContents()
  {
    return contents;
  }
}
