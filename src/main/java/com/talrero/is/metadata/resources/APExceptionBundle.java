/*
 * Registers the package's exception codes, each with its English text, into one static MessageList
 * and exposes that list through getMessages for the ExceptionBundle superclass. APException passes
 * this class to ISException so that exceptions can be built from these Message constants. Codes
 * run from ISS.0138.9113 to 9120, apart from the ISS.0138.0001–0626 log codes kept in
 * APMessageBundle.
 */
package com.talrero.is.metadata.resources;

import com.talrero.is.log.Message;
import com.talrero.is.log.MessageList;
import com.talrero.is.resources.ExceptionBundle;

/**
 * AssetPublisher Exception Bundle. Holds the Exception messages for the
 * AssetPublisher package.
 *
 */
public class APExceptionBundle extends ExceptionBundle
{
  /**
   * Must stay above the constants: static fields initialize in textual order, so addMessage would
   * find this list null if it were declared later.
   */
  private static MessageList MESSAGES = new MessageList();

  public static final Message CANNOT_PUBLISH_DURING_LOAD = addMessage (
      "ISS.0138.9113",
      "Cannot publish packages during load or unload");
  public static final Message OPERATION_ALREADY_IN_PROGRESS = addMessage (
      "ISS.0138.9114",
      "Operation already in progress");
  public static final Message INSUFFICIENT_CONFIGURATION = addMessage (
      "ISS.0138.9115",
      "Insufficient connection parameters set in configuration");
  public static final Message NO_STORE = addMessage (
      "ISS.0138.9116",
      "No connection to metadata store");
  public static final Message CANT_CREATE_CTX = addMessage (
      "ISS.0138.9117",
      "Could not create Session Context");
  public static final Message CANT_CLOSE_CONN = addMessage (
      "ISS.0138.9118",
      "Could not close connection to registry");
  public static final Message CANT_CREATE_CFG = addMessage (
      "ISS.0138.9119",
      "Could not create Configuration");
  /**
   * The only message here with a slot; {0} takes one argument.
   */
  public static final Message ASSET_LOCKED = addMessage (
      "ISS.0138.9120",
      "Asset is locked: {0}");

  static public Message addMessage (String id, String text)
  {
    return MESSAGES.addMessage (id, text);
  }

  /**
   * Every instance returns the same shared static list.
   */
  @Override
  public MessageList getMessages ()
  {
    return MESSAGES;
  }
}
