/*
 * Defines a message resource bundle for CORS errors, where each of four numeric codes has a fixed
 * message and a parameterized message. The bundle reports facility 152 and component "S", and it
 * hands its key/message table to the base class through getContents.
 */
package com.talrero.is.cors.resources;

import com.wm.util.B2BListResourceBundle;

public class CORSErrorBundle extends B2BListResourceBundle {
  // Msg keys
  public static final String INVALID_ORIGIN                  = "8001";
  public static final String INVALID_HEADER                  = "8002";
  public static final String INVALID_HOST                    = "8003";
  public static final String ALLOWED_ORIGINS_FILE_NOT_FOUND  = "8004";

  // Msg ids
  public static final String INVALID_ORIGIN_KEY              = "ISS.0152."+INVALID_ORIGIN;
  public static final String INVALID_HEADER_KEY              = "ISS.0152."+INVALID_HEADER;
  public static final String INVALID_HOST_KEY                = "ISS.0152."+INVALID_HOST;
  public static final String ALLOWED_ORIGINS_FILE_NOT_FOUND_KEY  = "ISS.0152."+ALLOWED_ORIGINS_FILE_NOT_FOUND;


  /**
   * There are two entries per code: the ISS id gives a fixed text, while "152." plus the code, for
   * example "152.8001", gives a text whose {0} placeholder takes an argument.
   */
  static final Object[][] contents = new Object[][] {
          {INVALID_ORIGIN_KEY   , "Specified Origin is not allowed."},
          {INVALID_HEADER_KEY   , "Header not supported"},
          {INVALID_HOST_KEY     , "Invalid Host"},
          {ALLOWED_ORIGINS_FILE_NOT_FOUND_KEY   , "Allowed Origins file exception."},
          {"152." + INVALID_ORIGIN   , "Specified Origin is not allowed : {0}"},
          {"152." + INVALID_HEADER   , "Header not supported : {0}"},
          {"152." + INVALID_HOST     , "Invalid Host : {0}"},
          {"152." + ALLOWED_ORIGINS_FILE_NOT_FOUND   , "Allowed Origins file exception: {0}"},
  };

  public String getProdComponent() {
    return "S";
  }

  public int getFacility() {
    return 152;
  }

  protected Object[][] getContents() {
    return contents;
  }

}
