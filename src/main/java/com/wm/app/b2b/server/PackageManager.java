package com.wm.app.b2b.server;

import com.talrero.is.util.IDataMap;
import com.wm.app.Application;
import com.wm.app.CustomClassLoader;
import com.wm.app.b2b.server.cm.CommonMessagingSubsystem;
import com.wm.app.b2b.server.cm.RuntimeConfiguration;
import com.wm.app.b2b.server.grpc.GRPCAdmin;
import com.wm.app.b2b.server.lic.PackageLicenseManager;
import com.wm.app.b2b.server.ns.NSPluginNodeFactory;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.packageLoader.GraphNode;
import com.wm.app.b2b.server.quiesce.framework.IS_STATUS;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.quiesce.handlers.PackageQuiesceHandler;
import com.wm.app.b2b.server.resources.ServiceSetupExceptionBundle;
import com.wm.app.b2b.server.streaming.StreamingSubsystem;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataSharedCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.EventTypeRegistry;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSGRPCDescriptor;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.lang.ns.NSRESTResource;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSStreamingTrigger;
import com.wm.lang.ns.NSTrigger;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.ns.NSWebSocketEndpoint;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.EncUtil;
import com.wm.util.FileUtil;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.ServerException;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.VersionComparator;
import com.wm.util.codec.BinaryCodec;
import com.wm.util.codec.CodecObjectInputStream;
import com.wm.util.coder.Coder;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.coder.XMLCoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.mail.internet.MimeUtility;

public class PackageManager {
	private static final boolean debug = false;

	/** Name of the Packages Security Event Type **/
	public static final String secEventType = "PACKAGES";
	public static final String SUCCESS = "SUCCESS";
	public static final String FAILURE = "FAILURE";

	/** Package event ids. **/
	public static final int PCKGES0023 = 23;
	public static final int PCKGES0024 = 24;
	public static final int PCKGES0025 = 25;

	/** Template encoding configuration file name **/
	static final String TEMPLATES_CNF = "templates.cnf";
	public static final String MANIFEST_V3_INIT = "manifest.v3";
	public static final String MANIFEST_V3_BACK = "manifest.bak";
	public static final String PACKAGES_KEY = "packages";
	public static final String MANIFEST_REL = "manifest.rel";

	/**
	 * Readme in markdown format
	 */
	public static final String README_MD = "README.md";

	/**
	 * Services manifest file name
	 */
	public static final String MANIFEST_SVC = "manifest.svc";

	static final String SERVICE_MANIFEST = "Service Manifest";

	public static final String DEFAULT_PKGNAME = "Default";
	public static String ROOT_PKGNAME = "WmRoot";
	public static String ADMIN_PKGNAME = "WmAdmin";
	public static String PUBLIC_PKGNAME = "WmPublic";

	/**
	 * Property key for parallel loading of packages.
	 */
	public static String KEY_PACKAGE_PARALLEL_LOAD = "watt.server.package.parallel.load";

	/**
	 * Key for deployer to hold list of packages to be deployed.
	 */
	public static final String WATT_DEPLOYER_PACKAGES = "watt.server.deployer.packages";

	/**
	 * Key for toggling runtime static jars loading
	 */
	static final String WATT_ENABLE_RUNTIME_STATIC_JAR_LOADING = "watt.server.classloader.enableRuntimeStaticJarLoading";

	public static final String PACKAGE = "package";
	public static final String PACKAGE_NAME = "packageName";
	public static final String NAME = "name";

	
	/** Access resources through this **/
	static Resources gResources;

	/** Whether we should backup nodes to disk when we delete them **/
	static boolean gBackup;

	/** Don't recreate the file system literally any more times than you have to. **/
	static FileUtil  gFileUtil;
    /**
     * Copy-on-write list so iteration needs no locking while listeners are added or removed.
     */
    static List<PackageListener> gPackageListenerList = new CopyOnWriteArrayList<>();
    static boolean isSafeBoot = false;

	/** Flag to control generation of the service manifest files **/
	static boolean gGenerateServiceManifest;

	/** Flag to control usages of the service manifest files **/
	static boolean gUseServiceManifest;

	/** Whether the server runs in offline mode **/
	static boolean gOffline;
	public static PackageQuiesceHandler quiesceHandler;



	/**
	 * Ordered map keyed by workspace id, with "_ROOT" always first when init(boolean) is used;
	 * runShutdownServices relies on being able to single out "_ROOT" by key.
	 */
	private static Map<String, WorkspacePackageManager> packageManagers = new LinkedHashMap<>();

	public static Map<String, Properties> getDynamicServicesProperties() {
		return getPackageManager().getDynamicServicesProperties();
	}

	public static void setDynamicServicesProperties(Map<String, Properties> dynamicServicesProperties) {
		getPackageManager().setDynamicServicesProperties(dynamicServicesProperties);
	}

	public static Map<String, Map<String, Integer>> getDynamicWSPolicyProperties() {
		return getPackageManager().getDynamicWSPolicyProperties();
	}

	public static void setDynamicWSPolicyProperties(Map<String, Map<String, Integer>> dynamicWSPolicyProperties) {
		getPackageManager().setDynamicWSPolicyProperties(dynamicWSPolicyProperties);
	}

	public static void initLoadedPkgSet(Set pkgSet) {
		getPackageManager().initLoadedPkgSet(pkgSet);
	}

	/**
	 * This method sets up all the packages in the appropriate directories, then
	 * either reads the existing descriptions from an existing NSFile, or totally
	 * regenerates them. Upon completion the in-memory node graph may be altered.
	 */
	public static void init(boolean offline) {
		// The offline flag is set before init so that logError, processPackageManifest and
		// getPluginConfig take their offline branches during startup.
		gOffline = offline;
		WorkspacePackageManager rootPM = new WorkspacePackageManager();
		packageManagers.put("_ROOT", rootPM);
		if(offline)
		{
			// In offline mode the list of packages to deploy is gathered into the root manager
			// before the regular init loads anything.
			getPackagesToDeploy();
		}
		init();
	}

	/**
	 * Marks the server as offline and registers the node types.
	 */
	public static void initOffline() {
		gOffline = true;
		registerNodeTypes();
	}

	/**
	 * @return true if the server is/was in offline mode.
	 */
	public static boolean isOffline() {
		return gOffline;
	}

	/**
	 * This method sets up all the packages in the appropriate directories, then
	 * either reads the existing descriptions from an existing NSFile, or totally
	 * regenerates them. Upon completion the in-memory node graph may be altered.
	 */
	public static void init() {
		// The quiesce handler is created and registered first, because later steps in this method
		// and runStartupServices/runAdminServices read quiesceHandler and would fail on null
		// without it.
		quiesceHandler = new PackageQuiesceHandler();
		QuiesceModeManager quiesceManager = QuiesceModeManager.getInstance();
		quiesceManager.registerHandler(quiesceHandler);

		isSafeBoot = Server.isSafeBoot();
		gFileUtil = new FileUtil();
		// Node factories must be registered before any package manager loads packages, since
		// createNode resolves every node definition through NodeMaster.
		registerNodeTypes();
		gResources = new Resources(Server.getResources());

		logPackageList();
		// Create PackageManager for _ROOT workspace
		WorkspacePackageManager rootPM;
		// init(boolean) already puts a "_ROOT" manager before calling here; it is reused rather
		// than replaced so any state gathered by getPackagesToDeploy is kept.
		if (packageManagers.containsKey("_ROOT")) {
			rootPM = packageManagers.get("_ROOT");
		} else {
			rootPM = new WorkspacePackageManager();
			packageManagers.put("_ROOT", rootPM);
		}
		rootPM.init();

		// Create PackageManager for all workspaces other than _ROOT
		if (Server.isMultiWorkspace) {
			File workspaceDir = gResources.getWorkspacesDir();
			if (workspaceDir.exists()) {
				String[] wrkspaces = gResources.getAllWorkspaceIdFromFileSystem();
				for (String wrkspace : wrkspaces) {
					if (!wrkspace.equals("_ROOT")) {
						WorkspacePackageManager wrkspacePkgMgr = new WorkspacePackageManager();
						wrkspacePkgMgr.init(wrkspace, false);
						packageManagers.put(wrkspace, wrkspacePkgMgr);
						JournalLogger.logDebugPlus(9, 184, new Object[]{wrkspace});
					} else {
						JournalLogger.logInfo(15, 184, new Object[]{wrkspace});
					}
				}
			}
		}
		FlowManager.init();
		JournalLogger.logInfo(2, 25);
		if (!isOffline()) {
			PackageReplicator.init();
			PackageReleaseManager.init();
		}
		// These three flags are read only after all managers are initialised, so anything that
		// reads gBackup or the manifest flags while the managers initialise still sees false.
		gBackup = System.getProperty("watt.server.ns.backupNodes", "false").equals("true");
		gGenerateServiceManifest = System.getProperty("watt.server.ns.generateServiceManifest", "false").equals("true");
		gUseServiceManifest = System.getProperty("watt.server.ns.useServiceManifest", "false").equals("true");
		// In quiesce mode packages are not loaded here; loading is left to the quiesce handler
		// under the START_UP status. Otherwise each workspace loads its packages in map order, and
		// only "_ROOT" also loads the ILive packages.
		if (quiesceManager.isQuiesceMode()) {
			quiesceManager.setISStatus(IS_STATUS.START_UP);
			quiesceHandler.quiesceAssets(IS_STATUS.START_UP);
		} else {
			for (WorkspacePackageManager workspacePackageManager : packageManagers.values()) {
				workspacePackageManager.loadPackages();
				if(workspacePackageManager.getWorkspaceId().equals("_ROOT")) {
					workspacePackageManager.loadILivePackages();
				}
			}
		}
		// The codecs are pointed at the server class loader only after packages are loaded, so
		// decoding resolves classes that packages contributed.
		ClassLoader serverClassLoader = ServerClassLoader.getCurrent();
		IDataBinCoder.setClassLoader(serverClassLoader);
		IDataXMLCoder.setClassLoader(serverClassLoader);
		CodecObjectInputStream.setClassLoader(serverClassLoader);
		BinaryCodec.setClassLoader(serverClassLoader);
	}

