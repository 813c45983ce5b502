package com.wm.app.b2b.server.globalvariables;

import com.talrero.is.util.IDataArray;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.globalvariables.resources.GlobalVariablesExceptionBundle;
import com.wm.data.IData;
import com.wm.passman.PasswordManagerException;
import com.wm.security.PackageOutboundPasswordStore;
import com.wm.util.GlobalVariables;
import com.wm.util.JournalLogger;
import com.wm.util.PackageVariables;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Manager class to manage the built-in Global Variables which are defined in each package of the IS Server.
 */
public class PackageVariablesManager {
	
	private static final String FILE_SEPARATOR = System.getProperty("file.separator");

	/**
	 * Loads all the global variables defined in each IS server package.
	 */
	public void loadCnfFiles() {
		Resources resources = Server.getResources();
		String[] packageNames = resources.getCustomPackageList();
		String exceptionMessage = "thrown while loading GlobalVariables.cnf from ";
		// The first pass loads into the instance for the current workspace, or root. A failure in
		// one package is logged and does not stop the remaining packages from loading.
		for (String packageName : packageNames) {
			try {
				loadPackageCnfFile(packageName);
			} catch (PasswordManagerException | IOException pwe) {
				JournalLogger.logError(9998, 14,
						pwe.getMessage() + exceptionMessage + packageName);
			}
		}

		if (Server.isMultiWorkspace) {
			String[] workspaces = resources.getAllWorkspaceIdFromFileSystem();
			InvokeState invokeState = InvokeState.getCurrentState();
			// The caller's workspace is remembered because the loop below switches the shared
			// InvokeState to each workspace in turn; it is restored at the end.
			String callerWorkspaceId = InvokeState.getCurrentState().getWorkspaceIdOrRoot();
			for (final String workspaceId : workspaces) {
				// PackageVariables.getInstance and getCustomPackageList resolve against the
				// current state's workspace. Setting it here makes each pass load that workspace's
				// packages into that workspace's instance.
				invokeState.setWorkspaceId(workspaceId);
				packageNames = resources.getCustomPackageList();
				exceptionMessage = "thrown while loading GlobalVariables.cnf for workspace " + workspaceId + " from ";
				for (String packageName : packageNames) {
					try {
						loadPackageCnfFile(packageName);
					} catch (PasswordManagerException | IOException pwe) {
						JournalLogger.logError(9998, 14,
								pwe.getMessage() + exceptionMessage + packageName);
					}
				}
			}
			invokeState.setWorkspaceId(callerWorkspaceId);
		}
	}

