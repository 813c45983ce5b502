/*
 * Writes HTTP listener definitions into each package's listener config file from grouped
 * properties, then passes the file to the inherited IData XML processing. process splits the input
 * by package and then by port alias. For each package it either creates the missing file from a
 * template, with one listener per alias, or appends the aliases the existing file lacks. Only
 * after that does it register one record per remaining alias and call processIDataXML. loadProps
 * fills defaults and normalises the access mode before a template is filled, and
 * updateTemplateAccessMode and postProcess turn that mode into the listener's access record.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesConfig;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.talrero.is.dynamicvariables.DynamicVariablesLogger;
import com.talrero.is.dynamicvariables.DynamicVariablesRecord;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.StringSet;

import java.io.File;
import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Subclasses change the template, type name, listener key prefix and log messages by overriding
 * the protected methods at the bottom.
 */
public class HTTPPortDynamicVariablesProcessor extends ListenerDynamicVariablesProcessor {
   
   /**
    * Each key is read from one port alias's properties, and loadProps writes its paired default
    * only when the key is absent.
    */
   public static final String BACKLOG_KEY = "maxQueue";
   
   protected static final String BACKLOG_DEFAULT = "200";   
   
   public static final String KEEP_ALIVE_TIMEOUT_KEY = "keepAliveTimeout";
   
   protected static final String KEEP_ALIVE_TIMEOUT_DEFAULT = "20000";
   
   public static final String ENABLED_KEY = "enabled";
   
   protected static final String ENABLED_DEFAULT = "false";      
   
   public static final String THREADPOOL_KEY = "threadPool";
   
   protected static final String THREADPOOL_DEFAULT = "false";   
   
   public static final String MIN_THREAD_KEY = "minThread";
   
   protected static final String MIN_THREAD_DEFAULT = "1";
   
   public static final String MAX_THREAD_KEY = "maxThread";
   
   protected static final String MAX_THREAD_DEFAULT = "5";
   
   public static final String THREAD_PRIORITY_KEY = "threadPriority";
   
   protected static final String THREAD_PRIORITY_DEFAULT = "5";
   
   public static final String PORT_DESCRIPTION_KEY = "portDescription";
   
   /**
    * loadProps appends the upper-cased type and the port to this text, giving for example
    * "Integration Server HTTP port: 5555".
    */
   protected static final String PORT_DESCRIPTION_DEFAULT = "Integration Server ";
   
   public static final String ACCESS_MODE_KEY = "access";
   
   /**
    * loadProps maps the access value: only "allow", in any case, becomes "include", and every
    * other value, this default included, ends up "exclude".
    */
   protected static final String ACCESS_MODE_DEFAULT = "exclude";
   
   /**
    * Also the search key that matches listener entries in the config file, and the field
    * checkIfNewAliasRequired compares against each alias.
    */
   public static final String PORT_ALIAS_KEY = "portAlias";        
   
   public static final String PORT_NUMBER_KEY = "port";

   
   @Override
   public void process(Properties p) throws DynamicVariablesException {
      // Top-level grouping gives one Properties per package, and each is grouped again below by
      // port alias.
      Map<String, Properties> pkgsAndProps = DynamicVariablesHelper.groupProperties(p);      
      DynamicVariablesConfig config = null;

      Set<String> pkgs = pkgsAndProps.keySet();
      
      for (String pkg : pkgs) {
         Properties propsPerPkg = pkgsAndProps.get(pkg);         
         Map<String, Properties> portAliasAndProps = DynamicVariablesHelper.groupProperties(propsPerPkg);
         
         File f = getListenerCfgFile(pkg);
         // Creating the file and appending new aliases exclude each other, because a freshly
         // created file already holds every alias that has a port. Both calls may remove aliases
         // without a port from portAliasAndProps, which is why the records below are built
         // afterwards.
         if (!checkIfFileRequired(f, portAliasAndProps, pkg))
            checkIfNewAliasRequired(f, portAliasAndProps, pkg);
         
         // Describes the file as IData XML whose "listeners" record holds entries matched by their
         // portAlias field.
         config = new DynamicVariablesConfig(f);
         config.setIData(true);
         config.setRecordKey("listeners");
         config.setSearchIData(true);
         config.setSearchKey(PORT_ALIAS_KEY);
         
         Set<String> portAliases = portAliasAndProps.keySet();
         
         // One record per alias still in the map, keyed by the alias.
         for (String portAlias : portAliases) {
            DynamicVariablesRecord rec = new DynamicVariablesRecord(portAlias, portAliasAndProps.get(portAlias));                     
            config.addDynamicVariablesRecord(rec);
         }
        
         super.processIDataXML(config);
      }      
   }

