package com.wm.app.b2b.server;

import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.quiesce.handlers.PortQuiesceHandler;
import com.wm.app.b2b.server.resources.ServerExceptionBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedException;
import com.wm.util.ValidationsUtil;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * Listener managers are kept per workspace, then per package name. Most lookups use only the
 * current invocation's workspace, falling back to "_ROOT" through getWorkspaceIdOrRoot.
 */
public class ListenerAdmin {
    static final boolean			DEBUG						= false;

    private static final String PORTS = "PORTS";
    private static final String SUCCESS = "SUCCESS";
    /** 
     * Listener config file name. 
     */
    public static final String		LISTENERS_CNF				= "listeners.cnf";
    /**
     * Reset to false by shutdown(). This class never sets it to true.
     */
    static boolean					Initialized;
    /**
     * Set by setPrimaryListener and reassigned each time isReady() runs. After shutdown() it is
     * null until one of those runs again.
     */
    static ServerListenerIf 		PrimaryListener				= null;
    /**
     * Keyed by workspace id, then by package name. init() seeds "_ROOT". The other lookups add an
     * empty table for an unknown workspace instead of returning null.
     */
    static Map<String, Hashtable<String, ListenerManager>> workspaceManagers;
    /**
     * Vector to maintain ports for which RDN lookup should be disabled
     */
    private static Vector<String> portsToDisableRDNSLookup;

    /** 
     * Property for setting the primary listener
     */
    public static final String		PRIMARY_LISTENER_PROPERTY	= "watt.net.primaryListener";
    /**
     * Property holding the port of the primary listener.
     */
    public static final String		PRIMARY_HTTP_LISTENER_PROPERTY			= "watt.server.port";
    /**
     * Property holding the bind address of the primary listener.
     */
    public static final String		PRIMARY_HTTP_LISTENER_BINDING_ADDRESS_PROPERTY				= "watt.server.bindingAddress";
    /**
     * Property holding the port of an HTTPS primary listener; it gets the same value as watt.server.port.
     */
    public static final String		PRIMARY_HTTPS_LISTENER_PROPERTY			= "watt.server.securePort";

    /**
     * A new handler is built on every init() call, so it reflects the most recent call.
     */
    static PortQuiesceHandler       portHandler;

	/**
     * QuiesceModeManager to get the status of quiesce-mode
     */
	 static QuiesceModeManager quiesceManager;

    /**
     * Initialize the singleton.  
     */
    public static void init() {
    	// This registration runs before the Initialized guard, so every call to init() registers a
    	// further handler with the quiesce manager.
    	portHandler = new PortQuiesceHandler();
    	quiesceManager = QuiesceModeManager.getInstance();
    	quiesceManager.registerHandler(portHandler);
        // The guard only protects the workspace map. When it passes, existing managers are
        // discarded and only an empty "_ROOT" table remains.
        if (Initialized)
            return;
        workspaceManagers = new HashMap<>();
        workspaceManagers.put("_ROOT", new Hashtable<String, ListenerManager>());
    }

    /**
     * Process all listeners specified in a named package.
     *
     * @param pkgName 	the name of the package from which we want to load
     * 					its listeners.
     */
    public static void processPackage(String pkgName){
        // A null or empty name is ignored silently. An unknown name reaches the overload below as
        // a null package, which also returns quietly.
        if (pkgName == null || pkgName.length() == 0) 
            return;

        processPackage(PackageManager.getPackage(pkgName), false);
    }

    /**
     * Process all listeners specified in a package.
     * 
     * @param pkg    the package to be processed.
     */
    static void processPackage(Package pkg, boolean startListeners) {
        if (pkg == null)
            return;

        // The lookup also creates the package's config directory if it is missing. That happens
        // even when the package is disabled or has no listeners.cnf.
        File config = getListenerConfigFile(pkg.getName());
    	// If the listeners.cnf file exists and is not empty and the package is not enabled, log it
        if (config.exists() && config.length() > 0 && !pkg.getState().isEnabled()) {
        	// Only a disabled package with a non-empty listeners.cnf is logged. Its listeners are
        	// then skipped by the enabled check below.
        	JournalLogger.logDebugPlus(2, 14, 70, pkg.getName());
        }

        if (!config.exists())
        	return;

        // If the listeners.cnf file exists and is not empty and the package is enabled,
        // Process the listeners.cnf file
        if(!pkg.getState().isEnabled())
           return;

        // load all listeners specified in pkg, and register them to the 
        // listener manager  
        ListenerManager mgr = getListenerManager(pkg.getName());
        // Listeners are loaded into the manager in every case. They start only when the caller
        // asks, which lets startup load all packages first and start them later.
        mgr.load();
		if (startListeners)
			mgr.startListeners();
	}

    /**
     * Remove all listeners belong to one package.
     * 
     * @param pkg	the package from which we want to remove its 
     *				own listeners.
     */
    static void removePackage(Package pkg){
        if (pkg == null)
            return;
        
        removePackage(pkg.getName());
	}

    /**
     * Remove all listeners belong to one package.
     * 
     * @param pkgName	the name of the package from which we want to remove its 
     *				own listeners.
     */
    static void removePackage(String pkgName){
    	// Removal applies to the current workspace only. A package registered under another
    	// workspace keeps its manager.
    	String workspaceId = InvokeState.getCurrentState().getWorkspaceIdOrRoot();
    	Hashtable<String, ListenerManager> manager = workspaceManagers.get(workspaceId);
        if (pkgName == null || pkgName.length() == 0 || manager == null 
                                 || !manager.containsKey(pkgName))
            return;
        
        // The manager is taken out of the table before its listeners stop. Later lookups therefore
        // cannot find a manager that is shutting down.
        ListenerManager mgr = (ListenerManager)manager.remove(pkgName);
        mgr.stopListeners(); 
		mgr.removeSystemTaskForEmailOAuth();
	}

