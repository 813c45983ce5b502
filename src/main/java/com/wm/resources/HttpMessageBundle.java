/*
 * Maps short numeric string keys to English texts for HTTP-level errors and status messages. Each
 * key is a public String constant, and the same constant is used as the key in the table, so the
 * constant and its row cannot drift apart. java.util.ListResourceBundle performs the lookup
 * through getContents.
 */
package com.wm.resources;

import java.util.ListResourceBundle;

/**
 * Unlike the int-keyed bundles, callers pass these String constants straight to the bundle's
 * getString.
 */
public class HttpMessageBundle extends ListResourceBundle {
   /**
    * Keys are decimal strings, not ints, so the key must be "1", exactly as written here.
    */
   public static final String SERVER_ERROR_OCCURRED         = "1";
   public static final String INVALID_SESSION_ID            = "2";
   public static final String IS_QUIESCED                   = "3";
   public static final String REACHED_CLIENT_LIMIT          = "4";
   public static final String UNKNOWN_SERVICE               = "5";
   public static final String SERVICE_ERROR                 = "6";
   /**
    * The numbering skips "7" and "14", and neither has a table row, so getString with either key
    * throws MissingResourceException unless a parent bundle supplies it.
    */
   public static final String NOT_IMPLEMENTED               = "8";
   public static final String NO_SUCH_OBJECT                = "9";
   public static final String OBJECT_NOT_FOUND              = "10";
   public static final String DIRECTORY_REDIRECT            = "11";
   public static final String ACCESS_FORBIDDEN              = "12";  //403
   public static final String ACCESS_DENIED                 = "13";  //401
   public static final String LENGTH_REQUIRED               = "15";  //411
   public static final String CONTINUE                      = "16";  //100
   public static final String SERVICE_UNAVAILABLE           = "17";  //503
   /**
    * Its text takes the alias as {0} and the path it is already registered for as {1}.
    */
   public static final String URLALIAS_ALREADY_REGISTERED   = "18";
   /**
    * The alias add, edit and delete texts, like the two gRPC ones, end with a period and a space
    * and have no placeholders.
    */
   public static final String URLALIAS_ADD_FAIL             = "19";
   public static final String URLALIAS_ADD                  = "20";
   public static final String URLALIAS_EDIT_FAIL            = "21";
   public static final String URLALIAS_EDIT                 = "22";
   public static final String URLALIAS_DELETE               = "23";
   public static final String BAD_REQUEST                   = "24";
   public static final String FORBIDDEN_ON_PORT             = "25";
   public static final String EXPECTATION_FAILED            = "26";  //417
   public static final String METHOD_NOT_ALLOWED            = "27";  //405
   public static final String INTERNAL_SERVER_ERROR         = "28";  //500
   public static final String CSRF_ATTACK                   = "29";
   public static final String INVALID_INPUT                 = "30";
   /**
    * Its text takes the Enterprise Gateway port as {0}.
    */
   public static final String ENTERPRISE_GATEWAY_NOT_FINDING_SOCKET = "31";
   public static final String PASSWORD_EXPIRED              = "32";
   /**
    * Its text takes the locked user name as {0}.
    */
   public static final String ACCOUNT_LOCKED                = "33";
   public static final String PAYLOAD_TOO_LARGE             = "34"; //413
   public static final String URI_TOO_LONG                  = "35"; //414
   public static final String UNSUPPORTED_MEDIA_TYPE        = "36"; //415
   public static final String GRPC_DESC_ENABLE_FAIL         = "37";
   public static final String GRPC_CHANNEL_ERROR            = "38";
   public static final String REUSE_PASSWORD                = "39";
   public static final String ADMIN_PORTS_ACCESS_FORBIDDEN  = "40";
   public static final String INVALID_HOST_HEADER		  = "41";


   /**
    * Every key is one of the constants above and each row is used once; ListResourceBundle throws
    * NullPointerException if any key or value is null.
    */
   static final Object[][] contents = {
      {SERVER_ERROR_OCCURRED,       "Server error occurred"},
      {INVALID_SESSION_ID,          "Invalid Session ID or Session Expired"},
      {IS_QUIESCED,                 "Server is not accepting new requests at this time"},
      {REACHED_CLIENT_LIMIT,        "Server has reached client limit"},
      {UNKNOWN_SERVICE,             "Unknown Service"},
      {SERVICE_ERROR,               "Service Error"},
      {NOT_IMPLEMENTED,             "Not Implemented"},
      {NO_SUCH_OBJECT,              "No such object"},
      {OBJECT_NOT_FOUND,            "Object Not Found"},
      {DIRECTORY_REDIRECT,          "Directory Redirect"},
      {ACCESS_FORBIDDEN,            "Access Forbidden"},
      {ACCESS_DENIED,               "Access Denied"},
      {LENGTH_REQUIRED,             "Length Required"},
      {CONTINUE,                    "Continue"},
      {SERVICE_UNAVAILABLE,         "Service Unavailable"},
      {URLALIAS_ALREADY_REGISTERED, "HTTP URL alias registration failed. \"{0}\" is already registered as an alias for the path: {1}"},
      {URLALIAS_ADD_FAIL,           "Alias add failed. "},
      {URLALIAS_ADD,                "Added URL alias "},
      {URLALIAS_EDIT_FAIL,          "Alias edit failed. "},
      {URLALIAS_EDIT,               "Updated URL alias "},
      {URLALIAS_DELETE,             "Deleted URL alias "},
      {BAD_REQUEST,                 "Bad Request"},
      {FORBIDDEN_ON_PORT,           "Forbidden on this port"},
      {EXPECTATION_FAILED,          "Expectation Failed"},
      {METHOD_NOT_ALLOWED,          "Method Not Allowed"},
      {INTERNAL_SERVER_ERROR,       "Internal Server Error"},
      {CSRF_ATTACK,                 "Access Denied. Invalid CSRF secure token."},
      {INVALID_INPUT,               "Invalid input."},
      {ENTERPRISE_GATEWAY_NOT_FINDING_SOCKET, "Enterprise Gateway port {0} is unable to forward the request to Internal Server because there are no Internal Server connections available."},
      {PASSWORD_EXPIRED,            "Password expired."},
      {ACCOUNT_LOCKED,              "User \"{0}\" is locked."},
      {PAYLOAD_TOO_LARGE,           "Payload Too Large"},
      {URI_TOO_LONG,                "URI Too Long"},
      {UNSUPPORTED_MEDIA_TYPE,      "Unsupported Media Type"},
      {GRPC_DESC_ENABLE_FAIL,       "gRPC Descriptor Update failed. "},
      {GRPC_CHANNEL_ERROR,          "gRPC Channel Update error. "},
      {REUSE_PASSWORD,              "Administrator password must be changed from default value provided during installation."},
      {ADMIN_PORTS_ACCESS_FORBIDDEN,   "Access forbidden over admin ports."},
      {INVALID_HOST_HEADER,         "Invalid Host Header."}
   };

   /**
    * Returns the shared table itself; ListResourceBundle reads it on the first lookup.
    */
   @Override
   protected Object[][] getContents() {
      return contents;
   }

}
