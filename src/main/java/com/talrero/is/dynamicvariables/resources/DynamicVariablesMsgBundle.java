package com.talrero.is.dynamicvariables.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the configuration variables processing, by message number: the texts of the
 * errors the processors and the manager report.
 */
public class DynamicVariablesMsgBundle extends B2BListResourceBundle
{
  static final Object[][] contents = {
      { "1", "The record has no {0} field." },
      { "6", "The configuration {0} has no {1} element." },
      { "9", "There is no {0} entry in the configuration file {1}." },
      { "31", "The configuration file {0} of alias {1} was created by another process meanwhile." },
      { "32", "The configuration of alias {0} could not be created: {1}" },
      { "34", "The protocol {0} is not supported; use HTTP, HTTPS, FTP or SOCKS." },
      { "36", "The messaging alias {0} has no valid type; use UM or BROKER." },
      { "37", "A Broker messaging alias already exists; {0} cannot be added." },
      { "49", "There is no configuration variables processor of asset type {0}." },
      { "50", "There is no configuration variables processor of category {0}." },
      { "108", "The properties of listener {0} are missing." },
      { "119", "Configuration variables cannot be applied: the license does not allow them. " +
               "Remove the configuration variables template or provide a valid license key." },
      { "132", "The vault definition has no type." },
      { "133", "The vault definition is invalid: {0}" },
      { "134", "Only one vault can be the primary vault." },
      { "135", "The primary vault must be enabled." },
      { "136", "The primary vault {0} cannot be reached: {1}" },
      { "138", "The vault {0} is the primary vault and must stay primary." },
      { "139", "The primary vault {0} must stay enabled." },
      { "140", "The vault {0} is invalid: {1}" },
      { "142", "The properties of HTTP port {0} are missing." },
      { "145", "The properties of HTTPS port {0} are missing." },
      { "149", "The value {0} of {1} of URL alias {2} is not a number." },
      { "150", "The URL alias {0} has no {1}." },
      { "151", "The URL alias {0} could not be built." },
      { "152", "The URL alias {0} of package {1} could not be read." },
      { "153", "The XML parsing settings are not loaded." },
      { "154", "K or M" },
      { "155", "K, M, G or %" },
      { "156", "K, M or G" },
      { "157", "The value of {0} has no valid unit." },
      { "158", "Unit: " },
  };

  protected Object[][] getContents()
  {
    return contents;
  }
}