    // helper method: get a listener manager.
      public static ListenerManager getListenerManager(String pkgName){
    	// This is the only lookup that creates a missing manager. Any caller can therefore add an
    	// empty entry for any package name, existing or not.
    	String workspaceId = InvokeState.getCurrentState().getWorkspaceIdOrRoot();
    	Hashtable<String, ListenerManager> manager = workspaceManagers.get(workspaceId);
        if (manager == null) {
        	manager  = new Hashtable<>();
        	workspaceManagers.put(workspaceId, manager);
       }

        ListenerManager mgr = (ListenerManager)manager.get(pkgName);
        if (mgr == null){
            mgr = new ListenerManager(pkgName);
            // The config location is fixed when the manager is created. It is never recomputed for
            // that package.
            mgr.setConfigLocation(getListenerConfigFile(pkgName)); 
            manager.put(mgr.getName(), mgr);
        }

        return mgr;
    }
    /**
     * Get the WmRoot listener manager and bootstrap a listener with it.
     *
     * @param listener	the listener to bootstrap.
     */
    public static void bootstrapListener(ServerListenerIf listener) {
        // get listener manager and process
        ListenerManager mgr = getListenerManager("WmRoot");
        // The WmRoot configuration is loaded before the bootstrap listener is handed over.
        mgr.load();
        mgr.bootstrapListener(listener);
	}

    public static void packageStartListeners() {
        // In offline mode no listener is started at all.
        if(PackageManager.gOffline)
          return;

        String[] packages = PackageManager.getAllManifests().keySet().stream().toArray(String[] :: new);
        for (int i = 0; i < packages.length; i++) {
        	String pkgName = packages[i];
            if(pkgName == null || pkgName.length() == 0) 
                continue;

            // A package is skipped if it is not marked to load, or if the quiesce handler reports
            // it through isEnabledPackage.
            if (!PackageManager.doLoadPkg(packages[i]) || PackageManager.quiesceHandler.isEnabledPackage(pkgName))
                continue;

            Package pkg = PackageManager.getPackage(pkgName);
            if(pkg==null) continue;

            File config = getListenerConfigFile(pkg.getName());

            // if pkg is enabled and listeners.cnf exists, start the listeners
            if(!pkg.getState().isEnabled() || !config.exists()) {
                continue;
            }

            ListenerManager mgr = getListenerManager(pkgName);
            mgr.startListeners();
        }
    }

    /** 
     * Register a listener to a named package.
     * 
     * @param listener		the listener that needs to be registered
     * @param pkgName		the name of the package to which the listener 
     * 						belongs. 
     * @exception Exception if any error happen during registration.
     */
    public static void registerListener(ServerListenerIf listener, 
    									String pkgName) throws Exception {
        // An empty string is not rejected here. It falls through to the package lookup and fails
        // there as an unknown package.
        if (pkgName == null) 
            throw new LocalizedException(ServerExceptionBundle.class, 
                                    ServerExceptionBundle.NO_PKGNAME_SPECIFIED,
                                    "");

        Package aPackage = PackageManager.getPackage(pkgName);
        if (aPackage == null)
            throw new LocalizedException(ServerExceptionBundle.class.getName(), 
                                    ServerExceptionBundle.PKG_NOT_EXIST, 
                                    new Object[] { pkgName }, 
                                    ServerExceptionBundle.class.getClassLoader());

        registerListener(listener, aPackage);

    }  
                                            
    /** 
     * Register a listener, using the specified package name in key.
     * 
     * @param listener	the listener that needs to be registered
     * @param pkg		the package to which this listener will register. 
     * @exception Exception if any error happen during registration.
     */
    public static void registerListener(ServerListenerIf listener, 
    										Package pkg) throws Exception {
        if (listener == null)
            throw new LocalizedException(ServerExceptionBundle.class, 
                                    ServerExceptionBundle.NO_LISTENER_SPECIFIED,
                                    "");
        if (pkg == null)
            throw new LocalizedException(ServerExceptionBundle.class, 
                                    ServerExceptionBundle.NO_PKG_SPECIFIED,
                                    "");

        JournalLogger.logDebugPlus(3, 15, 70, listener.getKey());

        // check if the listener alias is unique.
        boolean uniqueAlias = isUniqueAlias(listener.getPortAlias(), listener);
        if (uniqueAlias) {
            // get manager, and register listener
            ListenerManager mgr = getListenerManager(pkg.getName());
            // The manager's stored configuration is loaded before the new listener is added.
            mgr.load();

            mgr.registerListener(listener);
            //check if we have to set it as primary listener, if not set as one.
			if (PrimaryListener == null && listener.getProtocol().toLowerCase().indexOf("http") !=-1)
                {
                setPrimaryListener(listener);
                }
        } else {
			// A duplicate alias is only logged as a warning. No exception is thrown, so callers
			// cannot tell that the listener was not registered.
			JournalLogger.logWarning(30,
					70,
					new Object[] { listener.getProtocol(),
							Integer.valueOf(listener.getPort()), listener.getPortAlias() });
        }
    }
   
