/*
 * Variant of the HTTP port processor for HTTPS listeners. It reuses all of the file creation,
 * alias appending and access handling, and changes only the template file, type name, listener key
 * prefix, log messages and three extra defaults.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.talrero.is.dynamicvariables.DynamicVariablesLogger;
import com.wm.data.IData;

import java.util.Properties;

public class HTTPSPortDynamicVariablesProcessor extends HTTPPortDynamicVariablesProcessor {
   
   public static final String ALIAS_KEY = "alias";
   
   protected static final String ALIAS_DEFAULT = "";
   
   public static final String KEY_STORE_KEY = "keyStore";
   
   protected static final String KEY_STORE_DEFAULT = "";   
   
   public static final String TRUST_STORE_KEY = "trustStore";
   
   protected static final String TRUST_STORE_DEFAULT = "";   

   
   /**
    * Runs the HTTP defaults first, then keeps any supplied certificate alias, key store and trust
    * store, writing an empty string for each one that is absent.
    */
   @Override
   protected void loadProps(Properties props, String portAlias, String packageName, String portNumber) {
      super.loadProps(props, portAlias, packageName ,portNumber);
      
      props.setProperty(ALIAS_KEY, props.getProperty(ALIAS_KEY, ALIAS_DEFAULT));
      props.setProperty(KEY_STORE_KEY, props.getProperty(KEY_STORE_KEY, KEY_STORE_DEFAULT));
      props.setProperty(TRUST_STORE_KEY, props.getProperty(TRUST_STORE_KEY, TRUST_STORE_DEFAULT));
   }   
   
   @Override
   protected IData getXMLDataTemplate() throws DynamicVariablesException {
      return getXMLDataTemplate("HTTPS_Port_Template.xml");
   }
      
   @Override
   public String getType() {
      // Appears upper-cased in the default description, for example "Integration Server HTTPS
      // port: 8443".
      return "https";
   }

   @Override
   protected String getListenerKeyRoot() {
      // Access keys become, for example, "HTTPSListener@8443".
      return "HTTPSListener@";
   }
   
   @Override
   protected void logConfigCreated(String packageName, String path) {
      DynamicVariablesLogger.logInfo(147, new Object[] { packageName, path });      
   }

   @Override
   protected void logPropsMissingError(String portAlias) throws DynamicVariablesException {      
      DynamicVariablesLogger.logInfo(145, portAlias);
      throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(145, new Object[] { portAlias }));
   }
   
   @Override
   protected void logPortAliasAdded(String portAlias) throws DynamicVariablesException {      
      DynamicVariablesLogger.logInfo(146, portAlias);      
   }
}
