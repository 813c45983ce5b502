/*
 * Names the built-in asset types and operation states as string constants and serves them as a
 * ListResourceBundle in which every key maps to itself. A constant passed to APStrings.get
 * therefore comes back as its own text, e.g. APStrings.get(COUNTING) yields "counting", since a
 * value with no braces passes through MessageFormat unchanged. A locale subclass can return other
 * text for the same keys.
 */
package com.talrero.is.metadata.resources;

import java.util.ListResourceBundle;

/**
 * Strings for built in asset types and operation states in Integration Server.
 */
public class APStringsBundle extends ListResourceBundle
{
  /**
   * Each value doubles as its bundle key, so editing one changes both the lookup key and the
   * English text, and any locale table must use the new literal as its key.
   */
  public static final String ADAPTER_CONNECTION = "Adapter Connection";
  public static final String ADAPTER_SERVICE = "Adapter Service";
  public static final String ADAPTER_NOTIFICATION = "Adapter Notification";
  public static final String ADAPTER_LISTENER = "Adapter Listener";
  public static final String BLAZE_RULE_SERVICE = "Blaze Rule Service";
  /**
   * ResourceBundle keys are case-sensitive, so these lower-case state values must be looked up
   * exactly as written.
   */
  public static final String COMPLETE = "complete";
  public static final String COUNTED = "counted";
  public static final String COUNTING = "counting";
  public static final String C_SERVICE = "C Service";
  public static final String DELETING = "deleting";
  public static final String DOCUMENT_TYPE = "Document Type";
  public static final String DOCUMENT_TYPE_REFERENCE = "Document Type Reference";
  public static final String DOT_NET_SERVICE = "dotNet Service";
  public static final String ERROR = "error";
  public static final String EXTRACTING = "extracting";
  public static final String FIELD = "Field";
  public static final String FLOW_SERVICE = "Flow Service";
  public static final String FOLDER = "Folder";
  public static final String INTEGRATION_SERVER = "Integration Server";
  public static final String IS_ASSETS =  "IS Assets";
  public static final String JAVA_SERVICE = "Java Service";
  public static final String MAINFRAME_3270 = "Mainframe 3270";
  public static final String MAINFRAME_POOL = "Mainframe Pool";
  public static final String MAINFRAME_TRANS = "Mainframe Trans";
  public static final String NONE = "none";
  /**
   * The key includes the space; only the full string "no recent" matches.
   */
  public static final String NO_RECENT = "no recent";
  public static final String PACKAGE = "Package";
  public static final String PUBLISHING = "publishing";
  public static final String RETRACTING = "retracting";
  public static final String RULE = "Rule";
  public static final String SPECIFICATION = "Specification";
  public static final String STARTING = "starting";
  public static final String TN_ASSETS =  "TN Assets";
  public static final String TN_DOCUMENT = "TN Document";
  public static final String TN_DOCUMENT_ATTRIBUTE = "TN Document Attribute";
  public static final String TN_EXTENDED_FIELD = "TN Extended Field";
  public static final String TN_PROFILE = "TN Profile";
  public static final String WEB_SERVICE_CONNECTOR = "Web Service Connector";
  public static final String XSLT_SERVICE = "XSLT Service";
  public static final String REST_RESOURCE = "REST Resource";
  public static final String WEBSOCKET_ENDPOINT = "WebSocket Endpoint";
  /**
   * Key and text are both "GraphQL Descriptor"; lookups go by this value, not by the constant's
   * name.
   */
  public static final String GRAPHQL_ENDPOINT = "GraphQL Descriptor";
  
  //Reference Data
  public static final String REFERENCE_DATA = "Reference Data";

  /**
   * Returns the shared static table; ListResourceBundle reads it on the first lookup and builds
   * its key map from it.
   */
  public Object[][] getContents()
  {
    return CONTENTS;
  }

  /**
   * Every constant above has one row here as both key and value; a new constant without a row
   * makes APStrings.get throw MissingResourceException for it.
   */
  private static final Object[][] CONTENTS =
  {
      { ADAPTER_CONNECTION, ADAPTER_CONNECTION },
      { ADAPTER_SERVICE, ADAPTER_SERVICE },
      { ADAPTER_NOTIFICATION, ADAPTER_NOTIFICATION },
      { ADAPTER_LISTENER, ADAPTER_LISTENER },
      { BLAZE_RULE_SERVICE, BLAZE_RULE_SERVICE },
      { COMPLETE, COMPLETE },
      { COUNTED, COUNTED },
      { COUNTING, COUNTING },
      { C_SERVICE, C_SERVICE },
      { DELETING, DELETING },
      { DOCUMENT_TYPE, DOCUMENT_TYPE },
      { DOCUMENT_TYPE_REFERENCE, DOCUMENT_TYPE_REFERENCE },
      { DOT_NET_SERVICE, DOT_NET_SERVICE },
      { ERROR, ERROR },
      { EXTRACTING, EXTRACTING },
      { FIELD, FIELD },
      { FLOW_SERVICE, FLOW_SERVICE },
      { FOLDER, FOLDER },
      { INTEGRATION_SERVER, INTEGRATION_SERVER },
      { IS_ASSETS, IS_ASSETS },
      { JAVA_SERVICE, JAVA_SERVICE },
      { MAINFRAME_3270, MAINFRAME_3270 },
      { MAINFRAME_POOL, MAINFRAME_POOL },
      { MAINFRAME_TRANS, MAINFRAME_TRANS },
      { NONE, NONE },
      { NO_RECENT, NO_RECENT },
      { PACKAGE, PACKAGE },
      { PUBLISHING, PUBLISHING },
      { RETRACTING, RETRACTING },
      { RULE, RULE },
      { SPECIFICATION, SPECIFICATION },
      { STARTING, STARTING },
      { TN_ASSETS,  TN_ASSETS },
      { TN_DOCUMENT, TN_DOCUMENT },
      { TN_DOCUMENT_ATTRIBUTE, TN_DOCUMENT_ATTRIBUTE },
      { TN_EXTENDED_FIELD, TN_EXTENDED_FIELD },
      { TN_PROFILE, TN_PROFILE },
      { WEB_SERVICE_CONNECTOR, WEB_SERVICE_CONNECTOR },
      { XSLT_SERVICE, XSLT_SERVICE },
      { REST_RESOURCE, REST_RESOURCE },
      { WEBSOCKET_ENDPOINT, WEBSOCKET_ENDPOINT },
      { GRAPHQL_ENDPOINT, GRAPHQL_ENDPOINT },
      { REFERENCE_DATA, REFERENCE_DATA }
  };
}