    /** 
     * get listener info by listener key.
     * 
     * @param key		the listener key for listener that needs to be found.
     * @return      	the listener object.
     */
    public static ServerListenerIf getListener(String key) { 
		if (key == null)
			return null;

        // Only managers in the current workspace that hold this key as an enabled listener are
        // searched. A disabled listener is not returned by this overload.
        ListenerManager mgr = getManagerByEnabledListener(key);
		ServerListenerIf listener = null;
		if (mgr != null)
			listener = mgr.getListener(key);
        return listener;
	}

    /** 
     * get listener info by key and package. 
     * 
     * @param key		the listener key for listener that needs to be got.
     * @param pkgName	the package name from which the listener 
     *					belongs.
     * @return      the listener object.
     */
    public static ServerListenerIf getListener(String key, String pkgName) {
        if(key == null || pkgName == null) 
            return null;

        // get manager by pkgName, then get the listener by key.
    	String workspaceId = InvokeState.getCurrentState().getWorkspaceIdOrRoot();
    	Hashtable<String, ListenerManager> manager = workspaceManagers.get(workspaceId);
        // Unlike getListenerManager, this does not create a manager. An unknown package gives
        // null.
        if (manager == null) {
        	manager  = new Hashtable<>();
        	workspaceManagers.put(workspaceId, manager);
        }

        ListenerManager mgr = (ListenerManager)manager.get(pkgName);
        if(mgr == null)
            return null;
        return mgr.getListener(key);
	}

    /** 
     * get listener info by listener alias.
     * 
     * @param portAliasName	the listener portAlias for listener that needs to be
     *					found.
     * @return      the listener object.
     */
    public static ServerListenerIf getListenerByAlias(String portAliasName) {
        if (portAliasName == null) 
            return null;
        
        // The search covers only the current workspace. The first listener with a matching alias
        // wins.
        ServerListenerIf[] listeners = listListeners();
        if (listeners == null)
            return null;
        
        ServerListenerIf aliasListener = null;
        
        for (ServerListenerIf listener : listeners) {
            if (portAliasName.equals(listener.getPortAlias())){
                aliasListener = listener;
                break;
            }
        }

        return aliasListener;
    }

  /**
    * <p>
    * Returns server listener by package name and port
	* below code is added as the package name and the listener port can also be same but they might belong to different listeners,this scenario will be handled in this method
    *</p>
    * @param packageName   the package name
    * @param port          the listener port
    */
	public static ServerListenerIf getListenerByPackageAndPort(String packageName,int port){
		if (StringUtils.isEmpty(packageName)) {
			return null;
		}
		// This call creates an empty manager for an unknown package name. The method then returns
		// null because that manager has no listeners.
		ListenerManager listenerManager = getListenerManager(packageName);
		ServerListenerIf[] listeners = listenerManager.listListeners();
		ServerListenerIf matchingListener = null;
		if (listeners == null || listeners.length == 0) {
			return null;
		}
		for (ServerListenerIf listener : listeners) {
			// The first listener on the port wins. Listeners are compared only by port, not by
			// protocol.
			if(port == listener.getPort()){
				matchingListener = listener;
				break;
			}
		}
		return matchingListener;
		
	}
	
    /** 
     * Update the listener info in the listener configuration file.
     * 
     * @param listener	the ServerListener 
     * @param pkgName 	the package name 
     */
    public static void updateListener(ServerListenerIf listener, 
    										String pkgName){
        if (listener == null)
            return;
        // A null name is only logged. The package lookup below then yields null, and the overload
        // logs again and returns.
        if (pkgName == null) 
            JournalLogger.logDebugPlus(2, 19, 70, listener.getKey(), "No package name specified");

        updateListener(listener, PackageManager.getPackage(pkgName));
	}

    /** 
     * Update the listener info in the listener configuration file.
     * 
     * @param listener			the ServerListener 
     * @param pkg			the package to which the listener belongs. 
     */
    public static void updateListener(ServerListenerIf listener, 
    								Package pkg){
        if (listener == null)
            return;
        if (pkg == null) {
            JournalLogger.logDebugPlus(2, 19, 70, listener.getKey(), "No package name specified");		
            return;
        }
		
		String workspaceId = InvokeState.getCurrentState().getWorkspaceIdOrRoot();
		Hashtable<String, ListenerManager> manager = workspaceManagers.get(workspaceId);
        if (manager == null) {
			manager  = new Hashtable<>();
			workspaceManagers.put(workspaceId, manager);
       }
		
		 ListenerManager mgr = (ListenerManager)manager.get(pkg.getName());
        boolean success = false;
		// In quiesce mode only the given listener is saved. Otherwise the manager saves its whole
		// configuration.
		if (quiesceManager.isQuiesceMode()) {
			// This assumes a manager already exists for the package in the current workspace.
			if (mgr.save(listener)) {
				success = true;
			}
		} else {
			if (mgr.save()) {
				success = true;
			}
		}
        // log a failed save
        if (success == false) {
            // A failed save is only logged at debug level. Callers get no signal.
            JournalLogger.logDebugPlus(2, 9, 70, listener.getKey());
		}
	}
   