	/**
	 * Loads global variables configured for a package.
	 * @param packageName
	 * @throws IOException
	 */
	public void loadPackageCnfFile(String packageName) throws IOException, PasswordManagerException {
		// Loading can run on a thread with no InvokeState, such as at startup. One is created so
		// that getWorkspaceIdOrRoot below has a state to read from.
		if (InvokeState.getCurrentState() == null) {
			InvokeState.setCurrentState(new InvokeState());
		}
		PackageVariables packageVariables = PackageVariables.getInstance(InvokeState.getCurrentState().getWorkspaceIdOrRoot());
		// The package is registered before the file checks, so a package without a config file
		// still has an entry in the map.
		packageVariables.addEntryToPkgGlobalVariablesMap(packageName);
		StringBuilder sb = new StringBuilder();
		sb.append(Server.getHomeDir())
		.append(FILE_SEPARATOR)
		.append("packages")
		.append(FILE_SEPARATOR)
		.append(packageName)
		.append(FILE_SEPARATOR)
		.append("config")
		.append(FILE_SEPARATOR)
		.append("globalVariables.cnf")
		.toString();
		File pkgConfigFile = new File(Server.getResources().getPackageConfigDir(packageName), "globalVariables.cnf");
		// A missing or zero-length file means the package defines no variables. Nothing further is
		// read and no password store is attached.
		if (pkgConfigFile.length() == 0L || !pkgConfigFile.exists()) {
			return;
		}
		IDataXMLCoder coder = new IDataXMLCoder();
		IData data = coder.readFromFile(pkgConfigFile);
		if (data == null) {
			return;
		}
		
		// The package's outbound password store has to be registered before values are populated,
		// since secure entries are stored through it.
		addPackageOutboundPasswordStoreRef(packageName);
		
		populatePackageVariables(packageName, data) ;
	}

	
	/**
	 * Imports the new global variables configured in each package.
	 * @param packageName
	 * @param fileContent
	 * @throws IOException
	 * @throws PasswordManagerException
	 */
	public void importPackageCnfFile(String packageName, InputStream fileContent)
			throws IOException, PasswordManagerException, GlobalVariablesException {

		// Imports are rejected for unknown packages and for system packages before the stream is
		// read.
		if(PackageManager.getPackage(packageName)==null){
			throw new GlobalVariablesException(GlobalVariablesExceptionBundle.class,
					GlobalVariablesExceptionBundle.ERROR_INVALID_PACKAGE_NAME, null, new Object[]{packageName});
		}
		if(PackageManager.getPackage(packageName).isSystemPackage()){
			throw new GlobalVariablesException(GlobalVariablesExceptionBundle.class,
					GlobalVariablesExceptionBundle.ERROR_UNALLOWED_PACKAGE_NAME, null);
		}
		
		if (fileContent!=null) {
			IDataXMLCoder coder = new IDataXMLCoder();
			IData data = coder.decode(fileContent);
			// An empty or undecodable stream returns before anything is removed, so the cache and
			// the file keep their previous contents.
			if (data == null) {
				return;
			}
			PackageVariables packageVariables = PackageVariables.getInstance(InvokeState.getCurrentState().getWorkspaceIdOrRoot());
			//remove the old variables of the package from cache before importing the new ones
			packageVariables.removeAll(packageName);
			addPackageOutboundPasswordStoreRef(packageName);
			IDataMap idataMap  = new IDataMap(data);
			IData[] glList = idataMap.getAsIDataArray("globalVariables");
			if(glList!=null){
				for(IData gv: glList){
					IDataMap gvMap = new IDataMap(gv);
					String key = gvMap.getAsString("key");
					String value = gvMap.getAsString("value");
					boolean isSecure  = gvMap.getAsBoolean("isSecure");
					packageVariables.put(packageName, key, value, isSecure);
					// For secure entries the plain value has already been handed to
					// packageVariables.put, and the decoded document gets the handle from
					// createHandle in its place. That document is what goes to disk below, so the
					// cleartext never reaches globalVariables.cnf.
					if (isSecure) {
						gvMap.put("value", packageVariables.createHandle(packageName, key));
					}
				}
			}

			// The rewritten document, with secure values swapped for handles, becomes the
			// package's config file and overwrites whatever was there.
			File pkgConfigFile = new File(Server.getResources().getPackageConfigDir(packageName), "globalVariables.cnf");
			coder.writeToFile(pkgConfigFile, data);
		}
	}

	/**
	 * Add the package with its password manager reference in PkgGlobalVariables.
	 * @param packageName
	 * @throws PasswordManagerException 
	 */
	private void addPackageOutboundPasswordStoreRef(String packageName) throws PasswordManagerException {
		PackageVariables packageVariables = PackageVariables.getInstance(InvokeState.getCurrentState().getWorkspaceIdOrRoot());
		// The store is created at most once per package for each workspace instance. Later calls
		// reuse the existing entry.
		if(!packageVariables.getPackageOutboundPasswordStores().containsKey(packageName)) {
			PackageOutboundPasswordStore packageOutboundPasswordStore = new PackageOutboundPasswordStore(OutboundPasswordAdministrator.getPkgPassMan(packageName));
			packageVariables.getPackageOutboundPasswordStores().put(packageName, packageOutboundPasswordStore);
		}
	}

