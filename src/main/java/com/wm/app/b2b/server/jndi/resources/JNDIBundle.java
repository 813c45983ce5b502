/*
 * Supplies the English texts of JNDI provider alias errors as a list resource bundle: alias file
 * problems, the SSL keystore and truststore settings of an alias, and the facility-135 log
 * messages. Key constants equal their names. Callers such as JNDIConfigurationException name a
 * key, and {0} and {1} in a text are filled from the substitution values in order.
 */
package com.wm.app.b2b.server.jndi.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Texts of the JNDI provider alias errors, by key: the alias files and the SSL settings of an
 * alias.
 */
public class JNDIBundle extends B2BListResourceBundle
{
  public static final String FILE_ALREADY_EXISTS = "FILE_ALREADY_EXISTS";
  public static final String FILE_DOES_NOT_EXIST = "FILE_DOES_NOT_EXIST";
  public static final String FILE_NOT_FOUND = "FILE_NOT_FOUND";
  public static final String INVALID_PROPERTIES_FILE = "INVALID_PROPERTIES_FILE";
  public static final String NO_PROPERTIES_FOUND = "NO_PROPERTIES_FOUND";
  public static final String UNABLE_TO_DELETE_FILE = "UNABLE_TO_DELETE_FILE";
  public static final String JNDI_SSL_INVALID_KEY_ALIAS = "JNDI_SSL_INVALID_KEY_ALIAS";
  public static final String JNDI_SSL_INVALID_KS_ALIAS = "JNDI_SSL_INVALID_KS_ALIAS";
  public static final String JNDI_SSL_INVALID_TS_ALIAS = "JNDI_SSL_INVALID_TS_ALIAS";
  public static final String JNDI_SSL_NO_KS_FOR_KEY = "JNDI_SSL_NO_KS_FOR_KEY";
  public static final String JNDI_SSL_NO_KS_OR_TS_FND = "JNDI_SSL_NO_KS_OR_TS_FND";
  public static final String JNDI_SSL_NO_KS_PROP = "JNDI_SSL_NO_KS_PROP";
  public static final String JNDI_SSL_NO_KS_PWD_PROP = "JNDI_SSL_NO_KS_PWD_PROP";
  public static final String JNDI_SSL_NO_TS_PROP = "JNDI_SSL_NO_TS_PROP";
  public static final String JNDI_SSL_NO_TS_PWD_PROP = "JNDI_SSL_NO_TS_PWD_PROP";

  /**
   * Keys must be unique. A text that uses {1}, such as the key-alias check or 135.2, needs two
   * substitution values; 135.3 needs three.
   */
  static final Object[][] contents = {
      { FILE_ALREADY_EXISTS, "A JNDI provider alias named {0} already exists." },
      { FILE_DOES_NOT_EXIST, "The JNDI provider alias file {0} does not exist." },
      { FILE_NOT_FOUND, "The JNDI provider alias file {0} was not found." },
      { INVALID_PROPERTIES_FILE, "The JNDI provider alias file {0} is not a valid properties file." },
      { NO_PROPERTIES_FOUND, "The JNDI provider alias {0} has no properties." },
      { UNABLE_TO_DELETE_FILE, "The JNDI provider alias file {0} could not be deleted." },
      { JNDI_SSL_INVALID_KEY_ALIAS, "The key alias {0} is not in keystore alias {1}." },
      { JNDI_SSL_INVALID_KS_ALIAS, "The keystore alias {0} does not exist." },
      { JNDI_SSL_INVALID_TS_ALIAS, "The truststore alias {0} does not exist." },
      { JNDI_SSL_NO_KS_FOR_KEY, "A key alias needs a keystore alias." },
      { JNDI_SSL_NO_KS_OR_TS_FND, "SSL needs a keystore alias or a truststore alias." },
      { JNDI_SSL_NO_KS_PROP, "The keystore of the SSL settings is missing." },
      { JNDI_SSL_NO_KS_PWD_PROP, "The keystore password of the SSL settings is missing." },
      { JNDI_SSL_NO_TS_PROP, "The truststore of the SSL settings is missing." },
      { JNDI_SSL_NO_TS_PWD_PROP, "The truststore password of the SSL settings is missing." },
      // the JNDI provider aliases' log messages (facility 135)
      { "135.1", "Loading JNDI provider alias file {0}." },
      { "135.2", "Error loading JNDI provider alias file {0}: {1}" },
      { "135.3", "JNDI provider alias {0} saved ({1}) by {2}." },
      { "135.4", "JNDI provider alias {0} deleted by {1}." },
      { "135.5", "Error reading the SSL settings of a JNDI provider alias: {0}" },
  };

  /**
   * Returns the shared static table itself, which the base bundle reads to build its lookup, so it
   * must not be changed.
   */
  protected Object[][] getContents()
  {
    return contents;
  }
}