   /**
    * Builds a new config file when cfgFile is absent and returns true; when the file exists it
    * returns false without touching it. The first alias's filled template becomes the root
    * document, and each later one is merged in with addNewAlias. An alias whose Properties is null
    * aborts the whole package through the exception logPropsMissingError throws.
    */
   @Override
   protected boolean checkIfFileRequired(File cfgFile, Map<String, Properties> portsAndProps, String packageName) throws DynamicVariablesException {
      boolean rc = false;
      
      if (!cfgFile.exists()) {
         rc = true;
         // Creates the package directory so save can write into it even when it does not exist
         // yet.
         cfgFile.getParentFile().mkdirs();
         
         Set<String> portAliases = portsAndProps.keySet();
         IData cfgData = null;
         // Removals are collected here and applied after the loop, since the loop walks this map's
         // own key set.
         Set<String> portAliasesToRemove = new HashSet<String>();
         
         logConfigCreated(packageName, cfgFile.getAbsolutePath());
         
         for (String portAlias : portAliases) {
            Properties tmpProps = portsAndProps.get(portAlias);
            
            if (tmpProps != null) {
               // "N/A" marks an absent port, so the alias is skipped and later dropped instead of
               // failing the run.
               String portNumber = tmpProps.getProperty(PORT_NUMBER_KEY, "N/A");
               if (portNumber.equals("N/A")){
                  System.out.println("Port Number Missing for Injected Port");
                  portAliasesToRemove.add(portAlias);
               } else {                  
                  // loadProps runs first so that defaults exist before substitution and the access
                  // property already reads "include" or "exclude" when passed to
                  // updateTemplateAccessMode.
                  this.loadProps(tmpProps, portAlias, packageName, portNumber);
                  IData template = getXMLDataTemplate();
                  updateTemplateAccessMode(template, tmpProps.getProperty(ACCESS_MODE_KEY, ACCESS_MODE_DEFAULT));
                  IData alias = DynamicVariablesHelper.substituteRequiredValues(template, tmpProps);
                  
                  if (cfgData == null) {
                     cfgData = alias;
                  } else {
                     addNewAlias(cfgData, alias);
                  }                  
               }
            } else {               
               logPropsMissingError(portAlias);
            }
         }
         
         for (String portAlias : portAliasesToRemove) {
            portsAndProps.remove(portAlias);
         }
         save(cfgData, cfgFile);
      }
      
      return rc;
   }