	private static void registerNodeTypes() {
		NodeMaster.registerFactory("java", new JavaServiceFactory());
		NodeMaster.registerFactory("flow", new FlowServiceFactory());
		NodeMaster.registerFactory("spec", new SpecServiceFactory());
		NodeMaster.registerFactory(NSField.TYPE.getValue(), new NSFieldFactory());
		NodeMaster.registerFactory(NSRecord.TYPE.getValue(), new NSRecordFactory());
		NodeMaster.registerFactory(NSSchema.TYPE.getValue(), new NSSchemaFactory());
		NodeMaster.registerFactory(NSTrigger.TYPE.getValue(), new TriggerFactory());
		NodeMaster.registerFactory(NSStreamingTrigger.TYPE.getValue(), new TriggerFactory());
		NodeMaster.registerFactory(NSWSDescriptor.TYPE.getValue(), new NSWSDescriptorFactory());
		NodeMaster.registerFactory(NSGRPCDescriptor.TYPE.getValue(), new NSGRPCDescriptorFactory());
		NodeMaster.registerFactory(NSRESTDescriptor.TYPE.getValue(), new NSRESTDescriptorFactory());
		NodeMaster.registerFactory(NSRESTResource.TYPE.getValue(), new NSRESTResourceFactory());
		NodeMaster.registerFactory(NSWebSocketEndpoint.TYPE.getValue(), new NSWebSocketEndpointFactory());
		NodeMaster.registerFactory("referenceData", new NSReferenceDataDescriptorFactory());
		NodeMaster.registerFactory("connectorAccount", new NSAccountFactory());
		NodeMaster.registerFactory("connectionConfiguration", new NSConnectionFactory());
	}

    /**
     * Return list of package names in the appropriate order, such that
     * a given package appears in the list somewhere after the packages
     * it depends on. Essentially, a topologically sorted list.
     */
	public static String[] getLoadOrder() {
		return getPackageManager().getLoadOrder();
	}


	public static File getPackageDir() {
		return getPackageManager().getPackageDir();
	}


	/**
	 * Returns the {@link Package} if packages exist for the given name
	 * if a package is not found null is returned.
	 * @param name
	 * @return {@link Package}
	 */
	public static Package getPackage(String name) {
		return (Package) Namespace.current().getPackage(name);
	}

	/**
	 * Returns the {@link Package} if packages exist for the given name
	 * if a package is not found null is returned.  The search is case
	 * insensitive
	 * @param name
	 * @return {@link Package}
	 */
	public static Package getPackageIgnoreCase(String name) {
		Package[] pkgs = getAllPackages();

		for(int i = 0; i < pkgs.length; i++) {
			String current = pkgs[i].getName();

			if(name.equalsIgnoreCase(current))
				return pkgs[i];
		}

		return null;
	}

	/**
	 * Returns all of the {@link Package}
	 * @return {@link Package}[]
	 */
	public static Package[] getAllPackages() {
		return (Package[]) Namespace.current().getAllPackages();
	}


	/**
	 * Load or Refresh all packages into the system from the package store.
	 * This will unload and reload all of the packages.
	 *
	 */
	public static void loadPackages() {
		getPackageManager().loadPackages();
	}

	/**
	 * Loads or Refreshes a package into the system from the package store.
	 * @param name the package we are loading
	 */
	public static boolean loadPackage(String name) {
		return loadPackage(name, false);
	}

	/**
	 * Loads or Refreshes a package into the system from the package store.
	 * @param name the package we are loading
	 * @param refresh if true refresh the package rather than load it
	 */
	public static boolean loadPackage(String name, boolean refresh) {
		return loadPackage(name, refresh, true);
	}

	/**
	 * Loads or Refreshes a package into the system from the package store.
	 * @param name the package we are loading
	 * @param refresh if true refresh the package rather than load it
	 * @param loadPredecessors if true also load (or refresh) following the dependency graph upwards
	 */
	public static boolean loadPackage(String name, boolean refresh, boolean loadPredecessors) {
		return loadPackage(name, refresh, loadPredecessors, true);
	}

	
	/**
	 * Registers an exception with Journal Log
	 * @param t the Throwable to log
	 */
	static void logError(Throwable t) {
		if (!gOffline) {
			Server.logError(t);
		} else {
			t.printStackTrace();
		}
	}
	
    public static boolean loadPackagePartial(String name, NSName[] nsNames) {
        return getPackageManager().loadPackagePartial(name,nsNames);
    }

    public static boolean validatePartialNames(Package pkg, NSName[] nsNames, ArrayList<String> missingNames, ArrayList<NSNode> duplicateNodes) {
        return getPackageManager().validatePartialNames(pkg,nsNames,missingNames,duplicateNodes);
    }


	/**
	 * Loads or Refreshes a package into the system from the package store.
	 * @param name the package we are loading
	 * @param refresh if true refresh the package rather than load it
	 * @param loadPredecessors if true also load (or refresh) following the dependency graph upwards
	 * @param lockPackage if true package access will be locked
	 */
	public static boolean loadPackage(String name, boolean refresh, boolean loadPredecessors, boolean lockPackage) {
		return loadPackage(name, refresh, loadPredecessors, lockPackage, false);
	}

    /**
     * Loads or Refreshes a package into the system from the package store.
     * @param name the package we are loading
     * @param refresh if true refresh the package rather than load it
     * @param loadPredecessors if true also load (or refresh) following the dependency graph upwards
     * @param lockPackage if true package access will be locked
     */
    public static boolean loadPackage(String name, boolean refresh, boolean loadPredecessors, boolean lockPackage, boolean batch) {
        return getPackageManager().loadPackage(name,refresh,loadPredecessors,lockPackage,batch);
    }
    
	/**
	 * Collects the name plus every transitive predecessor, depth-first, into allPreds. The
	 * contains checks stop revisits, so cycles in the graph do not recurse forever and duplicates
	 * are never added.
	 */
	public static void getAllPredecessors(String name, Vector<String> allPreds) {
		if (!allPreds.contains(name))
			allPreds.add(name);

		String[] preds = getPredecessors(name);

		if (preds != null) {
			for (int i = 0; i < preds.length; i++) {
				if (!allPreds.contains(preds[i])) {
					getAllPredecessors(preds[i], allPreds);
				}
			}
		}
	}
	
	/**
	 * Applies a package's manifest to its in-memory state: the hidden flag, the enabled flag, then
	 * for enabled packages (or any package offline) messaging and streaming setup, policy sync,
	 * service warm-up and ACL reading; finally manifest errors become not-loaded entries. A null
	 * manifest changes nothing.
	 */
	static void processPackageManifest(Package pkg, Manifest aManifest) {
		if (aManifest == null)
			return;

		Manifest manifest = (Manifest) aManifest;
		PackageState pkgstate = pkg.getState();
		
		// An existing manifest on the package is kept; the one passed in is only attached when the
		// package has none.
		if (pkg.getManifest() == null) {
			pkg.setManifest(manifest);
		}



		String hidden = (String) manifest.getProperty("hidden");
		// Only a case-insensitive "yes" hides the package; any other value leaves the hidden state
		// as it was, so this never unhides.
		if (hidden != null && hidden.equalsIgnoreCase("yes")) {
			pkgstate.setHidden(true);
		}

		pkgstate.setEnabled(manifest.isEnabled());

		// The package state's enabled flag is set from the manifest above in both cases. Offline
		// mode still runs all of this setup so disabled packages get processed too.
		if (manifest.isEnabled() || isOffline()) {
			RuntimeConfiguration cmRuntime = CommonMessagingSubsystem.getInstance().getRuntimeConfiguration();
			if (cmRuntime != null) {
				cmRuntime.processPackage(pkg);
			}

			com.wm.app.b2b.server.streaming.RuntimeConfiguration stRuntime = StreamingSubsystem.getInstance().getRuntimeConfiguration();
			if (stRuntime != null) {
				stRuntime.processPackage(pkg);
			}

			// Synchronize internal structures with regards to policies. Configuration is read 
			// from store (after the configuration has been processed or saved to store)
			pkg.syncPolicies(Package.PolicySyncDirection.PACKAGE_TO_SERVER);			
			// init services for the package.
			loadServices(pkg);

			// Initialize access list on file system
			readAccessEntries(pkg);
		}
		
		// Each error is copied into the package state and then removed from the manifest's table,
		// so processing the same manifest twice does not report them again.
		Hashtable errs = aManifest.getErrors();

		if (errs != null) {
			Enumeration en = errs.keys();

			while (en.hasMoreElements()) {
				String key = (String) en.nextElement();
				pkgstate.setNotLoaded(key, (String) errs.get(key));
				errs.remove(key);
			}
		}
	}

	static void getPackagesToDeploy() {
		getPackageManager().getPackagesToDeploy();
	}

	/**
	 * performs a warmup on the services in the package
	 * 
	 * @param pkg
	 */
	public static void loadServices(Package pkg) {
		getPackageManager().loadServices(pkg);		
	}
	
	/**
	 * Deletes the service manifest file of the package, if present.
	 * 
	 * @param pkg
	 */
	public static void deleteServiceManifest(Package pkg) {
		if (pkg == null) {
			return;
		}
		PackageStore store = pkg.getStore();
		File configDir = store.getPackageDir();
		File manifestFile = new File(configDir, MANIFEST_SVC);
		if (manifestFile.exists()) {
			manifestFile.delete();
		}
	}
	