	/**
	 * populates (current Server) global variables with key, value and isSecure from globalVariables.cnf for the given
	 * package.
	 * @param pkgName
	 * @param idata
	 * @throws IOException
	 * @throws PasswordManagerException
	 */
	public void populatePackageVariables(String pkgName, IData idata) throws IOException, PasswordManagerException{
		IDataMap idataMap  = new IDataMap(idata);
		IData[] glList = idataMap.getAsIDataArray("globalVariables");
		PackageVariables packageVariables = PackageVariables.getInstance(InvokeState.getCurrentState()
				.getWorkspaceIdOrRoot());
		if(glList!=null){
			for(IData gv: glList){
				IDataMap gvMap = new IDataMap(gv);
				String key = gvMap.getAsString("key");
				String value = gvMap.getAsString("value");
				boolean isSecure  = gvMap.getAsBoolean("isSecure");
				// Values read from the file go through putFromPackageConfigFile rather than put,
				// because secure values in the file are handles produced when it was written.
				packageVariables.putFromPackageConfigFile(pkgName, key, value, isSecure);
			}
		}
	}

	/**
	 * Saves the new global variables in the globalVariables.cnf file of the corresponding Package.
	 * @param pkgName
	 * @param key
	 * @param value
	 * @param isSecure
	 * @throws PasswordManagerException
	 * @throws IOException
	 */
	public void savePackageVariable(String pkgName, String key, String value, boolean isSecure) throws PasswordManagerException, IOException{
		PackageVariables packageVariables = PackageVariables.getInstance(InvokeState.getCurrentState().getWorkspaceIdOrRoot());
		// The password store reference is ensured before put, so a secure value can be stored even
		// for a package seen for the first time.
		addPackageOutboundPasswordStoreRef(pkgName);
		packageVariables.put(pkgName, key, value, isSecure);
		saveSettings(pkgName);

	}

	/**
	 * Saves the set (packages w/ their globalVariables) of global variables to a corresponding globalVariables.cnf file.
	 * @param packageName
	 * @throws IOException
	 */
	private void saveSettings(String packageName) throws IOException {
		StringBuilder sb = new StringBuilder();
		File pkgConfigFile = new File(Server.getResources().getPackageConfigDir(packageName), "globalVariables.cnf");
		// Parent directories and the file are created when absent. The content is then regenerated
		// entirely from the in-memory map, so every save rewrites all of the package's variables.
		if (!pkgConfigFile.exists()) {
			pkgConfigFile.getParentFile().mkdirs();
			pkgConfigFile.createNewFile();
		}
		IDataXMLCoder coder = new IDataXMLCoder();
		coder.writeToFile(pkgConfigFile, getPackageVariablesForWrite(packageName));
	}
	
	/**
	 * Adds the new global variables to globalVariables.cnf file of the corresponding Package.
	 * @param packageName
	 * @param key
	 * @param value
	 * @param isSecure
	 * @throws PasswordManagerException
	 * @throws IOException
	 * @throws GlobalVariablesException
	 */
	public void addPackageVariable(String packageName, String key, String value, boolean isSecure) throws PasswordManagerException, IOException, GlobalVariablesException{
		// The same package checks as import apply here. A system package can never be given
		// package variables through this path.
		if(PackageManager.getPackage(packageName)==null){
			throw new GlobalVariablesException(GlobalVariablesExceptionBundle.class,
					GlobalVariablesExceptionBundle.ERROR_INVALID_PACKAGE_NAME, null, new Object[]{packageName});
		}
		if(PackageManager.getPackage(packageName).isSystemPackage()){
			throw new GlobalVariablesException(GlobalVariablesExceptionBundle.class,
					GlobalVariablesExceptionBundle.ERROR_UNALLOWED_PACKAGE_NAME, null);
		}
		PackageVariables packageVariables = PackageVariables.getInstance(InvokeState.getCurrentState()
				.getWorkspaceIdOrRoot());
		// If the key already exists error out
		if (packageVariables.get(packageName, key) != null) {
			throw new GlobalVariablesException(GlobalVariablesExceptionBundle.class,
					GlobalVariablesExceptionBundle.ERROR_GL_ALREADY_EXISTS, null, new Object[]{ key });
		}
		savePackageVariable(packageName, key, value, isSecure);
	}	
	