    /** 
     * Reregister a listener.
     * 
     * @param oldListener	the listener that needs to be deleted. 
     * @param oldPkg		the package name of the old listener.
     * @param newListener	the listener that needs to be added. 
     * @param newPkg		the package that the new listener will belongs. 
     * @exception Exception 
     */
    public static void reregisterListener(ServerListenerIf oldListener, 
    									  String oldPkg, 
    									  ServerListenerIf newListener, 
    									  String newPkg) throws Exception {
        String oldKey = (String)oldListener.getKey();
        String newKey = (String)newListener.getKey();
        
        String workspaceId = InvokeState.getCurrentState().getWorkspaceIdOrRoot();
        Hashtable<String, ListenerManager> managers = workspaceManagers.get(workspaceId);
        if (managers == null) {
			managers  = new Hashtable<>();
			workspaceManagers.put(workspaceId, managers);
       }

        // The manager of the old package must be fetched here. The port access entry is read from
        // it before unregistering.
        ListenerManager mgr = (ListenerManager)managers.get(oldPkg);      
        
        // We must keep existing services on port when we
        // re-register the listener.  To do this, we 
        // fetch the service access entry of the old
        // listener.  Unregister the old listener and
        // register the new one to ensure we reset the key
        // and port properties for the new listener.  
        Values portAccess = mgr.getPortAccess(oldKey);

        // Unregister the old listener and register new listener
        unregisterListener(oldKey, oldPkg);
        // If the new alias is not unique, registration only logs a warning. The access entry is
        // still saved below for the new key.
        registerListener(newListener, newPkg);
        
        // Update service access to point to new listener.
        if (!oldKey.equals(newKey)) {
            // The access entry is keyed by listener key. A renamed listener needs the new key, or
            // its services would stay tied to the removed one.
            portAccess.put("key", newKey);
        }

        // Add service access to new listener.
        mgr = (ListenerManager)managers.get(newPkg);
        mgr.saveSvcAccess(portAccess);
        mgr.cacheSvcAccessForListener(portAccess);
    }

    /** 
     * Unregister a listener from a package.
     * 
     * @param key		the key of the listener that needs to be deleted. 
     * @param pkgName	the name of the package the listener belongs to.
     * @exception Exception 
     */
    public static void unregisterListener(String key, String pkgName) throws Exception {
        if (key == null) { 
            throw new LocalizedException(ServerExceptionBundle.class, 
                                    ServerExceptionBundle.NO_LISTENER_SPECIFIED,
                                    "");
        }
        if (pkgName == null) {
            throw new LocalizedException(ServerExceptionBundle.class, 
                                    ServerExceptionBundle.NO_PKG_SPECIFIED,
                                    "");
        }

        String workspaceId = InvokeState.getCurrentState().getWorkspaceIdOrRoot();
        Hashtable<String, ListenerManager> managers = workspaceManagers.get(workspaceId);
        if (managers == null) {
			managers  = new Hashtable<>();
			workspaceManagers.put(workspaceId, managers);
       }
        ListenerManager mgr = (ListenerManager)managers.get(pkgName);
        // An unknown package or workspace is ignored without error. A null key or package name
        // throws instead.
        if(mgr!=null)
            mgr.unregisterListener(key);
    }
    
    /** 
     * unregister a listener from its package, using the specified 
     * package name in key.
     * @param listener		the listener that needs to be unregistered. 
     * @param pkgName		the name of the package that the listener belongs. 
     * @exception Exception 
     */
    public static void unregisterListener(ServerListenerIf listener, String pkgName) throws Exception {
        // Unlike the Package overload, a null listener here is ignored instead of rejected.
        if (listener == null)
            return;

        unregisterListener(listener.getKey(), pkgName);
    }

    /** 
     * unregister a listener from its package, using the specified 
     * package name in key.
     * @param listener		the listener that needs to be unregistered. 
     * @param pkg			the package that the listener belongs. 
     * @exception Exception 
     */
    public static void unregisterListener(ServerListenerIf listener, Package pkg) throws Exception {
        if (listener == null)
            throw new LocalizedException(ServerExceptionBundle.class, 
                                    ServerExceptionBundle.NO_LISTENER_SPECIFIED,
                                    "");
        if (pkg == null)
            throw new LocalizedException(ServerExceptionBundle.class, 
                                    ServerExceptionBundle.NO_PKG_SPECIFIED,
                                    "");

        unregisterListener(listener.getKey(), pkg.getName());
    }

    /**
     * List all listener exist in all managers.
     *
     * @return		the listener array. 
     */
    public static ServerListenerIf[] listListeners() {
        // This returns null rather than an empty array when there are no listeners.
        return listListeners(null);
    }

    /**
     * List all listener exist in all managers filtered by the givenType
     * @param listenerType the type of Listener to be listed
     * @return the matching listeners, or null if there are none
     */
    public static ServerListenerIf[] listListeners(final String listenerType) {
    	String workspaceId = InvokeState.getCurrentState().getWorkspaceIdOrRoot();
    	Hashtable<String, ListenerManager> managers = workspaceManagers.get(workspaceId);
        if (managers == null) {
			managers  = new Hashtable<>();
			workspaceManagers.put(workspaceId, managers);
       }

        // null means no managers in this workspace. An empty result after filtering is also
        // returned as null.
        if (managers.size() == 0)
            return null;
        Vector<ServerListenerIf> v = new Vector<>();
        Enumeration<ListenerManager> e = managers.elements();
        while (e.hasMoreElements()) {
            ListenerManager mgr = e.nextElement();
            ServerListenerIf[] list = mgr.listListeners();
            if (list != null && list.length > 0) {
                for(int i=0; i< list.length; i++) {
                    // A null type lists every listener. Otherwise the listenerType property is
                    // matched case-insensitively.
                    if (listenerType == null || isListenerType(list[i], listenerType)){
                        v.addElement(list[i]);
                    }
                }
            }
        }
        if (v.size() == 0)
            return null;
        ServerListenerIf[] list = new ServerListenerIf[v.size()];
        v.copyInto(list);
        return list;
    }

