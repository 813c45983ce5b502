package com.talrero.is.assets.resources;

import com.talrero.is.log.Message;
import com.talrero.is.log.MessageList;
import com.talrero.is.resources.ExceptionBundle;

/**
 * Key/Value Message bundle for all AssetExceptions.
 */
public class AssetExceptionBundle extends ExceptionBundle {
  
  /** 
   * Our static List of Messages. 
   */
  private static MessageList MESSAGES = new MessageList();
  
  /**
   * Add a single key/value pair to the collection of messages.
   * 
   * @param id  the key
   * @param msg the associated message text for the 'id'
   * @return message the resultant message associated with the 'id'
   */
  public static Message addMessage(String id, String msg) {
    // MESSAGES is declared above the constants because static initializers run in textual order.
    // If it were declared after them, these calls would find it null and fail.
    return MESSAGES.addMessage(id, msg);
  }
  
  /*******************************
   *  UNIQUE MESSAGES FOR THIS   *
   *  EXCEPTION CLASS.           *
   *******************************/

  public static final Message PACKAGE_NOT_LOADED = 
    addMessage("ISS.0157.0001", "Package ''{0}'' is not loaded");
  
  public static final Message PACKAGE_DOES_NOT_EXIST = 
    addMessage("ISS.0157.0002", "Package ''{0}'' does not exist");
  
  public static final Message PACKAGES_OR_ASSETS_REQD = 
    addMessage("ISS.0157.0003",
      "A value must be specified for either 'packages' or 'assets'");
  
  /** Packages parameter missing. */
  public static final Message PACKAGES_REQD = 
	addMessage("ISS.0157.0004",
			"\"packages\" is a required parameter.");
  public static final Message PACKAGE_NAME_REQD = 
		addMessage("ISS.0157.0005",
				"\"packageName\" is a required parameter.");
  
  public static final Message ASSET_DOES_NOT_EXIST = 
		  addMessage("ISS.0157.0006","Asset ''{0}'' does not exist.");
  
  public static final Message PACKAGE_ASSET_NOT_RETURNED=
		  addMessage("ISS.0157.0007","An error occurred while fetching assets from the package \"{0}\". Details: {1}.");
  
  /**
   * Each new message takes the next unused ISS.0157 id, which keeps the ids unique within the
   * list.
   */
  public static final Message INVALID_SINCE=
		  addMessage("ISS.0157.0008","The \"since\" value is not valid. Use integers or decimal numbers.");
  
  public static final Message ASSET_PROP_LOOKUPREF_ERROR=
		  addMessage("ISS.0157.0009","An error occurred while fetching lookup details for lookupReference \"{0}\"");

  /*******************************
   *          OVERRIDES          *
   *******************************/
  
  /**
   * Return the list of asset exception messages.
   */
  public MessageList getMessages() {
    // Returns the shared static list, so every instance sees the same messages.
    return MESSAGES;
  }

}