   /**
    * Appends a listener built from the template for each alias that no entry under "listeners"
    * names in its portAlias field, then saves the file. If the file has no "listeners" record,
    * nothing is changed or saved. Aliases that are already present are left as they are, even when
    * their properties carry no port.
    */
   @Override
   protected void checkIfNewAliasRequired(File cfgFile, Map<String, Properties> portsAndProps, String packageName) throws DynamicVariablesException {
      IData cfg = readConfigFile(cfgFile).getIData();
   
      IData listeners = null;
      IDataCursor cursor = cfg.getCursor();      
      if (cursor.first("listeners"))
         listeners = (IData) cursor.getValue();
      
      if (listeners != null) {         
         Set<String> portAliases = portsAndProps.keySet();
         Set<String> portAliasesToRemove = new HashSet<String>();
         
         for (String portAlias : portAliases) {
            boolean found = false;
            
            // A fresh cursor per alias makes each search start from the first listener, so the
            // scan costs aliases times listeners.
            IDataCursor lisCursor = listeners.getCursor();
            
            while (lisCursor.next()) {
               IData lis = (IData) lisCursor.getValue();         
               IDataCursor cur = lis.getCursor();
               // Entries without a portAlias field never match.
               if (cur.first(PORT_ALIAS_KEY)) {
                  String key = (String) cur.getValue();
                  if (key.equals(portAlias)) {
                     found = true;
                     cur.destroy();
                     break;
                  }
               }
               
               cur.destroy();
            }            
            
            if (!found) {               
               Properties tmpProps = portsAndProps.get(portAlias);
               
               if (tmpProps != null) {
                  String portNumber = tmpProps.getProperty(PORT_NUMBER_KEY, "N/A");
                  if (portNumber.equals("N/A")){
                     System.out.println("Port Number Missing for Injected Port");
                     portAliasesToRemove.add(portAlias);
                  } else {                     
                     IData template = getXMLDataTemplate();
                     
                     this.loadProps(tmpProps, portAlias, packageName, portNumber);
                     updateTemplateAccessMode(template, tmpProps.getProperty(ACCESS_MODE_KEY, ACCESS_MODE_DEFAULT));
                     
                     DynamicVariablesHelper.substituteRequiredValues(template, tmpProps);
                     addNewAlias(cfg, template);
                     
                     logPortAliasAdded(portAlias);
                  }
               } else {
                  logPropsMissingError(portAlias);
               }
            }            
         }
         
         // Applied after the loop for the same reason as in checkIfFileRequired.
         for (String portAlias: portAliasesToRemove) {
            portsAndProps.remove(portAlias);
         }
         
         save(cfg, cfgFile);
      }
   }
   
   /**
    * Fills one alias's Properties in place. It writes the alias and package name, then for each
    * listener setting keeps a supplied value or writes the default. For access, "allow" or "ALLOW"
    * becomes "include", and anything else, an absent value included, becomes "exclude". The
    * caller's map holds this same object, so the changes stay visible after the call.
    */
   protected void loadProps(Properties props, String portAlias, String packageName, String portNumber) {
      props.setProperty(PORT_ALIAS_KEY, portAlias);
      props.setProperty("pkg", packageName);
      
      // With type "http" and port "5555" and no supplied description, the result is "Integration
      // Server HTTP port: 5555".
      props.setProperty(PORT_DESCRIPTION_KEY, props.getProperty(PORT_DESCRIPTION_KEY, 
                                                                PORT_DESCRIPTION_DEFAULT +  getType().toUpperCase(Locale.ROOT) + " port: " + portNumber));
      props.setProperty(ENABLED_KEY, props.getProperty(ENABLED_KEY, ENABLED_DEFAULT));
      props.setProperty(KEEP_ALIVE_TIMEOUT_KEY, props.getProperty(KEEP_ALIVE_TIMEOUT_KEY, KEEP_ALIVE_TIMEOUT_DEFAULT));
      props.setProperty(BACKLOG_KEY, props.getProperty(BACKLOG_KEY, BACKLOG_DEFAULT));
      props.setProperty(THREADPOOL_KEY, props.getProperty(THREADPOOL_KEY, THREADPOOL_DEFAULT));
      props.setProperty(MAX_THREAD_KEY, props.getProperty(MAX_THREAD_KEY, MAX_THREAD_DEFAULT));
      props.setProperty(MIN_THREAD_KEY, props.getProperty(MIN_THREAD_KEY, MIN_THREAD_DEFAULT));
      props.setProperty(THREAD_PRIORITY_KEY, props.getProperty(THREAD_PRIORITY_KEY, THREAD_PRIORITY_DEFAULT));
      
      String accessMode = props.getProperty(ACCESS_MODE_KEY, ACCESS_MODE_DEFAULT);
      
      props.setProperty(ACCESS_MODE_KEY, accessMode.equalsIgnoreCase("allow") ? "include" : "exclude");
   }