    /**
     * List all listener exist in all managers filtered by the given listenerType for all workspaces
     * @param listenerType the type of Listener to be listed
     * @return the matching listeners, or null if there are none
     */
    public static ServerListenerIf[] listAllWorkspaceListeners(final String listenerType) {
        Vector<ServerListenerIf> v = new Vector<>();
        // Every workspace is visited, including "_ROOT". This differs from listListeners, which
        // sees only the current one.
        for (Map.Entry<String, Hashtable<String, ListenerManager>> entry : workspaceManagers.entrySet()) {
        	String workspaceId = entry.getKey();
        	Hashtable<String, ListenerManager> managers = entry.getValue();
            if (managers != null) {
                Enumeration<ListenerManager> e = managers.elements();
                while (e.hasMoreElements()) {
                    ListenerManager mgr = e.nextElement();
                    ServerListenerIf[] list = mgr.listListeners();
                    if (list != null && list.length > 0) {
                        for(int i=0; i< list.length; i++) {
                            if (listenerType == null || isListenerType(list[i], listenerType)){
                                v.addElement(list[i]);
                            }
                        }
                    }
                }
            }
        }
        if (v.size() == 0)
            return null;
        ServerListenerIf[] list = new ServerListenerIf[v.size()];
        v.copyInto(list);
        return list;
    }


	
    /**
     *  Given a port alias, check if another listener already uses that alias
     */
	public static boolean isUniqueAlias(String alias, ServerListenerIf itself) {
		// A null or blank alias always counts as unique. The alias is trimmed before comparison,
		// but stored aliases are compared as they are.
		ServerListenerIf[] listeners = listListeners();
        if (alias == null || alias.trim().length() == 0)
            return true;
        if (listeners == null || listeners.length == 0)
            return true;
        for (int i=0; i < listeners.length; i++) {
            // A listener never conflicts with itself. That covers the same object, or one with
            // equal key, package and protocol, so re-registering an updated copy passes.
            if(itself != null && (itself == listeners[i] ||
                            itself.getKey().equals(listeners[i].getKey()) && 
                            itself.getPackage().equals(listeners[i].getPackage()) &&
                            itself.getProtocol().equals(listeners[i].getProtocol())))
                continue;
            else if(alias.trim().equals(listeners[i].getPortAlias()))
                return false;        
        }
        return true;
	}

    /**
     *  Given a port number, check if that port has been used as a listener
     */
	public static boolean isUniquePort(String port, String externalPort) {
        // Ports are compared as strings after trimming. For example, " 5555 " matches a listener
        // whose getPort() is 5555.
        if (port == null || port.trim().length() == 0)
            return true;
		ServerListenerIf[] listeners = listListeners();
        if (listeners == null || listeners.length == 0)
            return true;
        Values properties = null;
        for (int i=0; i < listeners.length; i++) {
        	if (port.trim().equals(String.valueOf(listeners[i].getPort()))) {
        		properties = listeners[i].getProperties();
        		// if we have a proxyPort, externallistener can reuse ports.
        		if (null != properties.getString("proxyPort") && null != externalPort) {
        			if (externalPort.equals(properties.getString("proxyPort"))) {
        				return true;
        			} else {
                        return false;
        			}
        		} else { // no proxyPort
	        		// Without a proxyPort, only an existing "regularinternal" listener lets the
	        		// port be reused. Scanning then continues to the other listeners.
	        		if (!"regularinternal".equalsIgnoreCase(properties.getString("listenerType"))) {
	        			return false;
	        		}
        		}
        	}
        }
        return true;
	}
	
	/**
     *  Register a listener factory allowing user to create
     *  a new listener via the system manager console.
     */
    public static void registerFactory(ListenerFactory fac, 
    											String pkgName) throws Exception {
        if (pkgName == null) 
            throw new LocalizedException(ServerExceptionBundle.class, 
                                    ServerExceptionBundle.NO_PKGNAME_SPECIFIED,
                                    "");
        // An unknown package name gives a null Package. The overload then rejects it with
        // NO_PKG_SPECIFIED.
        registerFactory(fac, PackageManager.getPackage(pkgName)); 
	}

    /**
     *  Register a listener factory allowing user to create
     *  a new listener via the system manager console.
     */
    public static void registerFactory(ListenerFactory fac, 
    											Package pkg) throws Exception {
        if (fac == null)
            throw new LocalizedException(ServerExceptionBundle.class, 
                                    ServerExceptionBundle.NO_LISTENER_FACT_SPECIFIED,
                                    "");
        if (pkg == null)
            throw new LocalizedException(ServerExceptionBundle.class, 
                                    ServerExceptionBundle.NO_PKG_SPECIFIED,
                                    "");

        // Factory keys must be unique across the "_ROOT" managers. A second registration throws
        // with the key and the owning package.
        ListenerManager mgr = getManagerByFactory(fac.getKey()); 
        if (mgr != null) { 
            Object[] args = new Object[] {fac.getKey(), mgr.getName()}; 
            throw new LocalizedException(ServerExceptionBundle.class, 
                                    ServerExceptionBundle.LISTENER_FACT_REGED,
                                    "", args);
        }

        JournalLogger.logDebugPlus(3, 16, 70, fac.getName());
        mgr = getListenerManager(pkg.getName());
        mgr.registerFactory(fac);
    }
                                            
    /**
     * Managers are looked up here by the given string, which is used as the package name.
     */
    public static void unregisterFactory(String key) {
        if (key == null) 
            return;
		String workspaceId = InvokeState.getCurrentState().getWorkspaceIdOrRoot();
		Hashtable<String, ListenerManager> managers = workspaceManagers.get(workspaceId);
        if (managers == null) {
			managers  = new Hashtable<>();
			workspaceManagers.put(workspaceId, managers);
       }
         ListenerManager mgr = (ListenerManager)managers.get(key);
         if (mgr != null)
            mgr.unregisterFactory(key);
    }    

