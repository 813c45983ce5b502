/*
 * Defines the package's log codes as Message constants registered with empty text in a static
 * MessageList, and separately supplies English wording as a ListResourceBundle table keyed by
 * short numeric ids. The two halves line up by number: code ISS.0138.0050 corresponds to row
 * 138.50, with the prefix and leading zeros dropped, and every constant has exactly one such row.
 * Codes are grouped in ranges, with general and lifecycle codes first, then publishing results,
 * API Portal from 0500 and API Gateway from 0600.
 */
package com.talrero.is.metadata.resources;

import com.talrero.is.log.Message;
import com.talrero.is.log.MessageList;

import java.util.ListResourceBundle;

/**
 * AssetPublisher message bundle. Holds the messages for the AssetPublisher
 * package.
 *
 */
public class APMessageBundle extends ListResourceBundle
{
  /**
   * Declared above the constants because static initializers run top to bottom; addMessage reads
   * this list, and moving it lower would leave it null during class initialization.
   */
  private static MessageList MESSAGES = new MessageList();

  /**
   * Row 138.1 prefixes its single argument with "ERROR: ".
   */
  public static final Message ERROR_MSG = addMessage ("ISS.0138.0001");
  /**
   * Row 138.2 is a bare {0}, so one argument becomes the whole text.
   */
  public static final Message GENERAL_MSG = addMessage ("ISS.0138.0002");

  /**
   * Rows 138.50 and 138.51 take no arguments.
   */
  public static final Message PACKAGE_INIT = addMessage ("ISS.0138.0050");
  public static final Message PACKAGE_SHUTDOWN = addMessage ("ISS.0138.0051");

  public static final Message NO_RECENT_EVENT = addMessage ("ISS.0138.0100");

  /**
   * One slot, placed after the colon in row 138.150.
   */
  public static final Message ADAPTER_DATA_ERROR = addMessage ("ISS.0138.0150");
  public static final Message DEFAULTING_TO_BASE_SERVICE = addMessage("ISS.0138.0151");
  public static final Message DEFAULTING_TO_NS_SERVICE = addMessage("ISS.0138.0152");
  /**
   * Row 138.153 takes the node type as its only argument.
   */
  public static final Message UNKNOWN_NODE_TYPE = addMessage("ISS.0138.0153");

  /**
   * Rows 138.200 through 138.450 are fixed texts with no slots.
   */
  public static final Message CONFIGURATION = addMessage ("ISS.0138.0200");

  public static final Message ASSETS_RETRACTED = addMessage ("ISS.0138.0250");

  public static final Message SETTINGS_CHANGED = addMessage ("ISS.0138.0300");

  /**
   * Rows 138.350 and 138.351 are the failed and successful outcomes of the same connection test.
   */
  public static final Message CONNECTION_TEST_FAILED = addMessage ("ISS.0138.0350");
  public static final Message CONNECTION_TEST_SUCCESS = addMessage ("ISS.0138.0351");

  public static final Message PACKAGES_PUBLISHED = addMessage ("ISS.0138.0400");

  public static final Message PUBLISH_INITIATED = addMessage ("ISS.0138.0450");

  //API Portal Handler
  public static final Message API_PORTAL_PUBLISH_INITIATED = addMessage ("ISS.0138.0500");
  /**
   * Row 138.501 takes the namespace as {0} and the assigned identifier as {1}.
   */
  public static final Message API_PORTAL_SUCCESS = addMessage ("ISS.0138.0501");
  public static final Message API_PORTAL_UDPATE_SUCCESS = addMessage ("ISS.0138.0502");
  /**
   * Row 138.503 needs three arguments in order: namespace, API identifier, host.
   */
  public static final Message API_PORTAL_UDPATE_ERROR = addMessage ("ISS.0138.0503");
  public static final Message API_PORTAL_UNKNOWN_HOST = addMessage ("ISS.0138.0504");
  /**
   * Row 138.505 takes host, user and tenant as {0}, {1} and {2}.
   */
  public static final Message API_PORTAL_INVALID_AUTH = addMessage ("ISS.0138.0505");
  public static final Message API_PORTAL_INVALID_SWAGGER = addMessage ("ISS.0138.0506");
  /**
   * Row 138.507 repeats 138.506's host and descriptor and adds the status code as {2}.
   */
  public static final Message API_PORTAL_PUBLISH_ERROR = addMessage ("ISS.0138.0507");
  public static final Message API_PORTAL_INVALID_NAMESPACE = addMessage ("ISS.0138.0508");
  public static final Message API_PORTAL_INTERNAL_ERROR = addMessage ("ISS.0138.0509");
  /**
   * Row 138.510 differs from 138.504 only by naming SSL; both take just the host.
   */
  public static final Message API_PORTAL_CONNECTION_ERROR = addMessage ("ISS.0138.0510");
  /**
   * Rows 138.511 and 138.512 each take the descriptor as their only argument.
   */
  public static final Message API_PORTAL_CNF_READ_ERROR = addMessage ("ISS.0138.0511");
  public static final Message API_PORTAL_CNF_WRITE_ERROR = addMessage ("ISS.0138.0512");