	/**
	 * Adds the new global variables to globalVariables.cnf file of the corresponding Package.
	 * @param packageVariablesMap
	 * @throws PasswordManagerException
	 * @throws IOException
	 * @throws GlobalVariablesException
	 */
	public void addPackageVariables(Map<String, List<Map<String, String>>> packageVariablesMap) throws PasswordManagerException, IOException, GlobalVariablesException{
		PackageVariables packageVariables = PackageVariables.getInstance(InvokeState.getCurrentState()
				.getWorkspaceIdOrRoot());
		for(String packageName : packageVariablesMap.keySet()){
			List<Map<String, String>> variables = packageVariablesMap.get(packageName);
			for(Map<String, String> variable: variables){
				addPackageOutboundPasswordStoreRef(packageName);
				packageVariables.put(packageName, variable.get("key"), variable.get("value"),  Boolean.valueOf(variable.get("isSecure")));
			}
			// Each package's file is written once, after all of its variables have been put into
			// memory.
			saveSettings(packageName);
		}
	}
	
	/**
	 * Edits an existing global variable in current Server global variable map, in memory and in the correct
	 * globalVariables.cnf file of a package. 
	 * @param packageName
	 * @param key
	 * @param value
	 * @param isSecure
	 * @throws IOException
	 * @throws PasswordManagerException
	 * @throws GlobalVariablesException
	 */
	public void editPackageVariable(String packageName, String key, String value, boolean isSecure) throws IOException, 
	PasswordManagerException, GlobalVariablesException{
		PackageVariables packageVariables = PackageVariables.getInstance(InvokeState.getCurrentState()
				.getWorkspaceIdOrRoot());
		// Check if the key already exists
		GlobalVariables.GlobalVariableValue valObj = packageVariables.get(packageName, key);
		if (valObj == null) {
			throw new GlobalVariablesException(GlobalVariablesExceptionBundle.class,
					GlobalVariablesExceptionBundle.ERROR_GL_DOES_NOT_EXIST, null, new Object[]
							{ key });
		}

		// Check whether the isSecure flag is same as the current one
		if (valObj.isSecure() != isSecure) {
			throw new GlobalVariablesException(GlobalVariablesExceptionBundle.class,
					GlobalVariablesExceptionBundle.ERROR_SECURE_NOT_EDITABLE, null);
		}
		savePackageVariable(packageName, key, value, isSecure);
	}
	
	/**
	 * Edits an existing global variable in current Server global variable map, in memory.
	 * @param packageName
	 * @param key
	 * @param value
	 * @param isSecure
	 * @throws IOException
	 * @throws PasswordManagerException
	 * @throws GlobalVariablesException
	 */
	public void editPackageVariableWithoutSave(String packageName, String key, String value, boolean isSecure) throws IOException, 
	PasswordManagerException, GlobalVariablesException{
		PackageVariables packageVariables = PackageVariables.getInstance(InvokeState.getCurrentState()
				.getWorkspaceIdOrRoot());
		// Check if the key already exists
		GlobalVariables.GlobalVariableValue valObj = packageVariables.get(packageName, key);
		if (valObj == null) {
			throw new GlobalVariablesException(GlobalVariablesExceptionBundle.class,
					GlobalVariablesExceptionBundle.ERROR_GL_DOES_NOT_EXIST, null, new Object[]
							{ key });
		}

		// Check whether the isSecure flag is same as the current one
		if (valObj.isSecure() != isSecure) {
			throw new GlobalVariablesException(GlobalVariablesExceptionBundle.class,
					GlobalVariablesExceptionBundle.ERROR_SECURE_NOT_EDITABLE, null);
		}
		addPackageOutboundPasswordStoreRef(packageName);
		// Unlike editPackageVariable, this updates memory only and leaves globalVariables.cnf
		// unchanged. It uses putWithNewHandle rather than the put used by savePackageVariable.
		packageVariables.putWithNewHandle(packageName, key, value, isSecure);
	}

	/**
	 * Removes a specific global variable from set of global variables contained in current Server global variable map,
	 * and in the correct globalVariables.cnf file of a package.
	 * @param packageName
	 * @param key
	 * @throws IOException
	 * @throws PasswordManagerException
	 * @throws GlobalVariablesException
	 */
	public void removePackageVariable(String packageName, String key) throws IOException, 
	PasswordManagerException, GlobalVariablesException{
		PackageVariables packageVariables = PackageVariables.getInstance(InvokeState.getCurrentState()
				.getWorkspaceIdOrRoot());
		// Removal from memory happens first. If the key was absent, the exception is thrown before
		// the file is touched.
		GlobalVariables.GlobalVariableValue valObj = packageVariables.remove(packageName, key);
		if (null == valObj) {
			throw new GlobalVariablesException(GlobalVariablesExceptionBundle.class,
					GlobalVariablesExceptionBundle.ERROR_GL_DOES_NOT_EXIST, null, new Object[]{ key });
		}
		// Write back in the file system
		saveSettings(packageName);
	}