    public static void unregisterFactory(ListenerFactory fac) {
        if (fac == null)
            return;
        unregisterFactory(fac.getName());
    }

    public static ListenerFactory getFactory(String key) {
		if (key == null)
			return null;

        // if the caller passed a factory key ending in HTTPS, 
        // strip the trailing S so we look up the HTTP factory's
        // manager
        String mgrKey = key;
        if (key.endsWith("HTTPS"))
            mgrKey = key.substring(0, key.length()-1);

        // Only "_ROOT" managers are searched, whatever the current workspace.
        ListenerManager mgr = getManagerByFactory(mgrKey);
		if (mgr == null)
			return null;

        ListenerFactory fac = mgr.getFactory(key);
		return fac;
	}

    public static ListenerFactory[] listFactories() {
        String workspaceId = InvokeState.getCurrentState().getWorkspaceIdOrRoot();
        Hashtable<String, ListenerManager> managers = workspaceManagers.get(workspaceId);
        if (managers == null) {
			managers  = new Hashtable<>();
			workspaceManagers.put(workspaceId, managers);
       }
        if (managers.size() == 0)
            return null;
        Vector<ListenerFactory> v = new Vector<>();
        Enumeration<ListenerManager> e = managers.elements();
        while (e.hasMoreElements()) {
            ListenerManager mgr = e.nextElement(); 
            ListenerFactory[] list = mgr.listFactories();
            if (list != null && list.length > 0) {
                for(int i=0; i< list.length; i++)
                    v.addElement(list[i]);
            }
        }
            
        if (v.size() == 0)
            return null;

        // The result is sorted with ListenerFactoryComparator. Manager table order is not fixed,
        // so this gives a stable order.
        Collections.sort(v, new ListenerFactoryComparator());

        ListenerFactory[] list = new ListenerFactory[v.size()];
        v.copyInto(list);
        return list;
    }

    // Tells whether the server is ready to take requests: true once
	// the quiesce port or the primary listener is listening.
	public static boolean isReady(){
		//If we are in quisce mode, then wait for the quiesce port
		if(quiesceManager.isQuiesceMode()) {
			// In quiesce mode, readiness through the quiesce port needs that listener to be
			// enabled and actually listening. Otherwise the primary listener is checked as usual.
			ServerListenerIf listener = ListenerAdmin.getListener(quiesceManager.getQuiescePort());
			if(listener!=null && listener.isEnabled() && listener.isListening()) {
				return true;
			}
		}
		
       	// The property has the form key@package. lastIndexOf keeps any '@' in the key:
       	// "a@b@WmRoot" gives key "a@b" and package "WmRoot".
       	String s = Config.getProperty(PRIMARY_LISTENER_PROPERTY);
        if (s != null) {
            String pkgName = s.substring(s.lastIndexOf("@") + 1);
            String key = s.substring(0, s.lastIndexOf("@"));
        	// This call resets PrimaryListener from the configuration each time readiness is
        	// checked.
        	PrimaryListener = getListener(key, pkgName);
        	if (PrimaryListener != null){
	    		return (PrimaryListener !=null && PrimaryListener.isListening());
        	} else {
        		// The primary listener property references a listener that
        		// no longer exists.  Remove the property.
				Config.getProperties().remove(PRIMARY_LISTENER_PROPERTY);
				try {
					Server.saveConfiguration();
				} catch (IOException ioe){
				}
        	}
        }
		//try to set the PrimaryListener  
		// try all http protocol listener we have.
		ServerListenerIf[] listeners = listListeners();
		if (listeners == null || listeners.length == 0)
			return false;
		// we have HTTP and HTTPS, any of them will do.
		for (int i=0; i < listeners.length; i++) {
			// setPrimaryListener throws for listeners that fail validatePortForPrimary. The loop
			// then tries the next HTTP-like listener.
			try {
                if (listeners[i].getProtocol().toLowerCase().indexOf("http") != -1) {
	    			setPrimaryListener(listeners[i]);
		    		return true;
                }
			} catch(Exception e) {
	    		continue;
			} 
		}
		// could not find a valid primaryListener
		return false;
	}

    public static boolean isPrimaryListener(ServerListenerIf listener) {
    	if (listener == null)
    		return false;
    	if (PrimaryListener == null)
    		return false;
    	// take care of the case where the two listeners share the same key
        return listener.getKey().equals(PrimaryListener.getKey()) &&
               listener.getPackage().equals(PrimaryListener.getPackage());
    }
	
	public static ServerListenerIf getPrimaryListener(){
		return PrimaryListener;
	}

	public static String getPrimaryListenerKey(){
		if(PrimaryListener != null) 
            return PrimaryListener.getKey();
        else 
            return Config.getProperty(PRIMARY_LISTENER_PROPERTY);
    }

