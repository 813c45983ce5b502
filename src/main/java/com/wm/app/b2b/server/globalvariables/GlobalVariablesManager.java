/*
 * Manages server-wide named variables, each with a key, a value and a secure flag, kept in the
 * shared GlobalVariables store and persisted as an XML document at config/globalVariables.cnf
 * under a root directory. Variables scoped to a package are handed to PackageVariablesManager
 * whenever a non-empty package name is given. A single instance is built by initialize or
 * initializeOffline, which load the server file and then the package files; getInstance returns
 * null until then and again after shutdown. Server-level add, edit and remove calls validate
 * input, change the in-memory store and rewrite the whole file. The class also resolves lookups
 * with scope prefixes, imports and exports XML, and expands ${name} placeholders in strings.
 */
package com.wm.app.b2b.server.globalvariables;

import com.talrero.is.util.IDataArray;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.globalvariables.resources.GlobalVariablesExceptionBundle;
import com.wm.app.b2b.server.ns.NamespaceManager;
import com.wm.data.IData;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Config;
import com.wm.util.GlobalVariables;
import com.wm.util.PackageVariables;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.text.UUID;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class GlobalVariablesManager {

	/**
	 * Singleton set by the initialize methods and cleared by shutdown; reads and writes go through
	 * synchronized static methods, except in shutdown.
	 */
	private static GlobalVariablesManager instance;
	
	private static final String FILE_SEPARATOR = System.getProperty("file.separator");

	/**
	 * Absolute path of the server-level XML file; built once in the constructor and reused by
	 * every save.
	 */
	private String configFile;
	
	private GlobalVariables globalVariables;
	
	private PackageVariablesManager packageVariablesManager;
	
	/**
	 * Order matters here: the path must be set before loadCnfFile reads it, and server variables
	 * are loaded before package files.
	 */
	private GlobalVariablesManager(File rootDir) throws IOException,PasswordManagerException  {
		this.packageVariablesManager = new PackageVariablesManager();
		globalVariables = GlobalVariables.getInstance();
		StringBuilder sb = new StringBuilder();
		configFile = sb.append(rootDir).append(FILE_SEPARATOR).append("config").append(FILE_SEPARATOR)
				.append("globalVariables.cnf").toString();
		loadCnfFile();
		packageVariablesManager.loadCnfFiles();
	}



	/**
	 * Only the first call builds the instance; later calls keep the existing one until shutdown
	 * sets it to null.
	 */
	public static synchronized void initialize()
			throws IOException, PasswordManagerException {
		if (null == instance) {
			instance = new GlobalVariablesManager(Server.getHomeDir());
		}
	}	
	
	public static synchronized void initializeOffline(File rootDir)throws IOException, PasswordManagerException {
		if (null == instance) {
			instance = new GlobalVariablesManager(rootDir);
			// Offline start also points the outbound password administrator at rootDir/config,
			// which the server start in initialize does not do.
			OutboundPasswordAdministrator.initWithAbsolutePathnames(new File(rootDir, "config"));
		}
	}
	
	public static synchronized GlobalVariablesManager getInstance() {
		return instance;
	}

	private void loadCnfFile() throws IOException, PasswordManagerException {
		File configFile = new File(this.configFile);
		// A file that is empty or absent is created (createNewFile leaves an existing empty file
		// alone) and nothing is loaded, so startup with no file yields no server variables.
		if (configFile.length()==0 || !configFile.exists()) {
			configFile.createNewFile();
		}else{
			IDataXMLCoder coder = new IDataXMLCoder();
			IData data = null;
			data = coder.readFromFile(configFile);
			if (data != null) {
				populateGlobalVariables(data);
			}
		}
	}

	/**
	 * Expects a top-level "globalVariables" array of entries with key, value and isSecure; a
	 * missing array adds nothing, and each entry is stored through putFromFile.
	 */
	public void populateGlobalVariables(IData idata)  throws IOException, PasswordManagerException{
		IDataMap idataMap = new IDataMap(idata);
		IData[] glList = idataMap.getAsIDataArray("globalVariables");
		if (glList != null) {
			for (IData gv : glList) {
				IDataMap gvMap = new IDataMap(gv);
				String key = gvMap.getAsString("key");
				String value = gvMap.getAsString("value");
				boolean isSecure = gvMap.getAsBoolean("isSecure");
				globalVariables.putFromFile(key, value, isSecure);
			}
		}
	}

	/**
	 * Unmasked list wrapped under "globalVariables"; this is the document saveSettings writes to
	 * disk.
	 */
	public IData getGlobalVariables(){
		IDataMap dataMap = new IDataMap();
		dataMap.put("globalVariables", this.getGlobalVariablesList(false).toIDataArray());
		return dataMap.getIData();
	}
	
	/**
	 * When maskSecureValues is true, secure entries carry "*****" instead of their value; isSecure
	 * is stored as the text "true" or "false".
	 */
	private IDataArray getGlobalVariablesList(boolean maskSecureValues) {
		IDataArray globalVariablesList = new IDataArray();
		String[] keyList = globalVariables.listKeys();
		for(String key : keyList) {
			GlobalVariables.GlobalVariableValue valObj = globalVariables.get(key);
			IDataMap globalVariable = new IDataMap();
			globalVariable.put("key", key);
			if (valObj.isSecure() && maskSecureValues) {
				globalVariable.put("value", "*****");
			} else {
				globalVariable.put("value", valObj.getValue());
			}
			globalVariable.put("isSecure", Boolean.toString(valObj.isSecure()));
			if (Server.isMultiWorkspace) {
			   // The workspace id is the caller's current one, so every entry in one call gets the
			   // same id.
			   globalVariable.put("workspaceId", InvokeState.getCurrentState().getWorkspaceIdOrRoot());	
			}
			globalVariablesList.add(globalVariable);
		}
		return globalVariablesList;
	}

	/**
	 * Gathers server variables, then package variables of every custom package in the default
	 * workspace, then those of each extra workspace when several exist.
	 */
	public IData[] listGlobalVariables() {
		IDataArray globalVariables = new IDataArray();
		globalVariables.addAll(getGlobalVariablesList(false));
		Resources resources =Server.getResources();
		// list global variables of packages for default workspace
		String[] packageNames = resources.getCustomPackageList();
		for (String packageName : packageNames) {
			globalVariables.addAll(packageVariablesManager.getPackageVariablesList(packageName,true,false));
        }
		// list global variables of packages for non-default workspaces
		if(Server.isMultiWorkspace) {
			String[] workspaces = NamespaceManager.getWorkspaces();
			InvokeState invokeState = InvokeState.getCurrentState();
			String callerWorkspaceId = invokeState.getWorkspaceIdOrRoot();
			for(String workspaceId: workspaces) {
				// Package lists depend on the workspace set on the shared invoke state, so it is
				// switched per workspace and the caller's id is put back at the end.
				invokeState.setWorkspaceId(workspaceId);
				String[] workspacePackageNames = resources.getCustomPackageList();
				for (String packageName : workspacePackageNames) {
					globalVariables.addAll(packageVariablesManager.getPackageVariablesList(packageName,true,false));
		        }
			}
			invokeState.setWorkspaceId(callerWorkspaceId);
		}
		return globalVariables.toIDataArray();
	}

	public IData[] listGlobalVariables(String packageName) {
		return packageVariablesManager.getPackageVariablesList(packageName,false,false).toIDataArray();
	}

	public void addGlobalVariable(String key, String value, boolean isSecure)
			throws PasswordManagerException, IOException, GlobalVariablesException {
		addGlobalVariable(null, key, value, isSecure);
	}
	
	/**
	 * Null or empty keys are rejected first; a secure variable may have a null value, which
	 * becomes "" so the length check can run, while a plain variable may not.
	 */
	public void addGlobalVariable(String packageName, String key, String value, boolean isSecure)
			throws PasswordManagerException, IOException, GlobalVariablesException {
		isKeyEmpty(key);
		if (!isSecure) {
			isValueNull(value);
		} else {
			if (null == value) {
				value = "";
			}
		}
		validateKeyForInvalidChars(key);
		validateKeyValueLength(key, value);
		if (StringUtils.isNotEmpty(packageName)) {
			packageVariablesManager.addPackageVariable(packageName, key, value, isSecure);
		} else {
			GlobalVariables.GlobalVariableValue valObj = globalVariables.get(key);
			if (valObj != null) {
			   // Adding never overwrites: an existing server key fails with
			   // ERROR_GL_ALREADY_EXISTS, and editGlobalVariable is the path for changes.
			   throw new GlobalVariablesException(GlobalVariablesExceptionBundle.class, 
	                    GlobalVariablesExceptionBundle.ERROR_GL_ALREADY_EXISTS, null, new Object[] { key });
			}else{
				saveGlobalVariable(key, value, isSecure);
			}
		}
		
	}

	/**
	 * Only the map's values are used, each needing "key", "value" and "isSecure" entries; a
	 * missing isSecure reads as false. No validation or duplicate check runs, existing keys are
	 * overwritten, and the file is written once after all puts.
	 */
	public void addGlobalVariables(Map<String,Map<String,String>> globalVariablesMap) throws PasswordManagerException, IOException, GlobalVariablesException {
		for(Map<String,String> variable : globalVariablesMap.values()) {
			globalVariables.put(variable.get("key"), variable.get("value"), Boolean.valueOf(variable.get("isSecure")));
		}
		saveSettings();
	}
	
	public void editGlobalVariable(String key, String value, boolean isSecure)
			throws IOException, PasswordManagerException, GlobalVariablesException {
		editGlobalVariable(null, key, value, isSecure);
	}	
	
	/**
	 * Unlike add, the key is not checked for emptiness, and the server key must already exist.
	 */
	public void editGlobalVariable(String packageName, String key, String value, boolean isSecure)
			throws IOException, PasswordManagerException, GlobalVariablesException {
		if (!isSecure) {
			isValueNull(value);
		} else {
			if (null == value) {
				value = "";
			}
		}
		validateKeyForInvalidChars(key);
		validateKeyValueLength(key, value);
		if (StringUtils.isNotEmpty(packageName)) {
			packageVariablesManager.editPackageVariable(packageName, key, value, isSecure);
		} else {
			GlobalVariables.GlobalVariableValue valObj = globalVariables.get(key);
			if (valObj == null) {
			   throw new GlobalVariablesException(GlobalVariablesExceptionBundle.class, 
                       GlobalVariablesExceptionBundle.ERROR_GL_DOES_NOT_EXIST, null, new Object[] { key });
			} else {
				// Editing the secure key is not allowed, 
				// i.e. you can't change a secure variable to non secure or other way around
				if (valObj.isSecure() != isSecure) {
					throw new GlobalVariablesException(GlobalVariablesExceptionBundle.class, 
							GlobalVariablesExceptionBundle.ERROR_SECURE_NOT_EDITABLE, null);
				}
				saveGlobalVariable(key, value, isSecure);
			}
		}
	}
	
	/**
	 * Same checks as editGlobalVariable, but a server-level change stays in memory only; the file
	 * catches up at the next write by saveSettings.
	 */
	public void editGlobalVariableWithoutSave(String packageName, String key, String value, boolean isSecure) throws IOException, PasswordManagerException, GlobalVariablesException {
		if (!isSecure) {
			isValueNull(value);
		} else {
			if (null == value) {
				value = "";
			}
		}
		validateKeyForInvalidChars(key);
		validateKeyValueLength(key, value);
		if (StringUtils.isNotEmpty(packageName)) {
				packageVariablesManager.editPackageVariableWithoutSave(packageName, key, value, isSecure);
		
		} else {
			GlobalVariables.GlobalVariableValue valObj = globalVariables.get(key);
			if (valObj == null) {
			   throw new GlobalVariablesException(GlobalVariablesExceptionBundle.class, 
                       GlobalVariablesExceptionBundle.ERROR_GL_DOES_NOT_EXIST, null, new Object[] { key });
			} else {
				// Editing the secure key is not allowed, 
				// i.e. you can't change a secure variable to non secure or other way around
				if (valObj.isSecure() != isSecure) {
					throw new GlobalVariablesException(GlobalVariablesExceptionBundle.class, 
							GlobalVariablesExceptionBundle.ERROR_SECURE_NOT_EDITABLE, null);
				}
				globalVariables.put(key, value, isSecure);
			}
		}
	}
	
	/**
	 * Updates memory before writing, because saveSettings serialises the store's current contents
	 * rather than the single change.
	 */
	private void saveGlobalVariable(String key, String value, boolean isSecure)
			throws PasswordManagerException, IOException {
		globalVariables.put(key, value, isSecure);
		saveSettings();
	}

	public void removeGlobalVariable(String key)
			throws IOException, PasswordManagerException, GlobalVariablesException {
		removeGlobalVariable(null, key);
	}
	
	public void removeGlobalVariable(String packageName, String key)
			throws IOException, PasswordManagerException, GlobalVariablesException {
		if (StringUtils.isNotEmpty(packageName)) {
			packageVariablesManager.removePackageVariable(packageName, key);
		} else {
			// Removal happens before the existence check, so a missing key only raises
			// ERROR_GL_DOES_NOT_EXIST and skips the save.
			GlobalVariables.GlobalVariableValue valObj = globalVariables.remove(key);
			if (null == valObj) {
		          throw new GlobalVariablesException(GlobalVariablesExceptionBundle.class, 
		                       GlobalVariablesExceptionBundle.ERROR_GL_DOES_NOT_EXIST, null, new Object[] { key });
		    } else {
				saveSettings();
			}
		}
	}

	public GlobalVariables.GlobalVariableValue getGlobalVariableValue(String key) throws PasswordManagerException, GlobalVariablesException {
		return  getGlobalVariableValue(null, key);
	}
	
	/**
	 * A "server:" prefix searches only server variables and "package:" only the given package;
	 * with no prefix, a non-empty package name is tried first and the server store is the
	 * fallback. For example "server:timeout" looks up "timeout" in the server store even when the
	 * package defines it too.
	 */
	public GlobalVariables.GlobalVariableValue getGlobalVariableValue(String packageName, String key) throws PasswordManagerException, GlobalVariablesException {
		GlobalVariables.GlobalVariableValue valObj = null;
		if (key.startsWith("server:")) {
			String realKey = key.replaceFirst("server:", "");
		    valObj = globalVariables.get(realKey);
		} else if (key.startsWith("package:")) {
			String realKey = key.replaceFirst("package:", "");
			valObj = packageVariablesManager.getPackageVariableValue(packageName, realKey);
		} else {
			if (StringUtils.isNotEmpty(packageName)) {
				valObj = packageVariablesManager.getPackageVariableValue(packageName, key);
				if (valObj != null) {
					return valObj;
				}
			}
			valObj = globalVariables.get(key);
		}
		if (null == valObj) {
	          throw new GlobalVariablesException(GlobalVariablesExceptionBundle.class, 
	    				  GlobalVariablesExceptionBundle.ERROR_GL_DOES_NOT_EXIST, null, new Object[] { key });
		} 
		return valObj;
	}
	
	public boolean globalVariableExists(String key) {
		return globalVariables.keyExists(key);
	}
	
	/**
	 * Rewrites the whole file from getGlobalVariables each time, replacing what was there.
	 */
	private void saveSettings() throws IOException {
		IDataXMLCoder coder = new IDataXMLCoder();
		File configFile = new File(this.configFile);
		coder.writeToFile(configFile,getGlobalVariables());
	}

	/**
	 * Clears the shared store and the singleton, so a later initialize builds and loads a fresh
	 * instance.
	 */
	public static void shutdown() {
		GlobalVariables.shutdown();
		instance.globalVariables = null;
		instance.configFile = null;
		instance = null;
	}


	/**
	 * Both limits allow exactly 255 characters; 256 is rejected, and the key is checked before the
	 * value.
	 */
	private void validateKeyValueLength(String key, String value) throws GlobalVariablesException {
		if (key.length() > 255) {
			throw new GlobalVariablesException(GlobalVariablesExceptionBundle.class, 
                                               GlobalVariablesExceptionBundle.ERROR_KEY_LENGTH, null);
		}
		if (value.length() > 255) {
			throw new GlobalVariablesException(GlobalVariablesExceptionBundle.class, 
					                           GlobalVariablesExceptionBundle.ERROR_VALUE_LENGTH, null);
		}
	}
	
	private void validateKeyForInvalidChars(String oldString) throws GlobalVariablesException {
		// The pattern is an alternation of single characters, so replacing the first match changes
		// the string whenever any listed character appears. For example "my-key" becomes "mykey",
		// which differs, and the call throws; letters, digits, "." and "_" pass.
		String invalidCharactres = "\\?|\\~|`|\\!|@|#|\\$|\\%|\\^|\\&|\\*|\\(|\\)|\\-|\\+|=|\\{|\\}|\\||\\[|\\]|\\\\|:|\"|;|'|\\<|\\>|,|/";
		String newString = oldString.replaceFirst(invalidCharactres, "");
		if (!oldString.equals(newString)) {
			throw new GlobalVariablesException(GlobalVariablesExceptionBundle.class, 
                                               GlobalVariablesExceptionBundle.ERROR_INVALID_CHARS, null,
                                               new Object[] { "? ~ ` ! @ # $ % ^ & * ( ) - + = { } | [ ] \\ : \" ; ' < > , /" });
		}
	}
	
    private void isKeyEmpty(String key) throws GlobalVariablesException {
        if (key == null || key.length() == 0) {
            throw new GlobalVariablesException(GlobalVariablesExceptionBundle.class, 
                                               GlobalVariablesExceptionBundle.ERROR_KEY_NULL, null);
        }
    }
	
	private void isValueNull(String value) throws GlobalVariablesException {
		if (value == null) {
			throw new GlobalVariablesException(GlobalVariablesExceptionBundle.class, 
                                               GlobalVariablesExceptionBundle.ERROR_VALUE_NULL, null);
		}
	}
	
	/**
	 * Loads or reloads one package's variable file, for example when that package is loaded.
	 */
	public void processPackage(String packageName) throws PasswordManagerException, IOException {
		packageVariablesManager.loadPackageCnfFile(packageName);
	}
	
	public void removePackage(String packageName) {
		packageVariablesManager.removePackage(packageName);
	}
	
    /**
     * A null stream does nothing. Package imports are delegated; a server-level import first
     * empties the store, so the result holds exactly the entries in the file.
     */
    public void importGlobalVariablesFromFile(String packageName, InputStream fileContent) throws IOException, PasswordManagerException, GlobalVariablesException {
    	if (fileContent != null) {
    		if (StringUtils.isNotEmpty(packageName)) {
    			packageVariablesManager.importPackageCnfFile(packageName, fileContent);
    		} else {
	    		globalVariables.removeAll();
	    		IDataXMLCoder coder = new IDataXMLCoder();
	    		IData data = coder.decode(fileContent);
	    		IDataMap idataMap = new IDataMap(data);
	    		IData[] glList = idataMap.getAsIDataArray("globalVariables");
	    		if (glList != null) {
	    			for (IData gv : glList) {
	    				IDataMap gvMap = new IDataMap(gv);
	    				String key = gvMap.getAsString("key");
	    				String value = gvMap.getAsString("value");
	    				boolean isSecure = gvMap.getAsBoolean("isSecure");
	    				globalVariables.put(key, value, isSecure);
	    				// secure values are written to the config file as handles, not as plain text
	    				if (isSecure) {
	    					gvMap.put("value", globalVariables.createHandle(key));
	    				}
	    			}
	    		}
	    		File configFileObj = new File(configFile);
	    		// The decoded document, with secure values swapped for handles, is written
	    		// directly instead of through saveSettings, so the file mirrors the imported
	    		// layout.
	    		coder.writeToFile(configFileObj, data);
    		}
    	}
    }

	/**
	 * Returns an in-memory stream holding the XML; callers read its bytes, and nothing is written
	 * to disk.
	 */
	public OutputStream exportGlobalVariablesToFile(String packageName) throws PasswordManagerException, IOException, GlobalVariablesException {
		IDataArray gvListToExport = null;
		if (StringUtils.isNotEmpty(packageName)) {
			// Package exports need an existing, non-system package; the two checks give different
			// error codes.
			if (PackageManager.getPackage(packageName) == null) {
		      throw new GlobalVariablesException(GlobalVariablesExceptionBundle.class, 
                     GlobalVariablesExceptionBundle.ERROR_INVALID_PACKAGE_NAME_EXPORT, null, new Object[] { packageName });
			}
			if (PackageManager.getPackage(packageName).isSystemPackage()) {
				throw new GlobalVariablesException(GlobalVariablesExceptionBundle.class, 
	                    GlobalVariablesExceptionBundle.ERROR_UNALLOWED_PACKAGE_NAME_EXPORT, null, new Object[] { packageName });
			}
			gvListToExport = packageVariablesManager.getPackageVariablesList(packageName,false,true);
		} else {
			// Server-level exports mask secure values, so an exported file never carries them in
			// clear text.
			gvListToExport = this.getGlobalVariablesList(true);
		}
		OutputStream baos = new ByteArrayOutputStream();
		IDataMap dataMap = new IDataMap();
		dataMap.put("globalVariables", gvListToExport.toIDataArray());
		new IDataXMLCoder().encode(baos,dataMap.getIData());
		return baos;
	}
	
	public String substituteVariables(String sourceString,String packageName,boolean maskPasswords) {
		String updatedString = sourceString;
	      if(sourceString != null  && sourceString.contains("${")) {
	         int end = 0;
	         
	         while(end <= sourceString.length()) {
	            // Searching always runs on the original string while replacements go to the copy,
	            // so inserted values are never scanned for further placeholders.
	            int start = sourceString.indexOf("${", end);
	            if(start < 0) {
	               return updatedString;
	            }

	            end = sourceString.indexOf("}", start);
	            // indexOf returns -1 when no "}" follows, which is below start, so an unclosed
	            // "${" ends the scan and returns what has been replaced so far.
	            if(end < start) {
	               return updatedString;
	            }

	            String var = sourceString.substring(start + 2, end);
				SubstitutedVariable sub = getSubstitutedValue(var,packageName);
	            // An unknown name aborts the whole substitution with an unchecked exception
	            // instead of leaving the placeholder in place.
	            if(sub == null) {
	               throw new RuntimeException("No substitution variable found with name " + var + " in source string:" + sourceString);
				} else if (sub.isSecure() && maskPasswords) {
					// String.replace changes every occurrence of the token, so a repeated
					// placeholder is resolved once and later matches find nothing to replace.
					updatedString = updatedString.replace("${" + var + "}", "*****");
				} else {
					updatedString = updatedString.replace("${" + var + "}", sub.subVar());
				}
	         }

	      }
	      return updatedString;
	}
	
	/**
	 * Lookup order is the package variable in the caller's workspace, then the server variable;
	 * secure values are decrypted and flagged so the caller can mask them.
	 */
	private SubstitutedVariable getSubstitutedValue(String variable,String packageName) {
		SubstitutedVariable subVar = null;
		if (variable != null) {
			// The hostname result is replaced if a package or server variable with this same name
			// exists.
			if (variable.equals("system:hostname")) {
				subVar = new SubstitutedVariable((getHostName()),false);
			}
			GlobalVariables.GlobalVariableValue varValue = PackageVariables.getInstance(InvokeState.getCurrentState().getWorkspaceIdOrRoot()).get(packageName,variable);
			if (varValue != null) {
				if (varValue.isSecure()) {
					subVar = new SubstitutedVariable(PackageVariables.getInstance(InvokeState.getCurrentState().getWorkspaceIdOrRoot()).getDecryptedValue(variable,packageName),true);
				} else {
					subVar = new SubstitutedVariable(varValue.getValue(),false);
				}
			} else {
				varValue = GlobalVariables.getInstance().get(variable);
				if (varValue != null) {
					if (varValue.isSecure()) {
						subVar = new SubstitutedVariable(GlobalVariables.getInstance().getDecryptedValue(variable),true);
					} else {
						subVar = new SubstitutedVariable(varValue.getValue(),false);
					}
				}
			}
		}
		return subVar;
	}	
	
	/**
	 * Uses the local host address; when it cannot be found, the error is logged and a name of "IS"
	 * plus 10 characters of a fresh UUID is used, so a different value may come back on each
	 * failed call.
	 */
	private String getHostName() {
		String hostName = null;
		try {
			hostName = Config.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			Server.logError(e);
		}
		if (hostName == null) {
		       hostName = "IS" + UUID.generate().substring(0, 10);
		}
		return hostName;
	}	


	private record SubstitutedVariable(String subVar, boolean isSecure) {
		/**
		 * Overrides the record accessor so a null value is substituted as an empty string rather
		 * than the text "null".
		 */
		public String subVar() {
			return Objects.requireNonNullElse(subVar, "");
		}
	}
}