   /**
    * Brings each listener's access record in line with the access property of its
    * dynamic-variables record. For each record it finds the listener by alias and builds the
    * access key from the key root, the port and an optional bind address. It rewrites the
    * "default" mode and the "nodes" list only when the mode differs. Records whose listener or
    * access entry is not found, or that give no access mode, are skipped.
    */
   protected void postProcess(IData data, DynamicVariablesConfig config) {
      IDataCursor cursor = data.getCursor();
      IData accessRecord = IDataUtil.getIData(cursor, "access");
      
      if (accessRecord == null) return; // Configuration Error

      // For each record in the config, get port attributes for that record, then apply security
      for (Map.Entry<String, DynamicVariablesRecord> entry: config.getDynamicVariablesRecords().entrySet()) {
         DynamicVariablesRecord dynamicRecord = entry.getValue();
         Properties properties = dynamicRecord.getProperties();
         String newAccessMode = properties.getProperty("access");
         Map.Entry<String, String> portInfo = findValuesByPortAlias(data, entry.getKey());
         String portNumber = portInfo.getKey();
         String bindAddress = portInfo.getValue();
    
         if (portNumber == null || bindAddress == null || newAccessMode == null)
           continue; // listener not found or no access mode given
        
         // Accepts raw allow/deny as well as values loadProps already turned into include/exclude.
         // Matching here is case-sensitive, unlike in loadProps.
         if ("allow".equals(newAccessMode)) {
            newAccessMode = "include";
         } else if ("deny".equals(newAccessMode)) {
            newAccessMode = "exclude";
         }
        
         String listenerKey;
         if (!bindAddress.isEmpty()) {
            listenerKey = getListenerKeyRoot() + portNumber + "@" + bindAddress; 
         } else {
            listenerKey = getListenerKeyRoot() + portNumber;
         }
         IData listenerAccess = IDataUtil.getIData(accessRecord.getCursor(), listenerKey);
        
         if (listenerAccess == null) continue; // no access record for this listener, ignore this record

         IDataCursor listenerCursor = listenerAccess.getCursor();
         String oldAccessMode = IDataUtil.getString(listenerCursor, "default");
        
         // If the mode has been modified, update the listener access record.
         if (!newAccessMode.equals(oldAccessMode)) {
            // Changing the mode also replaces the whole "nodes" list: exclude mode gets the
            // thirteen services inserted below, and include mode gets an empty list.
            IDataUtil.put(listenerCursor, "default", newAccessMode);
            
            // if we are switching to exclude mode, make sure default exclude rules are there
            StringSet stringSet = new StringSet();
            if ("exclude".equals(newAccessMode)) {
               stringSet.insert("wm.server:disconnect");
               stringSet.insert("wm.server.csrfguard:replaceSpecialCharacters");
               stringSet.insert("wm.server:ping");
               stringSet.insert("wm.server.tx:end");
               stringSet.insert("wm.server:getClusterNodes");
               stringSet.insert("wm.server:getServerNodes");
               stringSet.insert("wm.server.csrfguard:isCSRFGuardEnabled");
               stringSet.insert("wm.server:noop");
               stringSet.insert("wm.server.csrfguard:getCSRFSecretToken");
               stringSet.insert("wm.server.tx:execute");
               stringSet.insert("wm.server.tx:start");
               stringSet.insert("wm.server:connect");
               stringSet.insert("wm.server.tx:restart");
            }
            IDataUtil.put(listenerCursor, "nodes", stringSet);
         }
        
         listenerCursor.destroy();
      } 
    
      cursor.destroy();
   }
   