	public static void setPrimaryListener(ServerListenerIf listener) throws Exception {
		
		// Validation runs first, so an invalid listener throws and leaves PrimaryListener and the
		// config unchanged.
		validatePortForPrimary(listener);
		PrimaryListener = listener;

		if(AuditLogManager.isSecurityLogEnabled()) {
            //check if any changes are made to the primary listener
            String oldValue = Config.getProperty(PRIMARY_LISTENER_PROPERTY);
            // The old value is read before Config.setProperty below. Otherwise no change would
            // ever be seen, and no audit entry written.
            String newValue = buildListenerPropertyValue(PrimaryListener);

            if(!newValue.equalsIgnoreCase(oldValue)) {
                AuditLogManager.securityLog(PORTS, "68", SUCCESS, new Object[]{newValue, oldValue});
            }
        }
        Config.setProperty(PRIMARY_LISTENER_PROPERTY, buildListenerPropertyValue(PrimaryListener));

        //also set the port properties.
        String protocol = listener.getProtocol().toLowerCase();
        // Only "http" and "https" in any case update the port properties. Other HTTP-like
        // protocols leave them unchanged.
        String port = Integer.toString(listener.getPort());
        if(protocol.equals("http")) {
            Config.setProperty(PRIMARY_HTTP_LISTENER_PROPERTY, port);
        } else if(protocol.equals("https")) {
            // watt.server.securePort gets the same value as watt.server.port.
            Config.setProperty(PRIMARY_HTTP_LISTENER_PROPERTY, port);
            // For HTTPS both watt.server.port and watt.server.securePort get the same port. For
            // example, HTTPS on 5543 sets both to "5543".
            Config.setProperty(PRIMARY_HTTPS_LISTENER_PROPERTY, port);
        }

        String bindAddress = (String)listener.getProperties().getString("bindAddress");
        if(bindAddress != null && bindAddress.trim().length() != 0) {
            Config.setProperty(PRIMARY_HTTP_LISTENER_BINDING_ADDRESS_PROPERTY, bindAddress);
        } else {
            //remove the bindAddress as now there is none.
            Config.setProperty(PRIMARY_HTTP_LISTENER_BINDING_ADDRESS_PROPERTY, null);
        }
		// Save failures are ignored. The in-memory properties stay set.
		try { Server.saveConfiguration(); } catch (IOException e) {};
	}

    /**
     * A primary server listener should meet a few constraints
     * - it must be in WmRoot package
     * - it must be enabled
     * - it must use one of the HTTP protocols
     * - it must be of type Regular
     */
    public static boolean validatePortForPrimary(final ServerListenerIf listener) throws Exception {
    	
    	String pkgName = listener.getPackage();
    	
		boolean isEnabled = listener.isEnabled();
		
		String protocol = listener.getProtocol();
		
		Values listenerProps = listener.getProperties();
		
		String listenerType = listenerProps.getString("listenerType");
		
		// The package check decides first. Any listener outside WmRoot throws
		// PRIMARY_LISTENER_PKG_WMROOT whatever its other settings.
		if(pkgName != null && pkgName.equals("WmRoot")) {
		
			 if(!isEnabled) {
				 throw new LocalizedException(ServerExceptionBundle.class, 
						 ServerExceptionBundle.PRIMARY_LISTENER_ENABLED,"");
			 }
			 
			 // This check is case-sensitive ("HTTP", "HTTPS"). The automatic selection elsewhere
			 // matches "http" in any case, so a lower-case protocol is chosen there and then
			 // rejected here.
			 if(!protocol.startsWith("HTTP")) {
				 throw new LocalizedException(ServerExceptionBundle.class, 
							 ServerExceptionBundle.PRIMARY_LISTENER_PROTOCOL,"");
			 }
			 
			 // The type must equal "Regular" exactly, case included.
			 if(!listenerType.equals("Regular")) {
				
				 throw new LocalizedException(ServerExceptionBundle.class, 
							 ServerExceptionBundle.PRIMARY_LISTENER_TYPE,"");
			 }
			 
			 // The method returns true or throws. It never returns false.
			 return true;
		 } else {
			 throw new LocalizedException(ServerExceptionBundle.class, 
					 ServerExceptionBundle.PRIMARY_LISTENER_PKG_WMROOT,"");
		 }
		
    }
	
	public static String getPrimaryListenerPropertyValue(){
		return Config.getProperty(PRIMARY_LISTENER_PROPERTY);
    }

    static String buildListenerPropertyValue(ServerListenerIf listener) {
        if(listener == null) {
            return "";
        } else {
            // This gives key@package, the format isReady() parses. getListnerID uses the reverse
            // order, package@key.
            return listener.getKey()  + "@" + listener.getPackage();
        }
    }

	// This is called first in the shutdown sequence, and gives
	// ServerListeners time to prepare the shutdown.
	public static void preShutdown() {
		JournalLogger.logDebug(29, 70);
		if (workspaceManagers == null) {
			return; // the server stopped before its ports were set up
		}

		// let every listener manager prepare for shutdown
		for (Map.Entry<String, Hashtable<String, ListenerManager>> entry : workspaceManagers.entrySet()) {
			Enumeration<ListenerManager> e = entry.getValue().elements();
			while (e.hasMoreElements()) {
                ListenerManager mgr = (ListenerManager)e.nextElement();
                mgr.preShutdown();
            }
        }
	}

	public static void shutdown() {
		if (workspaceManagers == null) {
			return; // the server stopped before its ports were set up
		}
		// stop all listening ports
		for (Map.Entry<String, Hashtable<String, ListenerManager>> entry : workspaceManagers.entrySet()) {
			Enumeration<ListenerManager> e = entry.getValue().elements();
			while (e.hasMoreElements()) {
                ListenerManager mgr = (ListenerManager)e.nextElement();
                mgr.stopListeners();
            }
        }
		// Clearing these lets a later init() rebuild the workspace map from scratch.
		PrimaryListener = null;
		Initialized = false;
	}