	/**
	 * Gets a specific global variable's value object from the set of global variables contained in current Server
	 * global variable map.
	 * @param packageName
	 * @param key
	 * @return
	 * @throws PasswordManagerException
	 * @throws GlobalVariablesException
	 */
	public GlobalVariables.GlobalVariableValue getPackageVariableValue(String packageName, String key) throws PasswordManagerException, GlobalVariablesException{
		PackageVariables packageVariables = PackageVariables.getInstance(InvokeState.getCurrentState()
				.getWorkspaceIdOrRoot());
		// Returns null when the package or key is unknown. No exception is raised for that case.
		return packageVariables.get(packageName, key);
	}
	
	/**
	 * Builds the content written to the globalVariables.cnf file of a package; values are not masked and no
	 * workspace id is added.
	 * @param packageName
	 * @return
	 */
	private IData getPackageVariablesForWrite(String packageName) {
		IDataMap dataMap = new IDataMap();
		dataMap.put("globalVariables", getPackageVariablesList(packageName, false, false, true).toIDataArray());
		return dataMap.getIData();
	}

	/**
	 * Gets a list of global variables defined for a package.
	 * @param packageName
	 * @param includePackageName
	 * @param maskSecureValues
	 * @return
	 */
	public IDataArray getPackageVariablesList(String packageName, boolean includePackageName, boolean maskSecureValues) {
		
		return getPackageVariablesList(packageName, includePackageName, maskSecureValues, false);
	}
	
	private IDataArray getPackageVariablesList(String packageName, boolean includePackageName, boolean maskSecureValues, 
			boolean forWrite) {
		IDataArray iDataArray = new IDataArray();
		
		PackageVariables packageVariables = PackageVariables.getInstance(InvokeState.getCurrentState()
				.getWorkspaceIdOrRoot());	
		// The per-package map is looked up raw and cast. A package with no entry returns an empty
		// array rather than null.
		Map<String, GlobalVariables.GlobalVariableValue> pkgGlobalVariableMap = (Map) packageVariables.getPkgGlobalVariables()
				.get(packageName);
		if(pkgGlobalVariableMap!=null){
			for(String key: pkgGlobalVariableMap.keySet()){
				GlobalVariables.GlobalVariableValue valObj = pkgGlobalVariableMap.get(key);
				IDataMap globalVariable= new IDataMap();
				if(includePackageName){
					globalVariable.put("packageName", packageName);
				}
				globalVariable.put("key", key);
				// Masking applies only when the caller asks for it and the entry is secure.
				// Non-secure values are always returned as stored.
				if(valObj.isSecure() && maskSecureValues) {
					globalVariable.put("value", "*****");
				} else {
					globalVariable.put("value", valObj.getValue());
				}
				
				globalVariable.put("isSecure", Boolean.toString(valObj.isSecure()));
				// The workspace id is only attached for display. Files are written with forWrite
				// true, so the id never reaches globalVariables.cnf and the file stays portable
				// between workspaces.
				if(Server.isMultiWorkspace && !forWrite) {
					globalVariable.put("workspaceId", InvokeState.getCurrentState().getWorkspaceIdOrRoot());
				}
				iDataArray.add(globalVariable);
			}
		}
		return iDataArray;
	}

	/**
	 * Removes a package from the set of packages contained in current Server global variable map.
	 * @param packageName
	 */
	public void removePackage(String packageName) {
		PackageVariables packageVariables = PackageVariables.getInstance(InvokeState.getCurrentState()
				.getWorkspaceIdOrRoot());
		// Only memory is cleared, for the current workspace. Both the variable map and the
		// password store reference are dropped, so a later load or add registers them again.
		packageVariables.getPkgGlobalVariables().remove(packageName);
		packageVariables.getPackageOutboundPasswordStores().remove(packageName);
	}
	
	
}