   /**
    * Prepares the template's access entry, keyed by the listener key root plus the literal
    * "%port%" placeholder. Only include or allow, in any case, changes it, setting default include
    * with an empty node list. Any other mode leaves the entry as loaded, and a template lacking
    * either record is left alone.
    */
   protected void updateTemplateAccessMode(IData template, String accessMode) {
      IDataCursor cursor = template.getCursor();
      IData accessRecord = IDataUtil.getIData(cursor, "access");
      
      if (accessRecord == null) return; // Configuration Error
    
      // Only the include mode changes the template's access record
      IData listenerAccess = IDataUtil.getIData(accessRecord.getCursor(), getListenerKeyRoot() + "%port%");
      
      if (listenerAccess == null) return;
      
      // Now update the include and exclude rules for the access record
      IDataCursor listenerCursor = listenerAccess.getCursor();
      if (accessMode.equalsIgnoreCase("include") || accessMode.equalsIgnoreCase("allow")) {
         IDataUtil.put(listenerCursor,"default", "include");
         IDataUtil.put(listenerCursor,"nodes", new StringSet());
      }
   }

   /**
    * Helper method, find listener with a particular alias and return its port number
    *
    * @param data
    * @param targetPortAlias
    * @return Map.Entry{String, String} Entry is null if there is no listeners record; key and value are null if the alias is not found. Key is port number, and value is bind address
    */
   protected Map.Entry<String, String> findValuesByPortAlias(IData data, String targetPortAlias) {
      IDataCursor cursor = data.getCursor();
      IData listenersRecord = IDataUtil.getIData(cursor, "listeners");
      cursor.destroy();

      if (listenersRecord == null) return null;

      // Iterate over all listeners
      IDataCursor listenersCursor = listenersRecord.getCursor();
      while (listenersCursor.next()) {
         String listenerKey = listenersCursor.getKey();

         // Get the listener document (corresponding to the listener key, e.g. HTTPListener@2700)
         IData listenerRecord = IDataUtil.getIData(listenersCursor, listenerKey);
         if (listenerRecord != null) {

            // Get the portAlias from the listener document
            IDataCursor listenerCursor = listenerRecord.getCursor();
            String portAlias = IDataUtil.getString(listenerCursor, "portAlias");
            
            // Is that portAlias equal to the portAlias we are looking for?
            if (targetPortAlias.equals(portAlias)) {
               // match found. Return the associate listener port.
               String portNumber = IDataUtil.getString(listenerCursor, "port");
               String bindAddress = IDataUtil.getString(listenerCursor, "bindAddress");
               listenerCursor.destroy();
               // A missing bind address is returned as an empty string, so postProcess builds the
               // key without the "@" suffix.
               return new AbstractMap.SimpleEntry<>(portNumber, (bindAddress == null ? "" : bindAddress));
            }
            listenerCursor.destroy();
         }
      }
      listenersCursor.destroy();

      return new AbstractMap.SimpleEntry<>(null, null);
   }
   
   @Override
   protected IData getXMLDataTemplate() throws DynamicVariablesException {
      // Names the template file for this listener type, which is loaded through the inherited
      // loader; the HTTPS subclass swaps the name.
      return getXMLDataTemplate("HTTP_Port_Template.xml");      
   }

   /**
    * loadProps upper-cases this into the default port description.
    */
   public String getType() {
      return "http";
   }

   /**
    * Prefix for the listener access keys used by postProcess and updateTemplateAccessMode.
    */
   protected String getListenerKeyRoot() {
      return "HTTPListener@";
   }
   
   protected void logConfigCreated(String packageName, String path) {
      DynamicVariablesLogger.logInfo(144, new Object[] { packageName, path });      
   }

   /**
    * Logs and then throws, so a null Properties for an alias stops processing of that package and
    * of every package after it.
    */
   protected void logPropsMissingError(String portAlias) throws DynamicVariablesException {      
      DynamicVariablesLogger.logInfo(142, portAlias);
      throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(142, new Object[] { portAlias }));
   }
   
   protected void logPortAliasAdded(String portAlias) throws DynamicVariablesException {      
      DynamicVariablesLogger.logInfo(143, portAlias);      
   }
}
