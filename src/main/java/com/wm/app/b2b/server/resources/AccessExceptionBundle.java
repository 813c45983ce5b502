/*
 * Maps numeric message codes for access failures to English message text, using a list resource
 * bundle keyed by the decimal string form of each code. The public constants serve as the lookup
 * keys that callers pass and also as the left column of the contents table, so each code stays
 * paired with its text through one shared constant. getContents exposes that table.
 * getProdComponent and getFacility return fixed identifiers for the bundle.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 *   Message bundle for access exceptions.
 */
public class AccessExceptionBundle extends B2BListResourceBundle {

    /**
     * Each key is the decimal string of its code, so INVALID_CREDENTIALS equals "9001". Lookups
     * must use these strings, not the int values.
     */
    public static final String INVALID_CREDENTIALS     = String.valueOf(9001);
    public static final String INVALID_SECURE_CREDENTIALS    = String.valueOf(9002);
    public static final String NON_TRUSTED_CERT   = String.valueOf(9003);

    public static final String ACCESS_DENY    = String.valueOf(9004);
    public static final String INVALID_SESSION_ID        = String.valueOf(9005);
    public static final String NOT_ACCEPT_REQS = String.valueOf(9006);
    public static final String SERVER_REACH_LIMIT = String.valueOf(9007);
    public static final String INTERNAL_SERVER_ERROR = String.valueOf(9008);
    /**
     * These two codes share the same missing-token condition but differ in outcome. The 9009 text
     * asks the user to click Continue, while the 9010 text only states the error and offers no way
     * to go on.
     */
    public static final String INVALID_CSRF_TOKEN_REDIRECT = String.valueOf(9009);
    public static final String INVALID_CSRF_TOKEN_ERROR = String.valueOf(9010);
    public static final String BAD_IDPROVIDER_NAME = String.valueOf(9011);
    public static final String IDPROVIDER_MISSING = String.valueOf(9012);
    public static final String BAD_SESSION_ID = String.valueOf(9013);
    public static final String SESSION_EXPIRED = String.valueOf(9014);
    public static final String PASSWORD_EXPIRED = String.valueOf(9015);
    public static final String ACCOUNT_LOCKED = String.valueOf(9016);
    public static final String CHANGE_PASSWORD_FOR_ADMINISTRATOR = String.valueOf(9017);
    public static final String ACCESS_DENY_RESTRICTED_SERVICES = String.valueOf(9018);
    public static final String OAUTH_CLIENT_CREDENTIALS_RESTRICTED = String.valueOf(9019);
  
  public String getProdComponent()
  {
    return "S";
  }

  /**
   * Returns a constant facility number, the same for every message in this bundle.
   */
  public int getFacility() { return 84; }

  public Object[][] getContents() { return contents; }

  /**
   * Each row pairs a key constant with its text. Rows whose text contains {0} or {1} have
   * positional placeholders, so a message such as the one for 9016 reads completely only when the
   * user name is supplied as the first argument.
   */
  static final Object[][] contents =
  {
    { INVALID_CREDENTIALS,        "Invalid credentials" },
    { INVALID_SECURE_CREDENTIALS,        "Invalid SSL credentials" },
    { NON_TRUSTED_CERT,      "Certificate not signed by trusted Certificate Authority" },
    { ACCESS_DENY ,        "Access Denied"},
    { INVALID_SESSION_ID,        "Invalid Session ID or Session Expired"},
    { NOT_ACCEPT_REQS,        "Server is not accepting new requests at this time"},
    { SERVER_REACH_LIMIT ,        "Server has reached client limit"},
    { INTERNAL_SERVER_ERROR,        "Internal Server Error"},
    { INVALID_CSRF_TOKEN_REDIRECT,  "Warning: CSRF secure token is not present in the request. "
                                    +"If you still want to complete this request, click Continue."},
    { INVALID_CSRF_TOKEN_ERROR,  "CSRF secure token is not present in the request."},
    { BAD_IDPROVIDER_NAME, "Port {0} is configured to used identity provider {1} but no provider by that name was found."},
    { IDPROVIDER_MISSING, "Third party authentication is required but no identity provider is configured for port {0}."},
    { BAD_SESSION_ID, "Invalid or expired session identifier."},
    { SESSION_EXPIRED, "Session has expired."},
    { PASSWORD_EXPIRED, "Password expired."},
    { ACCOUNT_LOCKED, "User {0} is locked."},
    { CHANGE_PASSWORD_FOR_ADMINISTRATOR,  "Administrator password must be changed before "
                                    +"Designer can connect to server. During installation, Integration Server was configured to "
                                    +"require the Administrator user to change password upon initial log in."},
    { ACCESS_DENY_RESTRICTED_SERVICES,  "Access to the {0} service is restricted. To execute the service, add it to the allowed list."},
    { OAUTH_CLIENT_CREDENTIALS_RESTRICTED,  "OAuth client credentials cannot be used to access this url {0}."},
  };

}