	//API Gateway Handler
	  
	public static final Message API_GATEWAY_PUBLISH_INITIATED = addMessage("ISS.0138.0600");
	/**
	 * Row 138.601 takes the namespace and the API identifier.
	 */
	public static final Message API_GATEWAY_PUBLISH_SUCCESS = addMessage("ISS.0138.0601");
	public static final Message API_GATEWAY_UPDATE_SUCCESS = addMessage("ISS.0138.0602");
	public static final Message API_GATEWAY_UNKNOWN_HOST = addMessage("ISS.0138.0603");
	/**
	 * Row 138.604 takes host and user but, unlike the portal's 138.505, no tenant.
	 */
	public static final Message API_GATEWAY_INVALID_AUTH = addMessage("ISS.0138.0604");
	/**
	 * Row 138.605 takes host, descriptor and status code.
	 */
	public static final Message API_GATEWAY_PUBLISH_ERROR = addMessage("ISS.0138.0605");
	public static final Message API_GATEWAY_INVALID_NAMESPACE = addMessage("ISS.0138.0606");
	public static final Message API_GATEWAY_INTERNAL_ERROR = addMessage("ISS.0138.0607");
	public static final Message API_GATEWAY_CONNECTION_ERROR = addMessage("ISS.0138.0608");
	public static final Message API_GATEWAY_CNF_READ_ERROR = addMessage("ISS.0138.0609");
	public static final Message API_GATEWAY_CNF_WRITE_ERROR = addMessage("ISS.0138.0610");
	public static final Message API_GATEWAY_UPDATE_ERROR = addMessage("ISS.0138.0611");
	/**
	 * Row 138.612 puts the API first and the host second, the reverse of the host-first rows.
	 */
	public static final Message API_GATEWAY_GET_API_DATA_ERROR = addMessage("ISS.0138.0612");
	public static final Message API_GATEWAY_GET_API_DATA_INTERNAL_ERROR = addMessage("ISS.0138.0613");
	/**
	 * Numbered in the gateway range; its row 138.614 concerns a JAXR vocabulary term and takes one
	 * argument.
	 */
	public static final Message JAXR_VOCAB_NOT_AVAILABLE_ERROR = addMessage("ISS.0138.0614");
	/**
	 * Rows 138.615 through 138.620 are fixed texts that name inputs in escaped double quotes.
	 */
	public static final Message API_GATEWAY_DESCRIPTOR_REQUIRED = addMessage("ISS.0138.0615");
	public static final Message API_GATEWAY_DESC_NAME_REQUIRED = addMessage("ISS.0138.0616");
	public static final Message API_GATEWAY_OPERATION_REQUIRED = addMessage("ISS.0138.0617");
	public static final Message API_GATEWAY_OPERATION_INVALID_VALUE = addMessage("ISS.0138.0618");
	public static final Message API_GATEWAY_INVALID_OPERATION_WITH_APIID = addMessage("ISS.0138.0619");
	public static final Message API_GATEWAY_APIID_REQUIRED = addMessage("ISS.0138.0620");
	/**
	 * Row 138.621 is the only input-check row with a slot, the descriptor name.
	 */
	public static final Message API_GATEWAY_WRONG_APIID = addMessage("ISS.0138.0621");
	public static final Message API_GATEWAY_SEARCH_APINAME_REQUIRED = addMessage("ISS.0138.0622");
	/**
	 * Row 138.623 names SOAP and REST as the accepted type values.
	 */
	public static final Message API_GATEWAY_SEARCH_TYPE_INVALID_VALUE = addMessage("ISS.0138.0623");
	public static final Message API_GATEWAY_SEARCH_API_INTERNAL_ERROR = addMessage("ISS.0138.0624");
	public static final Message API_GATEWAY_SEARCH_API_UNKNOWN_HOST = addMessage("ISS.0138.0625");
	/**
	 * Last code in the contiguous 0600–0626 range; row 138.626 mirrors 138.625 for SSL and takes
	 * the host.
	 */
	public static final Message API_GATEWAY_SEARCH_API_CONNECTION_ERROR = addMessage("ISS.0138.0626");

  /**
   * Registers the id in the shared list with empty text; the readable wording lives in contents
   * instead.
   */
  static public Message addMessage (String id)
  {
    return MESSAGES.addMessage (id, "");
  }