	/**
	 * Returns the nodes of the package.
	 * 
	 * @param pkg
	 */
	public static Vector<NSNode> getNodes(Package pkg) {
		return getPackageManager().getNodes(pkg);
	}

	/**
	 * Register a record node of the package in the namespace.
	 */
	public static void registerRecord(Package pkg, NSRecord newnode) throws ServiceSetupException {
		PackageState pkgstate = pkg.getState();
		NSName sn = newnode.getNSName();

		if (isDuplicateEventTypeDef(newnode)) {
			Name n = newnode.getEventDescription().getBrokerEventTypeName();
			NSName testnsname = EventTypeRegistry.current().resolve(n);
			Object[] args = { sn, n, testnsname };
			ServiceSetupException sse = new ServiceSetupException(ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.DUPE_EVENT_TYPE_NAME, "", args);
			pkgstate.setRecordSchemaNotLoaded(sn, sse.getMessage());
			JournalLogger.logError(36, 28, args);
			return;
		}

		NSNode loadedNode = Namespace.current().getNode(sn);

		// A node with the same name from the same package is not a conflict, so reloading a
		// package can overwrite its own records.
		if (loadedNode != null && !loadedNode.getPackage().getName().equals(pkg.getName())) {
			Object[] args = { loadedNode.getPackage().getName() };
			ServiceSetupException sse = new ServiceSetupException(ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.SVC_ALREADY_REGISTERED, "", args);
			pkgstate.setRecordSchemaNotLoaded(sn, sse.getMessage());

			JournalLogger.logError(39, 28, sn, sse.getLocalizedMessage());
			return;
		}

		try {
			Namespace.current().putNode(newnode, false, pkg);
			pkgstate.setRecordSchemaLoaded(sn);
		} catch (Exception e) {
			pkgstate.setRecordSchemaNotLoaded(sn, e.getLocalizedMessage());
			logError(e);
			throw new ServiceSetupException(e);
		}
	}

	/**
	 * Register a field node of the package in the namespace.
	 */
	public static void registerField(Package pkg, NSField newnode) throws ServiceSetupException {
		PackageState pkgstate = pkg.getState();
		NSName sn = newnode.getNSName();

		NSNode loadedNode = Namespace.current().getNode(sn);

		if (loadedNode != null && !loadedNode.getPackage().getName().equals(pkg.getName())) {
			Object[] args = { loadedNode.getPackage().getName() };
			ServiceSetupException sse = new ServiceSetupException(ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.SVC_ALREADY_REGISTERED, "", args);
			pkgstate.setRecordSchemaNotLoaded(sn, sse.getMessage());

			JournalLogger.logError(39, 28, sn, sse.getLocalizedMessage());
			return;
		}

		try {
			Namespace.current().putNode(newnode, false, pkg);
			pkgstate.setRecordSchemaLoaded(sn);
		} catch (Exception e) {
			pkgstate.setRecordSchemaNotLoaded(sn, e.getLocalizedMessage());
			logError(e);
			throw new ServiceSetupException(e);
		}
	}

	/**
	 * Register a schema node of the package in the namespace.
	 */
	public static void registerSchema(Package pkg, NSSchema newnode) throws ServiceSetupException {
		PackageState pkgstate = pkg.getState();
		NSName sn = newnode.getNSName();

		NSNode loadedNode = Namespace.current().getNode(sn);
		Package pkg2 = null;
		if(loadedNode!=null) {
			pkg2=getPackage(loadedNode.getPackage().getName());
		}

		// pkg2 is null when the owning package is no longer registered by name; that case still
		// counts as a conflict, and pkg2.getName() would then throw.
		if (loadedNode != null && !((Object) pkg).equals(pkg2)) {
			Object[] args = { pkg2.getName() };
			ServiceSetupException sse = new ServiceSetupException(ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.SVC_ALREADY_REGISTERED, "", args);
			pkgstate.setRecordSchemaNotLoaded(newnode.getNSName(), sse.getMessage());

			JournalLogger.logError(40, 28, sn, sse.getLocalizedMessage());
			return;
		}

		Namespace.current().putNode(newnode, false, pkg);
		pkgstate.setRecordSchemaLoaded(sn);
	}

	/**
	 * Register a gRPC descriptor of the package in the namespace and
	 * register its provider.
	 */
	public static void registerGRPCServices(Package pkg, NSGRPCDescriptor newnode) {
		PackageState pkgstate = pkg.getState();
		NSName sn = newnode.getNSName();

		NSNode loadedNode = Namespace.current().getNode(newnode.getNSName());
		Package pkg2 = null;
		if (loadedNode != null) {
			pkg2 = getPackage(loadedNode.getPackage().getName());
		}

		if (loadedNode != null && !((Object) pkg).equals(pkg2)) {
			Object[] args = { pkg2.getName() };
			ServiceSetupException sse = new ServiceSetupException(ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.SVC_ALREADY_REGISTERED, "",
					args);
			pkgstate.setRecordSchemaNotLoaded(newnode.getNSName(), sse.getMessage());
			JournalLogger.logError(41, 28, newnode.getNSName(), sse.getLocalizedMessage());
		} else {
			try {
				Namespace.current().putNode(newnode, false, pkg);
				pkgstate.setLoaded(sn.getFullName(), PackageState.NodeType.OTHER);
			} catch (Exception e) {
				pkgstate.setNotLoaded(sn, e.getMessage());
				logError(e);
			}
		}		

		try {
			// register grpc server
			GRPCAdmin.registerProvider(newnode);
		} catch (Exception e) {
			pkgstate.setNotLoaded(sn, e.getMessage());
			logError(e);
		}		
	}

	/**
	 * Register a WebSocket endpoint of the package in the namespace.
	 */
	public static void registerWebSocketEndpoint(Package pkg, NSWebSocketEndpoint newnode) {
		PackageState pkgstate = pkg.getState();
		NSName sn = newnode.getNSName();

		NSNode loadedNode = Namespace.current().getNode(newnode.getNSName());
		Package pkg2 = null;
		if (loadedNode != null) {
			pkg2 = getPackage(loadedNode.getPackage().getName());
		}

		if (loadedNode != null && !((Object) pkg).equals(pkg2)) {
			Object[] args = { pkg2.getName() };
			ServiceSetupException sse = new ServiceSetupException(ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.SVC_ALREADY_REGISTERED, "",
					args);
			pkgstate.setRecordSchemaNotLoaded(newnode.getNSName(), sse.getMessage());
			JournalLogger.logError(41, 28, newnode.getNSName(), sse.getLocalizedMessage());
		} else {
			try {
				Namespace.current().putNode(newnode, false, pkg);
				// a server endpoint is served at its URI from now on
				if (NSWebSocketEndpoint.Behaviour.Server.equals(newnode.getBehaviour())) {
					com.talrero.is.client.WebSocketServerEndpointManagerProxy.getInstance().register(newnode);
				}
				pkgstate.setLoaded(sn.getFullName(), PackageState.NodeType.OTHER);
			} catch (Exception e) {
				pkgstate.setNotLoaded(sn, e.getMessage());
				logError(e);
			}
		}
	}

	/**
	 * True only for publishable records whose broker event type name already resolves, in the
	 * event-type registry, to a node that still exists in the namespace.
	 */
	private static boolean isDuplicateEventTypeDef(NSRecord nsrec) {
		if (!nsrec.isPublishable())
			return false;

		Name n = nsrec.getEventDescription().getBrokerEventTypeName();
		NSName testnsname = EventTypeRegistry.current().resolve(n);

		if (testnsname == null)
			return false;

		if (Namespace.current().nodeExists(testnsname))
			return true;

		return false;
	}

	static void readAccessEntries(Package pkg) {
		File pubDir = pkg.getStore().getPubDir();
		readAccessEntry(pkg, pubDir);
	}

	/**
	 * Recursively reads the ".access" files below the given directory.
	 */
	static void readAccessEntry(Package pkg, File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] files = dir.list();