    // get manager by factory key, searching all root managers
    static ListenerManager getManagerByFactory(String facKey) {
        if (facKey == null)
            return null;
         Hashtable<String, ListenerManager> managers = workspaceManagers.get("_ROOT");
         Enumeration<ListenerManager> e = managers.elements();
         while (e.hasMoreElements()) { 
             ListenerManager mgr = (ListenerManager)e.nextElement();
             if (mgr.getFactory(facKey) != null)
                return mgr;
        }
        return null;
    }

    // get manager by listener key, searching all managers
    public static ListenerManager getManagerByListener(String listenerKey) {
        return _getManagerByListener(listenerKey, false);

	}
    // get manager by listener key, only matching enabled listeners
    public static ListenerManager getManagerByEnabledListener(String listenerKey) { 
        return _getManagerByListener(listenerKey, true);
	}


    // get manager by listener key, searching all managers of the current workspace
    private static ListenerManager _getManagerByListener(String listenerKey, boolean enabledOnly) {
        if (listenerKey == null)
            return null;

        // Calls made outside an invocation get a fresh InvokeState, so the lookup below resolves
        // to the default workspace.
        if (InvokeState.getCurrentState() == null) {
			InvokeState.setCurrentState(new InvokeState());
		}
        String workspaceId = InvokeState.getCurrentState().getWorkspaceIdOrRoot();
        Hashtable<String, ListenerManager> managers = workspaceManagers.get(workspaceId);
        if (managers == null) {
			managers  = new Hashtable<>();
			workspaceManagers.put(workspaceId, managers);
       }

		Enumeration<ListenerManager> e = managers.elements();
        while (e.hasMoreElements()) {
            ListenerManager mgr = (ListenerManager)e.nextElement(); 
            // The first manager holding the key wins. Table order is not fixed, so duplicate keys
            // across packages resolve arbitrarily.
            ServerListenerIf listener = mgr.getListener(listenerKey);
            /**
             * first, the listener must not be null, if we don't care whether listener is enabled, return mgr;
             * if we only care about enabled listener, and this listener is enabled, return mgr as well.
             * else, try next one.
             */
            if (listener !=null && (!enabledOnly || enabledOnly && listener.isEnabled()))
                return mgr;
        }

        return null;
    }

    /**
     * Return true if this listener matches the given type.
     * @param listener the listener to check
     * @param type the listener type
     * @return true if the listener's type equals the given type, ignoring case
     */
    public static boolean isListenerType(ServerListenerIf listener, String type){
        if(listener == null || type == null) return false;

        Values props = listener.getProperties();
        // A missing listenerType property never matches any type.
        String listenerType = (String) props.get("listenerType");
        if(type.equalsIgnoreCase(listenerType))
            return true;
        else
            return false;
    }
	private static File getListenerConfigFile(String pkg) {
        File configDir = Server.getResources().getPackageConfigDir(pkg); 
        // The lookup creates the package config directory as a side effect. mkdir creates only the
        // last level.
        if (!configDir.exists())
            configDir.mkdir();
        File cfgFile = new File(configDir, LISTENERS_CNF); 
        return cfgFile;
	}

	private static void debug(String msg) {
        System.err.println("<ListenerAdmin>: " + msg);
	}
	
	private String[] getListnersAsStringArray(){		
		ServerListenerIf[]	listeners = listListeners();
		if(listeners == null) {
			return null;
		}
		String[] assetList = new String[listeners.length];
		for (int i = 0; i < listeners.length; i++) {
			// Package + "@" + Port Name
			assetList[i] = getListnerID(listeners[i]);
		}
		return assetList;
	}
	/**
	 * Separate Package from Key
	 * 
	 * @param listener the listener ID in the form package@key
	 * @return the package part
	 */
	private String getListnerPackage(String listener){
		// The part before the first '@' is returned. Input without '@' throws
		// StringIndexOutOfBoundsException.
		return listener.substring(0, listener.indexOf('@'));
	}
	/**
	 * Separate Key from Package
	 * 
	 * @param listener the listener ID in the form package@key
	 * @return the key part
	 */
	private String getListnerKey(String listener){
		// Everything after the first '@' is returned. For example, "WmRoot@a@b" gives "a@b".
		return listener.substring(listener.indexOf('@') + 1, listener.length());
	}
    
	private String getListnerID(ServerListenerIf listner) {
        if (null != listner) {
            return listner.getPackage() + "@" + listner.getKey();
        }
		return "";
	}

	/**
	 * Read the value of watt.server.ipaccess.disableRDNSLookup.ports property from config.
	 *  Set ports for which reverse name lookup should not be done. 
	 */ 
	public static void setPortsRDNSLookupSettings() {
		// The list is rebuilt on every call, so ports removed from the property stop being listed.
		portsToDisableRDNSLookup = new Vector<>();
		String portsStr = Config.getProperty("watt.server.ipaccess.disableRDNSLookup.ports");
		// No ports set for disabling rDNS lookup then disable for none.
		if (ValidationsUtil.isNullOREmpty(portsStr)) {
			return;
		}
		// Each entry is trimmed and empty entries are dropped. For example, "5555, 8080,,9999"
		// gives ["5555", "8080", "9999"]. Values are not checked as numbers.
		StringTokenizer tokens = new StringTokenizer(portsStr, ",");
		while (tokens.hasMoreTokens()) {
			String port = tokens.nextToken().trim();
			portsToDisableRDNSLookup.add(port);
		}
	}

	public static Vector<String> getPortsToDisableRDNSLookup() {
		// This is null until setPortsRDNSLookupSettings has run once. The returned vector is the
		// live one.
		return portsToDisableRDNSLookup;
	}
}