  /**
   * Returns the shared array itself; ListResourceBundle builds its key lookup from it on first
   * use, and APMessageBundle_en inherits this method unchanged.
   */
  @Override
  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * Keys must stay unique and should match a code above by number. Slots are MessageFormat-style
   * {n} indexes, and no row contains a single quote, which MessageFormat treats as a quoting
   * character.
   */
  static final Object[][] contents =
  {
  { "138.1", "ERROR: {0}" },

  { "138.2", "{0}" },

  { "138.50", "Asset Publisher package initializing" },
  { "138.51", "Asset Publisher package shutting down" },

  { "138.100", "no recent event" },

  { "138.150", "error retrieving adapter connection data: {0}" },
  { "138.151", "defaulting to base service" },
  { "138.152", "defaulting to NS service" },
  { "138.153", "unknown node type {0}" },

  { "138.200", "Configuration" },

  { "138.250", "Assets retracted" },

  { "138.300", "Settings changed successfully." },

  { "138.350", "Test of CentraSite connection failed." },
  { "138.351", "Test of CentraSite connection was successful." },

  { "138.400", "Packages published" },

  { "138.450", "Publish initiated for packages" },

  { "138.500", "REST Descriptor publish request initiated to API Portal with user {0} and following rest descriptor namespaces {1}"},
  { "138.501", "REST Descriptor with namespace {0} published successfully with Unique Identifier: {1}"},
  { "138.502", "REST Descriptor with namespace {0} updated successfully. This action overrode the previously published REST Descriptor"},
  { "138.503", "Unable to update the REST descriptor with namespace {0} because the API identifier {1} is invalid on host {2}. Integration Server will attempt to publish the specified REST descriptor again."},
  { "138.504", "Unable to publish REST descriptor(s) because the host {0} cannot be accessed"},
  { "138.505", "The host {0} returned a 401 HTTP response code for user {1} and tenant {2}"},
  { "138.506", "The host {0} failed to publish the REST API descriptor {1}."},
  { "138.507", "The host {0} failed to publish the REST API descriptor {1} and returned the status code {2}."},
  { "138.508", "The REST descriptor with namespace {0} is invalid"},
  { "138.509", "Exception occured while publishing REST Descriptor - {0} with message {1}"},
  { "138.510", "Unable to publish REST descriptor(s) because the host {0} cannot be accessed through SSL"},
  { "138.511", "Exception occured during APIPortal Identifier read operation for REST API descriptor {0}"},
  { "138.512", "Exception occured during APIPortal Identifier write operation for REST API descriptor {0}"},

  { "138.600", "API publish request initiated to API Gateway with user {0} and the following descriptor namespaces {1}." },
  { "138.601", "A descriptor with namespace {0} published successfully with API Identifier {1}." },
  { "138.602", "A descriptor with namespace {0} updated successfully. This action overrode the previously published Descriptor." },
  { "138.603", "Unable to publish descriptor(s) because the host {0} cannot be accessed."},
  { "138.604", "The host {0} returned a 401 HTTP response code for user {1}."},
  { "138.605", "The host {0} failed to publish the API descriptor {1} and returned the status code {2}." },
  { "138.606", "A descriptor with namespace {0} is invalid." },
  { "138.607", "An exception occurred while publishing API Descriptor {0} with message {1}." },
  { "138.608", "Unable to publish descriptor(s) because the host {0} cannot be accessed through SSL." },
  { "138.609", "An exception occurred during API Gateway Identifier read operation for API descriptor {0}." },
  { "138.610", "An exception occurred during API Gateway Identifier write operation for API descriptor {0}." },
  { "138.611", "A descriptor with namespace {0} cannot be republished. Please deactivate the API in API Gateway before republishing." },
  { "138.612", "Unable to get detail of the API {0} because the host {1} cannot be accessed." },
  { "138.613", "An exception occurred while retrieving details of the API Descriptor {0} with message {1}." },
  { "138.614", "An exception occurred while retrieving the JAXR vocabulary term for {0}.  A default value will be provided." },
  { "138.615", "\"descriptors\" is a required parameter." },
  { "138.616", "\"descriptorName\" is a required parameter." },
  { "138.617", "\"operation\" is a required parameter." },
  { "138.618", "Invalid \"operation\" in the input. Only \"create\" and \"update\" are supported." },
  { "138.619", "Invalid \"operation\" in the input for the apiID." },
  { "138.620", "\"apiID\" is a required parameter for the \"update\" operation." },
  { "138.621", "Incorrect \"apiID\" is passed to update the API Descriptor {0}." },
  { "138.622", "\"apiVersion\" is passed to the service without \"apiName\"." },
  { "138.623", "Invalid \"type\" is passed to the service. Only \"SOAP\" and \"REST\" values are supported." },
  { "138.624", "Exception while retrieving details of the apiName {0} with message {1}." },
  { "138.625", "Unable to search apis because the host {0} cannot be accessed." },
  { "138.626", "Unable to search apis because the host {0} cannot be accessed through SSL." },


  };
}