			// dir.list() can return null for a directory that cannot be read; this loop assumes a
			// non-null array.
			if (files.length > 0) {
				for (int i = 0; i < files.length; i++) {
					File dirFile = new File(dir, files[i]);
					readAccessEntry(pkg, dirFile);
				}
			}
		} else if (dir.isFile() && ".access".equalsIgnoreCase(dir.getName())) {

			try {
				String parent = dir.getParent();
				File parentFile = new File(parent);
				parent = parentFile.getCanonicalPath();

				String charset = EncUtil.detectEncoding(dir);
				String fileEncoding = MimeUtility.javaCharset(charset);

				InputStreamReader isr = new InputStreamReader(new FileInputStream(dir), fileEncoding);
				BufferedReader r = new BufferedReader(isr);

				String line = null;

				while ((line = r.readLine()) != null) {
					StringTokenizer st = new StringTokenizer(line);

					// we need something here
					if (st.countTokens() < 1)
						continue;

					String file;

					if (FileUtil.isFileSystemCaseSensitive) {
						file = Strings.cat(parent, File.separator, st.nextToken());
					} else {
						// On case-insensitive file systems the full path is upper-cased, so ACL
						// lookups must upper-case their keys in the same way to match.
						file = Strings.cat(parent, File.separator, st.nextToken()).toUpperCase();
					}

					if (st != null && st.hasMoreElements())
						pkg.addPublicACLFile(file, st.nextToken());
				}

				r.close();
				r = null;
				parentFile = null;
				dir = null;

			} catch (java.io.IOException e) {
				// no access list found
			}

		}
	}

	public static synchronized void flushPackage(Package pkg) {
		Vector pkgnodes = Namespace.current().getNodes(pkg);
		flushPackage(pkg, false, false, pkgnodes);
	}

	public static void flushPackage(Package pkg, boolean remove) {
		Vector pkgnodes = Namespace.current().getNodes(pkg);
		flushPackage(pkg, remove, false, pkgnodes);
	}

	public static synchronized void flushPackage(Package pkg, boolean remove, boolean removeLocks, Vector pkgnodes) {
		getPackageManager().flushPackage(pkg, remove, removeLocks, pkgnodes);
	}

	/**
	 * Interface (folder) nodes have no single owner, so they count as part of the package when the
	 * package store holds a description path for that name; other nodes must belong to exactly
	 * this Package instance (reference equality).
	 */
	public static boolean isPkgNode(NSNode node, Package pkg) {
		if (node == null)
			return false;

		if (node.getNodeTypeObj().equals(NSInterface.TYPE)) {
			return pkg.getStore().descriptionPathExists(node.getNSName());
		}

		return (pkg == (Package) node.getPackage());
	}

	/**
	 * True when the actual version is at least the required version under VersionComparator. For
	 * example, a required "1.0" with actual "2.1" compares below zero, so it matches.
	 */
	public static boolean checkDependencyVersion(String reqVersion, String actualVersion) {
		int cmp = new VersionComparator().compare(reqVersion, actualVersion);
		return cmp <= 0;
	}

	/**
	 * Returns a String[] of package names which are predecessors of the
	 * argument.
	 * 
	 * @param name
	 *                 The package name to match
	 * @return A String array of package names
	 */
	public static String[] getPredecessors(String name) {
		return getPackageManager().getPredecessors(name);
	}

	/**
	 * Returns a String[] of package names which are predecessors of the
	 * argument.
	 * 
	 * @param graph
	 *                        The dependency graph
	 * @param name
	 *                        The package name to match
	 * @return A String array of package names
	 */
	public static String[] getPredecessors(Hashtable<String, GraphNode> graph, String name) {
		String[] predecessors = null;
		GraphNode g = graph.get(name);
		List<String> l = null;
		if (g != null && (l = g.getPredecessorList()) != null) {
			predecessors = new String[l.size()];
			for (int i = 0; i < l.size(); i++) {
				predecessors[i] = l.get(i);
			}
		}
		return predecessors;
	}

	/**
	 * Returns a String[] of package names which are successors of the argument.
	 * 
	 * @param graph
	 *                        The dependency graph
	 * @param name
	 *                        The package name to match
	 * @return A String array of package names
	 */
	public static String[] getSuccessors(Hashtable<String, GraphNode> graph, String name) {
		String[] successors = null;
		GraphNode g = graph.get(name);
		List<String> l = null;
		if (g != null && (l = g.getSuccessorList()) != null) {
			successors = new String[l.size()];
			for (int i = 0; i < l.size(); i++) {
				successors[i] = (String) l.get(i);
			}
		}
		return successors;
	}

	public static Hashtable<String, Manifest> getAllManifests() {
		return getPackageManager().getAllManifests();
	}

	public static boolean packageExists(String packageName) {
		return packageExists(packageName, true);
	}

    /**
     * Returns true if a package exits in the WM namespace.
     * @param packageName name of the package
     * @param enabledOnly true will return that true only if package exists and the package is enabled.
     * false will return true even if package is disabled.
     * @return true if package exists, false otherwise.
     */
  	 public static boolean packageExists(String packageName, boolean enabledOnly) {
         if (packageName == null) {
             return false;
         }

         if(enabledOnly) {
             NSPackage[] pkgs = Namespace.current().getAllPackages();
             if(pkgs != null) {
                 for(NSPackage pkg : pkgs) {
                     if(packageName.equalsIgnoreCase(pkg.getName())) {
                         return true;
                     }
                 }
             }
         } else {
             Hashtable<String, Manifest> manifest = getAllManifests();
             return manifest.containsKey(packageName);
         }

      return false;
  	 }

    /**
     * The list of action names that isActionValid accepts, compared exactly and case-sensitively.
     */
    protected static final List<String> VALID_ACTIONS = List.of("activate", "recover", "delete", "start", "stop", "restart", "enable", "disable", "reload");

    public static boolean isActionValid(String action) {
        return VALID_ACTIONS.contains(action);
    }

	static IDataMap invoke(String interfaceName, String serviceName, IData input) throws Exception {
        IData output = Service.doInvoke(interfaceName, serviceName, input);
        return new IDataMap(output);
    }
    
	private final static String ASSET_TYPE_KEY = "assetType";
	private final static String ASSETS_KEY = "assets";
    private final static String INCLUDE_DEPENDENCY_KEY = "includeDependency";
    private final static String PUB_ASSETS_INTERFACE_KEY = "pub.assets";
    private final static String PACKAGE_ASSETS_FILTER_SERVICE_KEY = "getPackageAssets";

    /**
     * Lists which nodes elsewhere reference the nodes of a package: the package's assets are
     * fetched through pub.assets:getPackageAssets, and their names are passed to the dependency
     * service. No assets gives a count of 0 and an empty array. The inMap built here is not sent
     * anywhere.
     */
    public static IDataMap listPackageDependents(String pkgName) throws Exception {
    	IDataMap inMap = new IDataMap();
    	inMap.put(PACKAGE, pkgName);
        IDataMap outMap = new IDataMap();
        try{
        	IData inData = IDataFactory.create(new Object[][]{{PACKAGE_NAME, pkgName},{ASSET_TYPE_KEY,new String[0]}, {INCLUDE_DEPENDENCY_KEY,false}});
        	IDataMap out = invoke(PUB_ASSETS_INTERFACE_KEY, PACKAGE_ASSETS_FILTER_SERVICE_KEY, inData);
            List<IData> assets = Arrays.asList(out.getAsIDataArray(ASSETS_KEY, new IData[0]));
            if (assets != null && !assets.isEmpty()) {
                List<IData> nodes = assets.stream().map(asset -> {
                    IDataMap assetMap = new IDataMap(asset);
                    return IDataFactory.create(new Object[][]{{"node", assetMap.get(NAME)},
                            {PACKAGE_NAME, pkgName}});
                }).collect(Collectors.toList());
                IDataMap nodesOut = invoke("wm.server.ns.dependency", "getDependents", IDataFactory.create(new Object[][]{{"nodes", nodes.toArray(new IData[0])}}));
                IDataMap referencedItemsMap = new IDataMap((IData)nodesOut.get("results"));
                outMap.put("referencedItemsCount", referencedItemsMap.size());
                IData[] referencedItems = (IData[])referencedItemsMap.entrySet().stream().map((entry) -> {
                    return getReferencedEntryData(entry);
                }).collect(Collectors.toList()).toArray(new IData[0]);
                outMap.put("referencedItems", referencedItems);
            } else {
                outMap.put("referencedItemsCount", 0);
                outMap.put("referencedItems", new IData[0]);
            }

            return outMap;
        } catch (Exception e) {
            throw e;
        }
    }

	/**
	 * Turns one dependency result entry into a referenced item name plus its dependents. A
	 * dependent name with a '/' is split at the first '/' into a package name and a node name; for
	 * example "PkgA/a.b:svc" becomes packageName "PkgA" and name "a.b:svc". A name without '/'
	 * keeps the whole string as its name.
	 */
	private static IData getReferencedEntryData(Map.Entry<String, Object> entry) {
		IDataMap dm=new IDataMap();
		dm.put("referencedItemName", entry.getKey());
		Object data=entry.getValue();
		IDataMap referenedDataMap=new IDataMap((IData)data);
		IData[] dependentItems=referenedDataMap.getAsIDataArray("referencedBy");
		IData[] dependencies=Arrays.stream(dependentItems).map(depItem->{
			IDataMap depMap=new IDataMap(depItem);
			String fullName=depMap.getAsString("name");
			IDataMap itemMap=new IDataMap();
			if(fullName.indexOf('/')!=-1) {
				itemMap.put(PACKAGE_NAME, fullName.substring(0,fullName.indexOf('/')));
				itemMap.put(NAME, (fullName.substring(fullName.indexOf('/')+1)) );
			}else {
				itemMap.put(NAME, fullName );
			}
			return itemMap.getIData();
		}).collect(Collectors.toList()).toArray(new IData[0]);
		dm.put("dependentItems", dependencies);		
		return dm.getIData();
	}

	/**
	 * Returns the names of the loaded packages whose manifest declares a requirement on the given
	 * package, matched by exact name and without regard to version. A package listed twice in
	 * requires is added twice.
	 */
	public static List<String> getPackageNSDependency(String packageName) {
		List<String> refPackages = new ArrayList<String>();

		Package[] packages = getAllPackages();

		for (Package pkg : packages) {
			Package currentPkg = getPackage(pkg.getName());
			Manifest manifest = currentPkg.getManifest();
			if (manifest != null) {
				Vector<Manifest.Requires> requires = manifest.getRequires();
				if (requires != null) {
					for (Manifest.Requires req : requires) {
						if (req.getPackage().equals(packageName)) {
							refPackages.add(currentPkg.getName());
						}
					}
				}
			}
		}

		return refPackages;
	}

	public static Manifest getManifest(String name) {
		return getManifest(name, false);
	}

	/**
	 * Get the Manifest object for a package.
	 * 
	 * @param name
	 *                        the package for which we want a Manifest object
	 * @param update
	 *                        true if we want to be sure the Manifest is
	 *                        current
	 * @return the manifest object
	 */
	public static Manifest getManifest(String name, boolean update) {
		return getPackageManager().getManifest(name, update);
	}

	/**
	 * Offline, the nsplugins.cnf file is looked up under the directory from a system property;
	 * online, it comes from the package config dir. Returns null when the file is missing or
	 * cannot be decoded; the decode failure is only logged.
	 */
	public static Vector getPluginConfig(String pkgName) {
		File config = null;
		
		if (isOffline()) {
			String pluginsDir = System.getProperty("watt.server.packages.nsplugins.dir");
			config = new File(new File(pluginsDir, pkgName), "nsplugins.cnf");
		} else {
			config = new File(Server.getResources().getPackageConfigDir(pkgName), "nsplugins.cnf");
		}

		if (config.exists()) {
			IDataXMLCoder coder = new IDataXMLCoder();

			Vector plugins = null;

			try {
				IData data = coder.decode(new FileInputStream(config));
				IDataSharedCursor c = data.getSharedCursor();
				c.first("nsplugins");
				plugins = (Vector) c.getValue();
				c.destroy();
			} catch (Throwable t) {
				JournalLogger.logError(26, 28, pkgName);
			}

			return plugins;
		}
		return null;
	}

	public static IData getPluginInfo(String typeName, Locale locale) {
		if (typeName == null)
			return null;

		NodeFactory nf = NodeMaster.getFactory(typeName);
		if (nf != null && nf instanceof NSPluginNodeFactory) {
			NSPluginNodeFactory pnf = (NSPluginNodeFactory) nf;

			IData pluginData = IDataFactory.create();
			IDataCursor idc = pluginData.getCursor();
			IDataUtil.put(idc, "plugin_display_name", pnf.getDisplayName(locale));
			IDataUtil.put(idc, "plugin_display_info", pnf.getDisplayInfo(locale));
			idc.destroy();

			return pluginData;
		}
		return null;
	}

	public static File getNSPath(File root, NSName node) {
		return getNSPath(root, node, false);
	}

	/**
	 * The folder path comes from the interface name, with dots turned into separators; for example
	 * "a.b:svc" under root gives root/a/b. Directories are created only when create is true.
	 */
	public static File getNSPath(File root, NSName node, boolean create) {
		String rpath = node.getInterfaceName().toString().replace('.', File.separatorChar);
		File dir = new File(root, rpath);

		if (!dir.exists() && create) {
			dir.mkdirs();
		}

		return dir;
	}

	public static boolean backupNodes() {
		return gBackup;
	}

	/**
	 * The factory is chosen in a fixed order: svc_type first, then a record, field or schema key,
	 * then node_type. Java "webtap" services are skipped with a debug log. WIDL and unknown types
	 * return null; only a null name throws.
	 */
	public static NSNode createNode(Package pkg, NSName name, Values nodeDef) throws ServiceSetupException {
		if (name == null) {
			throw new ServiceSetupException(ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.SVC_NAME_MISSING, "");
		}

		NodeFactory factory = null;

		// A missing definition returns null rather than throwing, so callers must handle null from
		// both this branch and the branches below.
		if (nodeDef == null) {
			JournalLogger.logError(10, 28, "unknown", name.toString());
			return null;
		}

		String sType = (String) nodeDef.getString("svc_type");
		String nType = (String) nodeDef.getString("node_type");

		if (sType != null) {
			factory = NodeMaster.getFactory(sType);
		} else if (nodeDef.getString("record") != null) {
			factory = NodeMaster.getFactory("record");
		} else if (nodeDef.getString("field") != null) {
			factory = NodeMaster.getFactory("field");
		} else if (nodeDef.getString("schema") != null) {
			factory = NodeMaster.getFactory("schema");
		} else if (nType != null) {
			factory = NodeMaster.getFactory(nType);
		}

		if (sType != null && sType.startsWith("java") && "webtap".equals(nodeDef.getString("svc_subtype"))) {
			Object[] o = { nodeDef.getString("svc_subtype"), name.toString(), pkg.getName() };
			JournalLogger.logDebug(30, 28, o);
			return null;
		}

		if (factory != null) {
			return factory.createFromNodeDef(pkg, name, nodeDef);
		}

		// WIDL has no factory so fails here
		if (sType != null && sType.startsWith("widl")) {
			Object[] o = { sType, name.toString(), pkg.getName() };
			JournalLogger.logDebug(30, 28, o);
		} else {
			JournalLogger.logError(10, 28, sType, name.toString());
		}
		return null;
	}

	/**
	 * @param pkg
	 * @param svc
	 * @throws ServiceSetupException
	 */
	public static void registerBaseService(Package pkg, BaseService svc) throws ServiceSetupException {
		registerBaseService(pkg, svc, false, true);
	}

	/**
	 * @param pkg
	 * @param svc
	 * @throws ServiceSetupException
	 */
	public static void registerBaseService(Package pkg, BaseService svc, boolean commitToDisk) throws ServiceSetupException {
		registerBaseService(pkg, svc, commitToDisk, true);
	}

	/**
	 * @param pkg
	 * @param svc
	 * @param commitToDisk
	 * @throws ServiceSetupException
	 */
	public static synchronized void registerBaseService(Package pkg, BaseService svc, boolean commitToDisk, boolean validate) throws ServiceSetupException {
		getPackageManager().registerBaseService(pkg, svc, commitToDisk, validate);
	}

	/**
	 * @param pkg
	 * @param sn
	 * @throws com.wm.util.ServerException
	 */
	public static void removeService(Package pkg, NSName sn) throws ServerException {
		PackageState pkgstate = pkg.getState();
		pkg.setServiceInfo(sn, null);
		pkgstate.removeLoaded(sn);
		pkgstate.removeNotLoaded(sn);
		deleteService(sn);
	}

	/**
	 * @param name the service to delete permanently
	 */
	public static void deleteService(NSName name) {
		deleteService(name, true);
	}

	/**
	 * @param name
	 * @param permanent
	 */
	public static void deleteService(NSName name, boolean permanent) {
		try {
			Namespace.current().deleteNode(name, permanent);
			if (permanent)
				JournalLogger.logInfo(54, 28, name.toString());
		} catch (Throwable e) {
			JournalLogger.logDebugPlus(1, 23, 28, e);
		}
	}

	/**
	 * Generate a new NSService object of the appropriate type based on the
	 * type parameters. Put the object in the namespace and return it.
	 */
	public static NSService registerService(String pkgname, NSName name, boolean validate, NSServiceType impltype, String parm1, String parm2)
			throws ServiceSetupException {
		return registerService(pkgname, name, validate, impltype, parm1, parm2, null);
	}

	/**
	 * Generate a new NSService object of the appropriate type based on the
	 * type parameters. Put the object in the namespace and return it.
	 */
	public static NSService registerService(String pkgname, NSName name, boolean validate, NSServiceType impltype, String parm1, String parm2, Values vals)
			throws ServiceSetupException {
		Values nodeVals = null;
		Package pkg = getPackage(pkgname);
		PackageState pkgstate = pkg.getState();
		PackageStore store = pkg.getStore();
		BaseService node;
		boolean create = true;

		if (vals == null) {
			nodeVals = new Values();
		} else {
			nodeVals = vals;
		}

		if (impltype.isSpecService()) {
			nodeVals.put("svc_type", "spec");
		}

		if (impltype.isJavaService()) {

			if (parm1 != null) {
				Values implvals = new Values();
				implvals.put("class", parm1);
				implvals.put("method", parm2);
				nodeVals.put("java_data", implvals);
			}

			nodeVals.put("svc_type", "java");

		} else if (impltype.isFlowService()) {
			File flowDir = store.getNodePath(name);
			File flow = new File(flowDir, "flow.xml");
			// A new flow service is created by writing an empty flow.xml; create is then false, so
			// the method returns null and the node itself is not registered here. An existing
			// flow.xml goes through the normal creation path.
			if (!flow.exists()) {
				FlowRoot fr = new FlowRoot(new Values());
				FlowManager.saveFlow(pkg, fr, name);
				JournalLogger.logInfo(53, 28, name.toString());
				create = false;
			}
		}

		if (create) {
			NSNode node1 = createNode(pkg, name, nodeVals);
			if (node1 != null && node1 instanceof BaseService) {
				node = (BaseService) node1;
			} else {
				return null;
			}
			if (pkgstate.isEnabled()) {
				registerBaseService(pkg, node, true, validate);
				JournalLogger.logInfo(53, 28, name.toString());
			} else {
				throw new ServiceSetupException(ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.UNABLE_TO_REG_SVC, "", pkgname);
			}

			if (AuditLogManager.isSecurityLogEnabled()) {
				if (impltype.isFlowService()) {
					AuditLogManager.securityLog(secEventType, "40", SUCCESS, new Object[] { name.toString(), pkgname });
				} else if (impltype.isJavaService()) {
					AuditLogManager.securityLog(secEventType, "41", SUCCESS, new Object[] { name.toString(), pkgname });
				} else if (impltype.isSpecService()) {
					AuditLogManager.securityLog(secEventType, "276", SUCCESS, new Object[] { name.toString(), pkgname });
				} else {// Other than FlowService, JavaService, SpecService are
					// all webServices
					AuditLogManager.securityLog(secEventType, "288", SUCCESS, new Object[] { name.toString(), pkgname });
				}
			}

			return node;
		}

		return null;
	}

	/**
	 * Write out a new manifest.v3 based on data in the in-memory
	 * Package object.
	 */
	public static synchronized void savePackageConfiguration(String pkgname) {
		savePackageConfiguration(getPackage(pkgname));
	}

	/**
	 * Write out a new manifest.v3 based on data in the in-memory
	 * Package object.
	 * 
	 * @param pkg
	 */
	public static synchronized void savePackageConfiguration(Package pkg) {
		if (pkg == null)
			return;
		Manifest manifest = pkg.getManifest();
		PackageStore store = pkg.getStore();
		boolean isCreateReadMe = false;
		
		if (manifest == null) {
			manifest = new Manifest(new Values());
			manifest.setVersion("1.0");
			SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss z");
	        manifest.setCreatedDate(formatter.format(Calendar.getInstance().getTime()));
	        manifest.setTargetServerVersion(Build.getVersion());
			pkg.setManifest(manifest);
			isCreateReadMe = true;
		}

		if (manifest.getVersion() == null) {
			manifest.setVersion("1.0");
		}

		manifest.setName(pkg.getName());
		Coder coder = new XMLCoder(true); // pretty printed
		File backfile = new File(store.getPackageDir(), MANIFEST_V3_BACK);
		File savefile = new File(store.getPackageDir(), MANIFEST_V3_INIT);

		// The old backup is deleted before the rename; if the write below then fails, manifest.bak
		// is the only copy left on disk.
		if (savefile.exists()) {
			backfile.delete();
			savefile.renameTo(backfile);
		}

		try {
			coder.writeToFile(savefile, manifest.getValues());
			// The changed flag is cleared only after a successful write, so a failed save leaves
			// the package marked as changed.
			pkg.setChanged(false);
		} catch (Exception e) {
			JournalLogger.logError(11, 28, e.getMessage());
		}

		try {
			// Create git readme in markdown formart
			if (!pkg.isSystemPackage() && isCreateReadMe) {
				createGitREADME(manifest.getValues(), store);
			}
		} catch (IOException e) {
			JournalLogger.logError(11, 28, e.getMessage());
		}
	}
	
	/**
	 * Create README.md file in GitHub  markdown format.
	 * @param values
	 * @param store
	 * @throws IOException 
	 */
	public static void createGitREADME(Values values, PackageStore store) throws IOException {
		if (values == null || store == null) {
			return;
		}
		File readmeMD = new File(store.getPackageDir(), README_MD);
		if(readmeMD.exists()) {
			// readme already present, keep it.
			return;
		}
		readmeMD.createNewFile();
		String title = store.getName().trim(); 
		IDataMap manData = new IDataMap(values);
		String description =(String) manData.getAsString("description");
		StringBuilder sb = new StringBuilder();
		sb.append("# "+ "Package Name : " + title + "\n");
		if (!Strings.isEmpty(description)) {			
			sb.append("## "+ "Package Description :: " + description +"\n");
		}
		sb.append("This is a webMethods package and requires a webMethods Integration Server to host it."
				+" Package versioning and configuration can be found in the package [manifest](./"+ title +"/manifest.v3) file."
				+" Service and API documentation is available on the package's home page http://&lt;server&gt;:&lt;port&gt;/&lt;packagename>.");
		FileWriter fw = new FileWriter(readmeMD);
		fw.write(sb.toString());
		fw.flush();
		fw.close();
	}
	
	/**
	 * @param pkgName 
	 * @param isHidden 
	 * @return boolean true if hiding was successful false otherwise
	 * 
	 */
	public static boolean hidePackage(String pkgName, boolean isHidden) {
		Package pkg = getPackage(pkgName);
		if (pkg == null)	return false;
						
		Manifest man = pkg.getManifest();
		PackageState pkgstate = pkg.getState();

		if (isHidden) {
			pkgstate.setHidden(true);
			man.setProperty("hidden", "yes");
		} else {
			pkgstate.setHidden(false);
			man.setProperty("hidden", "no");
		}
		savePackageConfiguration(pkg);

		return true;
	}

	/**
	 * Enable a package.
	 * 
	 * @param pkgName
	 * @return
	 */
	public static boolean enablePackage(String pkgName) {
		return enablePackage(pkgName, false);
	}

	/**
	 * Enable a package.
	 * 
	 * @param pkgName
	 * @param isLogical
	 * @return
	 */
	public static boolean enablePackage(String pkgName, boolean isLogical) {
		// can only enable an installed pkg
		Package pkg = getPackage(pkgName);
		if (pkg == null) {
			if (AuditLogManager.isSecurityLogEnabled()) {
				AuditLogManager.securityLog(secEventType, "117", FAILURE, new Object[] { pkgName });
			}
			return false;
		}
		
		// check for dependencies specified in manifest
		boolean valid = packageIsValid(pkg);

		if (!valid) {
			if (AuditLogManager.isSecurityLogEnabled()) {
				AuditLogManager.securityLog(secEventType, "116", FAILURE, new Object[] { pkgName });
			}
			return false;
		}
		Manifest man = pkg.getManifest();
		PackageState pkgstate = pkg.getState();
		man.setEnabled(true);
		if (!isLogical) {
			// persist
			savePackageConfiguration(pkg);
		}

		loadPackage(pkgName);
		// The package is looked up again after loadPackage, because reloading can replace the
		// Package object; the old reference would carry stale state.
		pkg = getPackage(pkgName);
		pkgstate = pkg.getState();

		// go back to IS licensing manager and update pkg's state
		PackageLicenseManager.setPackageState(pkgName, pkgstate);

		if (isEnabled(pkgName)) {
			// run startup services and return
			runStartupServices(pkg);
			// Record the package as enabled
			quiesceHandler.addEnabledPackage(pkgName);
			if (AuditLogManager.isSecurityLogEnabled()) {
				AuditLogManager.securityLog(secEventType, "118", SUCCESS, new Object[] { pkgName });
			}
			return true;
		}
		return false;
	}

	/**
	 * Verify package is valid.
	 * 
	 * @param pkg
	 * @return
	 */
	public static boolean packageIsValid(Package pkg) {
		Manifest man = pkg.getManifest();
		String pkgName = pkg.getName();

		// check package license
		boolean valid = PackageLicenseManager.loadPackage(pkgName);
		if (!valid) {
			disablePackage(pkgName, true, false);
			return false;
		}

		Vector reqList = man.getRequires();
		if (reqList != null) {
			for (int i = 0; i < reqList.size(); i++) {
				Manifest.Requires req = (Manifest.Requires) reqList.elementAt(i);
				String reqVersion = req.getVersion() == null ? "" : req.getVersion().trim();
				Package reqPkg = getPackage(req.getPackage());

				if (reqPkg == null) {
					JournalLogger.logCritical(6, 28, pkgName);
					JournalLogger.logInfo(7, 28, req.getPackage(), reqVersion);
					return false;
				}

				PackageState reqPkgstate = reqPkg.getState();
				if (!reqPkgstate.isEnabled()) {
					JournalLogger.logCritical(6, 28, pkgName);
					JournalLogger.logInfo(7, 28, req.getPackage(), reqVersion);
					return false;
				}

				boolean match = checkDependencyVersion(req.getVersion(), reqPkg.getVersion());
				if (!match) {
					JournalLogger.logCritical(6, 28, pkgName);
					JournalLogger.logInfo(7, 28, req.getPackage(), reqVersion);
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Disable a package without disabling the packages that depend on it.
	 *
	 * @param pkgName the name of the package
	 */
	public static boolean disablePackage(String pkgName) {
		return disablePackage(pkgName, false, false);
	}

	/**
	 * True when some enabled package that depends on pkgName still accepts the target's version;
	 * the names of those packages are logged with the operation. Version "1.0" is assumed when the
	 * target or its manifest is missing.
	 */
	public static boolean isDependantFor(String pkgName, String operation) {
		boolean dpndantExst = false;
		String[] dependants = getPredecessors(pkgName);
		Package targetPkg = getPackage(pkgName);
		String targetVersion = "1.0";
		if (targetPkg != null) {
			Manifest targetManifest = targetPkg.getManifest();
			if (targetManifest != null) {
				targetVersion = targetManifest.getVersion();
			}

		}

		if (dependants != null) {
			int dSize = dependants.length;
			List<String> pkgList = new ArrayList<String>();
			// dependentVersion is declared outside the loop and never reset, so a dependent whose
			// requires list lacks pkgName is checked against the previous dependent's version, or
			// "1.0" for the first.
			String dependentVersion = "1.0";
			for (int index = 0; index < dSize; index++) {
				Package pkg = getPackage(dependants[index]);
				if (pkg != null) {
					Manifest manifest = pkg.getManifest();
					if (manifest != null) {
						Vector requires = manifest.getRequires();
						Manifest.Requires mr = null;
						if (requires != null && requires.size() > 0) {
							for (int i = 0; i < requires.size(); i++) {
								mr = (Manifest.Requires) requires.get(i);
								if (mr != null && pkgName != null && pkgName.equals(mr.getPackage())) {
									dependentVersion = mr.getVersion();
									break;
								}
							}
						}
						if (manifest.isEnabled() && checkDependencyVersion(dependentVersion, targetVersion)) {
							pkgList.add(pkg.getName());
							dpndantExst = true;
						}
					}
				}
			}

			if (dpndantExst) {
				String pattern = "Cannot {0} {1}. Enabled packages {2} depend on {1}"; // No
				// I18N
				Object[] args = { operation.toLowerCase(), pkgName, pkgList.toString() };
				String message = MessageFormat.format(pattern, args);
				JournalLogger.logInfo(9999, 28, message);
			}
		}
		return dpndantExst;
	}

	/**
	 * Disable a package.
	 *
	 * @param pkgName the name of the package
	 * @param disableDependents true to also disable the packages that
	 *        depend on this package
	 * @param isLogical true to skip persisting the change
	 */
	public static boolean disablePackage(String pkgName, boolean disableDependents, boolean isLogical) {
		return getPackageManager().disablePackage(pkgName, disableDependents, isLogical);
	}

	/**
	 * Zap the quiesced bit for the given package; reload package.
	 * 
	 * @param packagename
	 */
	public static void resumePackage(String packagename) {
		Package pkg = getPackage(packagename);

		if (pkg != null)
			pkg.getState().setQuiesced(false);

		loadPackage(packagename, true);

		if (AuditLogManager.isSecurityLogEnabled()) 
			AuditLogManager.securityLog(secEventType, "121", SUCCESS, new Object[] { packagename });
	}

	/**
	 * Set the quiesced bit for the given package; disable package.
	 * 
	 * @param pkgName
	 */
	public static void quiescePackage(String pkgName) {

		Package pkg = getPackage(pkgName);

		if (pkg != null && pkg.getState().isEnabled()) {

			JournalLogger.logDebugPlus(0, 34, 28, pkgName);

			// Run the package's shutdown services.
			runShutdownServices(pkg);

			pkg.getState().setEnabled(false);
			// make sure to update the licencing use as well
			PackageLicenseManager.setPackageState(pkgName, pkg.getState());
			Manifest man = pkg.getManifest();
			man.setEnabled(false);
			pkg.getState().setQuiesced(true);
			if (AuditLogManager.isSecurityLogEnabled()) {
				AuditLogManager.securityLog(secEventType, "122", SUCCESS, new Object[] { pkgName });
			}
			OutboundPasswordAdministrator.removePkgPassMan(pkgName);

		}

	}

	/**
	 * Resume all packages except for wmroot/wmadmin and those in the
	 * specified exclusion Values.
	 */
	public static void resumeAllPackages(Values exclusions) {
		Package[] pkgs = getAllPackages();

		for (int i = 0; i < pkgs.length; i++) {
			String pkg = pkgs[i].getName();

			if (pkg.equalsIgnoreCase("wmroot") || pkg.equalsIgnoreCase("wmadmin") || (exclusions != null && exclusions.containsKey(pkg)))
				continue;

			resumePackage(pkg);
		}
	}

	/**
	 * Quiesce all packages except for wmroot/wmadmin and those in the
	 * specified exclusion Values.
	 */
	public static void quiesceAllPackages(Values exclusions) {
		Package[] pkgs = getAllPackages();

		for (int i = 0; i < pkgs.length; i++) {
			String pkg = pkgs[i].getName();

			if (pkg.equalsIgnoreCase("wmroot") || pkg.equalsIgnoreCase("wmadmin") || (exclusions != null && exclusions.containsKey(pkg)))
				continue;

			quiescePackage(pkg);
			// Quiescing only disables the package; flushing then removes its nodes from the
			// namespace without deleting them from disk.
			flushPackage(pkgs[i], false);
		}
	}

	/**
	 * Test whether the named package exists and is currently enabled.
	 */
	public static boolean isEnabled(String pkgName) {
		Package pkg = getPackage(pkgName);
		return pkg != null && pkg.getState() != null && pkg.getState().isEnabled();
	}

	/**
	 * Get template-specific encoding value from the package encoding
	 * configuration file.
	 * 
	 * @param pkgname
	 *                        owning package name
	 * @param filename
	 *                        template filename
	 * @return encoding name
	 */
	public static String getTemplateEncoding(String pkgname, String filename) {

		// get package config storage
		Package pkg = getPackage(pkgname);
		if (pkg == null) {
			return null;
		}
		File configDir = Server.getResources().getPackageConfigDir(pkg.getName());
		File config = new File(configDir, TEMPLATES_CNF);

		// A missing, empty or unreadable templates.cnf, or a missing entry, all yield null,
		// meaning no template-specific encoding is set.
		Values vals;
		try {
			vals = load_template_enc(config);
		} catch (IOException ioe) {
			return null;
		}
		if (vals == null) {
			return null;
		}

		Values templates = vals.getValues("templates");
		if (templates == null) {
			return null;
		}

		if (templates.containsKey(filename)) {
			Values v = (Values) templates.getValue(filename);
			String encoding = (String) v.getValue("encoding");
			return encoding;
		}
		return null;
	}

	/**
	 * Set template-specific encoding value into the package encoding
	 * configuration file.
	 * 
	 * @param pkgname
	 *                        owning package name
	 * @param filename
	 *                        template filename
	 * @param encoding
	 *                        character set encoding value
	 */
	public static void setTemplateEncoding(String pkgname, String filename, String encoding) {

		// get package config storage
		Package pkg = getPackage(pkgname);
		if (pkg == null) {
			return;
		}
		File configDir = Server.getResources().getPackageConfigDir(pkg.getName());
		File config = new File(configDir, TEMPLATES_CNF);

		// An unreadable file aborts without saving, so an existing file is not replaced by one
		// holding only the new entry. A write failure is silently ignored.
		Values vals;
		try {
			vals = load_template_enc(config);
		} catch (IOException ioe) {
			return;
		}
		if (vals == null) {
			vals = new Values();
		}

		Values templates = vals.getValues("templates");
		if (templates == null) {
			templates = new Values();
		}

		if (templates.containsKey(filename)) {
			Values v = (Values) templates.getValue(filename);
			v.setValue("encoding", encoding);
		} else {
			Values v = new Values();
			v.setValue("encoding", encoding);
			templates.setValue(filename, v);
			// vals.setValue is reached only on this branch; a freshly created templates Values is
			// always put back here because its entry is always new.
			vals.setValue("templates", templates);
		}
		try {
			_save_template_enc(config, vals);
		} catch (IOException ioe) {
			// ignore
		}
	}

	/**
	 * Remove template-specific encoding value from the package xml file.
	 * 
	 * @param pkgname
	 *                        owning package name
	 * @param filename
	 *                        template filename
	 */
	public static void removeTemplateEncoding(String pkgname, String filename) {

		// get package config storage
		Package pkg = getPackage(pkgname);
		if (pkg == null) {
			return;
		}
		File configDir = Server.getResources().getPackageConfigDir(pkg.getName());
		File config = new File(configDir, TEMPLATES_CNF);

		Values vals;
		try {
			vals = load_template_enc(config);
		} catch (IOException ioe) {
			return;
		}
		if (vals == null) {
			return;
		}

		Values templates = vals.getValues("templates");
		if (templates == null) {
			return;
		}

		if (templates.containsKey(filename)) {
			templates.remove(filename);
		}
		try {
			_save_template_enc(config, vals);
		} catch (IOException ioe) {
			// ignore
		}
	}

	/**
	 * Load XML-based template package configuration file.
	 * 
	 * @param file
	 *                        manifest or template configuration
	 * @return Values containing XML data
	 * @exception java.io.IOException
	 *                            if load cannot be performed
	 */
	private static Values load_template_enc(File file) throws java.io.IOException {
		// Missing or zero-length files give null rather than an IO error. OIDs are turned off so
		// the XML holds plain values; the loader and writer must agree on this setting.
		if (file.exists() && file.isFile() && file.length() > 0) {
			XMLCoder coder = new XMLCoder(true);
			coder.setUseOIDs(false);
			return (Values) coder.readFromFile(file);
		} else {
			return null;
		}
	}

	/** 
	 * Save template package configuration file.
	 * 
	 * @param file
	 *                        manifest or template configuration
	 * @param vals
	 *                        Values to write
	 * @exception java.io.IOException
	 *                            if save cannot be performed
	 */
	protected static void _save_template_enc(File file, Values vals) throws java.io.IOException {
		XMLCoder coder = new XMLCoder(true);
		coder.setUseOIDs(false);
		coder.writeToFile(file, vals);
	}

    /**
     * Adds a package listener to the list of listeners.
     * 
     * @param pl the package listener
     */
    public static void addPackageListener(PackageListener pl) {
		if (!gPackageListenerList.contains(pl)) {
			gPackageListenerList.add(pl);
		}
    }

    /**
     * Removes a package listener from the list of listeners.
     * 
     * @param pl the package listener
     */
	public static void removePackageListener(PackageListener pl) {
		gPackageListenerList.remove(pl);
	}

    /**
     * Call all known listeners to run their preload() methods.
     *
     * @param pkgName Name of the package
     */
	public static void runPackageListenersPreload(String pkgName) {
		PackageListener pl;
		Iterator it = gPackageListenerList.iterator();

		while (it.hasNext()) {
			pl = (PackageListener) it.next();
			try {
				pl.preload(pkgName);
			} catch (Throwable tr) {
				logError(tr);
			}
		}
	}

    /**
     * Call all known listeners to run their postload() methods.
     *
     * @param pkgName Name of the package
     */
	public static void runPackageListenersPostload(String pkgName) {
		PackageListener pl;
		Iterator it = gPackageListenerList.iterator();

		while (it.hasNext()) {
			pl = (PackageListener) it.next();
			try {
				pl.postload(pkgName);
			} catch (Throwable tr) {
				Server.logError(tr);
			}
		}
	}

    /**
     * Call all known listeners to run their preunload() methods.
     *
     * @param pkgName Name of the package
     */
	public static void runPackageListenersPreunload(String pkgName) {
		PackageListener pl;
		Iterator it = gPackageListenerList.iterator();

		while (it.hasNext()) {
			pl = (PackageListener) it.next();
			try {
				pl.preunload(pkgName);
			} catch (Throwable tr) {
				logError(tr);
			}
		}
	}

    /**
     * Call all known listeners to run their postunload() methods.
     *
     * @param pkgName Name of the package
     */
	public static void runPackageListenersPostunload(String pkgName) {
		PackageListener pl;
		Iterator it = gPackageListenerList.iterator();

		while (it.hasNext()) {
			pl = (PackageListener) it.next();
			try {
				pl.postunload(pkgName);
			} catch (Throwable tr) {
				logError(tr);
			}
		}
	}

    /**
     * Run the "startup" package services.
     *
     * The services are run serially in load order, otherwise a dependency
     * on another package could result in an incomplete result since the
     * package being depended upon may not have added all of its node types
     * to the namespace yet (e.g. services and such).
     * 
     */
	public static void runStartupServices() {
		String[] pkgs = getLoadOrder();

		if(isSafeBoot) {
			Package p = getPackage(ROOT_PKGNAME);
			runStartupServices(p, false);
			Package pAdmin = getPackage(ADMIN_PKGNAME);
			runStartupServices(pAdmin, false);
		} else {

			for (int i = 0; i < pkgs.length; i++) {
				if(doLoadPkg(pkgs[i]) && !quiesceHandler.isEnabledPackage(pkgs[i])) {
					Package p = getPackage(pkgs[i]);
					if (p != null && p.getState().isEnabled())
						runStartupServices(p, false);
				}
			}
		}
	}

    /**
     * Run the "startup" services for a package and notify all package listeners.
     *
     * @param pkg The package whose "startup" services should be run.
     */
	public static void runStartupServices(Package pkg) {
		runStartupServices(pkg, true);
	}

	/**
	 * Run the "startup" services for a package and notify all package
	 * listeners.
	 * 
	 * @param pkg
	 *                        The package whose "startup" services should be
	 *                        run.
	 * @param startListenersAndAliases
	 *                        Determines whether or not listeners and url
	 *                        aliases should be started.
	 */
	public static void runStartupServices(Package pkg, boolean startListenersAndAliases) {
		if (pkg == null) {
			return;
		}

		Vector initializers = pkg.getStartupServices();
		// All startup services share a single session that runs as the admin user.
		Session ssn = new Session("startup", 0L, "Administrator");
		ssn.setUser(UserManager.adminUser);
		if (initializers != null) {
			for (int i = 0; i < initializers.size(); i++) {
				String sn = (String) initializers.elementAt(i);
				BaseService se = Namespace.getService(NSName.create(sn));
				if (se == null || !(se.getPackageName().equalsIgnoreCase(pkg.getName()))) {
					JournalLogger.logError(14, 28, pkg.getName(), sn);
				} else {
					if (QuiesceModeManager.getInstance().isQuiesceMode() && "WmRoot".equalsIgnoreCase(pkg.getName()) && "wm.server.tx:init".equalsIgnoreCase(sn)) {
						JournalLogger.logDebugPlus(908, 145);
					} else {
						JournalLogger.logInfo(12, 28, pkg.getName(), sn);
						invokeService(se, ssn, 13);
					}
				}
			}
		}
		runPackageListenersPostload(pkg.getName());
		if (startListenersAndAliases) {
			ListenerAdmin.processPackage(pkg, true);

			URLAliasAdmin.processPackage(pkg);
		}

		try {
			ISKeyStoreManager.getInstance().loadPackageStores(pkg.getName());
		} catch (Exception e) {
			JournalLogger.logError(62, 28, pkg.getName());
			Server.logError(e);
		}
	}

    /**
     * @param inSvc service object to invoke
     * @param inSession valid session
     * @param inErrMsgId error message ID
     */
	private static void invokeService(BaseService inSvc, Session inSession, int inErrMsgId) {
		try {
			SessionInvoke sessInv = new SessionInvoke(inSession, UserManager.adminUser, inSvc.getNSName(), null, true);
			sessInv.setWorkspaceId(InvokeState.getCurrentState().getWorkspaceIdOrRoot());
			String err = inSession.invoke(sessInv).getString("$error");
			if (err != null)
				JournalLogger.logError(inErrMsgId, 28, err);
		} catch (Exception e) {
			JournalLogger.logError(inErrMsgId, 28, e.toString());
		}
	}

    /**
     * Run the "shutdown" package services
     */
    public static void runShutdownServices() {
        InvokeState invokeState = InvokeState.getCurrentState();
        if (invokeState == null) {
            invokeState = new InvokeState();
        }
        for (Map.Entry<String, WorkspacePackageManager> worksapceMgrs : packageManagers.entrySet()) {
            if(!worksapceMgrs.getKey().equals("_ROOT")) {
                invokeState.setWorkspaceId(worksapceMgrs.getKey());
                worksapceMgrs.getValue().runShutdownServices();
                invokeState.setWorkspaceId(null);
            }
        }
        invokeState.setWorkspaceId("_ROOT");
        packageManagers.get("_ROOT").runShutdownServices();
    }

    /**
     * Run the "shutdown" services for a package.
     *
     * @param pkg The package whose "shutdown" services should be run.
     */
	public static void runShutdownServices(Package pkg) {
		getPackageManager().runShutdownServices(pkg);
	}

    /**
     * Run the admin services (simply processing listeners and url aliases) for the given packages.
     * 
     * @param packages
     */
    public static void runAdminServices(String[] packages) {
        for (int i = 0; i < packages.length; i++) {
	        if(doLoadPkg(packages[i]) && !quiesceHandler.isEnabledPackage(packages[i])) {
	        		ListenerAdmin.processPackage(packages[i]);
	            	URLAliasAdmin.processPackage(packages[i]);
	            	//Adding alias to pkgname WmRoot in case of enabled licence of microservices
		            if("WmRoot".equalsIgnoreCase(packages[i]) && 
		            		Server.isMicroservicesLicensed()) {
		            		//Default alias packagewise for health and metrics for microservices
		            	    Map<String, String> preDefinedAlias = new HashMap<String, String>();
		            	    preDefinedAlias.put("metrics","invoke/wm.server.query:getPrometheusStats");
		            	    preDefinedAlias.put("health","invoke/wm.server.query:getServerHealth");
		            	    preDefinedAlias.put("health/liveness", "invoke/wm.server:ping");
		            	    preDefinedAlias.put("health/readiness","invoke/wm.server.query:getServerHealth");
		            	    preDefinedAlias.entrySet().stream().forEach(entry -> {
		            	        	if(!URLAliasAdmin.isAlias(entry.getKey())) {
		            	        		try {
		            	        			URLAliasAdmin.addToPackageAndRegister(entry.getKey(),entry.getValue(),"WmRoot" , new IData[0]);
		            	        		}catch (Exception e) {
		            	        			Server.logError(e);
		            	        		}
		            	        	}
		            	    });
		            }
	        	}
        }
    }

	/**
	 * During an active quiesce, WmRoot and WmPublic are reported as not to be loaded, matched
	 * ignoring case; in every other case this returns true.
	 */
	public static boolean doLoadPkg(String pkgName) {
		if (QuiesceModeManager.getInstance().isQuiesceMode() && IS_STATUS.ACTIVE.equals(QuiesceModeManager.getInstance().getISStatus())) {
            if (pkgName.equalsIgnoreCase("WmRoot") || pkgName.equalsIgnoreCase("WmPublic")) {
                    return false;
            }
		}
		return true;
	}
	
	/**
	 * Static jars are added only when the application class loader is a CustomClassLoader. A
	 * missing or unlistable static folder is skipped, and a malformed URL ends the loop after
	 * being logged.
	 */
	static void loadPackageStaticJars(String packageName) {
		try {
			ClassLoader classLoader=Application.getApplicationClassLoader();			
			if ((Object) classLoader instanceof CustomClassLoader) {
				Resources res = Server.getResources();
				File staticFolder = res.getPackageJarsStaticDir(packageName);
				if(staticFolder.exists()) {
					File[] jarsList = staticFolder.listFiles();
					if(null!=jarsList) {
						for (File jar : jarsList) {
							((CustomClassLoader) (Object) classLoader).addURL(jar.toURI().toURL());
						}						
					}
				}
			}
        } catch(MalformedURLException e) {
            JournalLogger.logError(9999, 178, e);
        }
	}
	
	/**
	 * Resolves the workspace manager for the calling thread: always "_ROOT" on a single-workspace
	 * server, otherwise the invoke state's workspace id or root. A workspace with no manager yet
	 * gets one created, registered and initialised on first use, so every static facade call below
	 * acts on the caller's workspace.
	 */
	static WorkspacePackageManager getPackageManager() {
		String workspaceId = "_ROOT";
		WorkspacePackageManager workspacePkgMgr = packageManagers.get(workspaceId);
		// In multi-workspace mode the "_ROOT" lookup above is discarded and replaced by the lookup
		// for the current workspace id.
		if (Server.isMultiWorkspace) {
			workspaceId = InvokeState.getCurrentState().getWorkspaceIdOrRoot();
			workspacePkgMgr = packageManagers.get(workspaceId);
			if (workspacePkgMgr == null) {
				workspacePkgMgr = new WorkspacePackageManager();
				packageManagers.put(workspaceId, workspacePkgMgr);
				// The manager is put in the map before init runs; a caller that reaches the map
				// while init is still running sees a manager that is not yet initialised.
				workspacePkgMgr.init(workspaceId, true);
			}
		} else {
			if (workspacePkgMgr == null) {
				workspacePkgMgr = new WorkspacePackageManager();
				packageManagers.put(workspaceId, workspacePkgMgr);
				// Same lazy creation for the single-workspace case, used when a facade method is
				// called before init() has registered "_ROOT".
				workspacePkgMgr.init();
			}
		}
		return workspacePkgMgr;
	}

	private static void logPackageList() {
		Resources resources = Server.getResources();
		String[] pkgnames = resources.getPackageList();
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < pkgnames.length; i++) {
			buff.append(pkgnames[i]);
			if (i != pkgnames.length - 1) {
				buff.append(" , ");
			}
		}
		JournalLogger.logInfo(85, 28, buff.toString());
	}
	
	/**
	 * Always the "_ROOT" manager, whatever the calling workspace; it is null until init has run.
	 */
	private static WorkspacePackageManager getRootPackageManager() {
		return packageManagers.get("_ROOT");
	}	
	
	public static Manifest getRootManifest(final String name) {
		return getRootPackageManager().getLoadedManifest(name);
	}
}
