/*
 * Loads, reloads, partly reloads, disables and flushes the packages of one workspace, and
 * registers their namespace nodes. It reads each package's manifest from the packages directory
 * into the shared table gManifests, which most methods read and refresh. The package loader turns
 * that table into a load order and a dependency graph. init or init(workspaceId, isFirst) must run
 * first, since it sets the directory, the loader and the manifests. Per-thread sets follow a batch
 * load so that dependants wait for their successors, and a shared lock list keeps two operations
 * on the same package from overlapping.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.streaming.StreamingSubsystem;
import com.google.common.collect.Sets;
import com.talrero.is.graphql.NSGraphQLDescriptor;
import com.talrero.is.msc.Features;
import com.talrero.is.oauth.ConfigStore;
import com.talrero.wmio.commons.PackageDownloader;
import com.wm.app.b2b.server.auth.OauthScope;
import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.app.b2b.server.cache.config.CacheManagerConfig;
import com.wm.app.b2b.server.cm.CommonMessagingSubsystem;
import com.wm.app.b2b.server.csrfguard.CSRFGuardManager;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerUtil;
import com.wm.app.b2b.server.globalvariables.GlobalVariablesManager;
import com.wm.app.b2b.server.grpc.GRPCAdmin;
import com.wm.app.b2b.server.ilive.ILiveUtil;
import com.wm.app.b2b.server.jms.ConnectionDataNode;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.RuntimeConfiguration;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.lic.PackageLicenseManager;
import com.wm.app.b2b.server.ns.DependencyResolver;
import com.wm.app.b2b.server.ns.DependencyResolverPlugin;
import com.wm.app.b2b.server.ns.HasPersistedFiles;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.app.b2b.server.ns.NSLockManager;
import com.wm.app.b2b.server.ns.NSPlugin;
import com.wm.app.b2b.server.ns.NSPluginNodeFactory;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.ns.NamespaceManager;
import com.wm.app.b2b.server.packageLoader.AbstractPackageLoader;
import com.wm.app.b2b.server.packageLoader.GraphNode;
import com.wm.app.b2b.server.packageLoader.PackageLoaderFactory;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.quiesce.framework.QuiesceParams;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.resources.ServerExceptionBundle;
import com.wm.app.b2b.server.resources.ServiceSetupExceptionBundle;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.app.b2b.server.util.validator.RADValidator;
import com.wm.app.b2b.server.wss.WSStackDeploymentUtils;
import com.wm.app.b2b.server.wss.WSStackUtils;
import com.wm.lang.ns.ConcurrentRequestLimitConfig;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSGRPCDescriptor;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTResource;
import com.wm.lang.ns.NSRESTV2Descriptor;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSTrigger;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.ns.NSWebSocketEndpoint;
import com.wm.lang.ns.openapi.NSProviderDescriptor;
import com.wm.lang.ns.rest.resources.RESTV2Bundle;
import com.wm.lang.websvc.WSPolicyAttachment;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.WhiteListClassChecker;
import com.wm.util.coder.Coder;
import com.wm.util.coder.InvalidDatatypeException;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.collections.MapUtils;

@SuppressWarnings({"rawtypes", "unchecked"})
public class WorkspacePackageManager {
    // Static and shared by every instance; it stays null until getPackagesToDeploy finds its
    // system property. When offline, getAllManifests keeps only packages named here.
    private static HashSet<String> pkgsToDeploy;
    // Package name to manifest. getAllManifests fills it, getManifest with update true replaces
    // single entries, and flushPackage with remove drops them; load order and dependency graphs
    // are computed from it.
    Hashtable<String, Manifest> gManifests;
    // Created by both init methods; it computes load order and dependency graphs from gManifests
    // and performs the bulk load in loadPackages.
    public AbstractPackageLoader packageLoader = null;
    // Per-thread set of packages whose nodes have been loaded during the current batch;
    // initLoadedPkgSet starts it empty and loadNodes adds each package it loads.
    private ThreadLocal alreadyLoadedPkgsThread = new ThreadLocal();
    // Per-thread set of packages the current batch still has to load. It holds the caller's own
    // set, so removals made by loadNodes are visible to that caller.
    private ThreadLocal pkgsToBeLoadedThread = new ThreadLocal();
    // Per-thread set of every predecessor of the batch's packages, computed once by
    // initLoadedPkgSet and read by checkSuccessorLoaded.
    private ThreadLocal affectedPackageSet = new ThreadLocal();

    // Full service name to override properties; registerBaseService applies them through
    // updateDynamicServiceProperties.
    private Map<String, Properties> dynamicServicesProperties;
    // Full web service descriptor name to a map of policy id and binding message type; loadNodes
    // merges each entry into the descriptor and removes it after use, so it is applied only once.
    private Map<String, Map<String, Integer>> dynamicWSPolicyProperties;
    File gPackDir;
    // Loaded once in the static initializer; registerBaseService reads its message "184.13" for
    // workspace conflicts.
    static ResourceBundle multiWorkspaceBundle;
    // Names currently locked against concurrent load, reload or disable; every access synchronizes
    // on this vector itself.
    Vector<String> gPackagesLocked;
    // Set at the end of init(), so a second call to init() returns before the directory and
    // manifests are touched again.
    boolean gRunning;
    private String workspaceId;
    // Configuration key whose value names the PackageDownloader class that loadILivePackages
    // instantiates.
    public static final String WATT_DOWNLOAD_PACKAGES_KEY = "watt.wmic.downloadCSPackagesClass";
    public static final String WATT_CLEANUP_TENANT_PACKAGES_DURING_STARTUP = "watt.wmic.startup.cleanupTenantPackages";

    public String getWorkspaceId() {
        return this.workspaceId;
    }

    public Map<String, Properties> getDynamicServicesProperties() {
        return this.dynamicServicesProperties;
    }

    public void setDynamicServicesProperties(Map<String, Properties> dynamicServicesProperties) {
        this.dynamicServicesProperties = dynamicServicesProperties;
    }

    public Map<String, Map<String, Integer>> getDynamicWSPolicyProperties() {
        return this.dynamicWSPolicyProperties;
    }

    public void setDynamicWSPolicyProperties(Map<String, Map<String, Integer>> dynamicWSPolicyProperties) {
        this.dynamicWSPolicyProperties = dynamicWSPolicyProperties;
    }

    // Starts a batch load on the calling thread. The set must be a HashSet, because
    // getAffectedPkgSet casts it, and it is stored by reference rather than copied. The
    // already-loaded set always starts empty, so packages loaded before this call do not count for
    // the batch.
    public void initLoadedPkgSet(Set pkgSet) {
        HashSet loadSet = new HashSet();
        this.alreadyLoadedPkgsThread.set(loadSet);
        this.pkgsToBeLoadedThread.set(pkgSet);
        // Predecessors of all batch packages accumulate in one vector; duplicates disappear once
        // getAffectedPkgSet turns it into a set.
        Vector allPreds = new Vector();
        getAffectedPkgSet((HashSet) pkgSet, allPreds);
    }

    // Collects the predecessors of every named package into allPreds and stores them as a set on
    // this thread, for checkSuccessorLoaded to intersect with a package's successors.
    private void getAffectedPkgSet(HashSet<String> pkgSet, Vector<String> allPreds) {
        for (String pkg : pkgSet)
            PackageManager.getAllPredecessors(pkg, allPreds);

        Set allPredsSet = new HashSet(allPreds);
        this.affectedPackageSet.set(allPredsSet);
    }

    // Initializes the root workspace. The id is set before the gRunning check, so even a repeated
    // call resets it to _ROOT.
    public void init() {
        this.workspaceId = "_ROOT";
        if (this.gRunning)
            return;
        this.gPackagesLocked = new Vector();
        // Plugin resolvers and node factories are registered up front only when offline, from the
        // directory in the plugins system property.
        if (PackageManager.isOffline())
            registerPluginConfig();
        // The packages live in the home directory itself only when offline and the IS.useRootDir
        // system property is true; otherwise they live in its packages subdirectory.
        if (PackageManager.isOffline() && Boolean.getBoolean("IS.useRootDir")) {
            this.gPackDir = Server.getHomeDir();
        } else {
            this.gPackDir = new File(Server.getHomeDir(), "packages");
        }
        File defaultDir = new File(this.gPackDir, "Default");
        // When online and Default is not a directory, a skeleton Default package is built.
        // Anything already at that path is first renamed to Default-ShouldNotBeHere; when nothing
        // is there, the rename has no effect.
        if (!PackageManager.isOffline() &&
                (defaultDir == null || !defaultDir.isDirectory())) {
            if (!defaultDir.isDirectory())
                defaultDir.renameTo(new File(this.gPackDir, "Default-ShouldNotBeHere"));
            defaultDir.mkdir();
            // Skeleton layout: pub, code (holding classes and source), templates, ns and web.
            String[] subdirs = {"pub", "code", "templates", "ns", "web"};
            for (int i = 0; i < subdirs.length; i++) {
                File subdir = new File(defaultDir, subdirs[i]);
                subdir.mkdir();
                if (subdirs[i].equals("code")) {
                    File cls = new File(subdir, "classes");
                    cls.mkdir();
                    File src = new File(subdir, "source");
                    src.mkdir();
                }
            }
            // The new package gets a minimal manifest.v3 with version 1.0 and enabled. A write
            // failure is only logged and startup continues without it.
            Manifest man = new Manifest(new Values());
            man.setVersion("1.0");
            man.setEnabled(true);
            File manfile = new File(defaultDir, "manifest.v3");
            Coder coder = new XMLCoder(true);
            try {
                coder.writeToFile(manfile, man.getValues());
            } catch (Exception e) {
                JournalLogger.logError(11, 28, e
                        .getMessage() + " (creating Default package)");
            }
        }
        // gRunning becomes true only after the loader and the manifest table exist, so a failed
        // init can be retried.
        this.packageLoader = PackageLoaderFactory.createPackageLoader();
        this.gManifests = getAllManifests();
        this.gRunning = true;
    }

    // Initializes a non-root workspace. Except for the first workspace, it tags an invoke state
    // with workspaceId while the directory and manifests are read, then clears the tag again at
    // the end.
    void init(String workspaceId, boolean isFirst) {
        InvokeState invokeState = InvokeState.getCurrentState();
        if (!isFirst) {
            if (invokeState == null)
                invokeState = new InvokeState();
            invokeState.setWorkspaceId(workspaceId);
        }
        this.workspaceId = workspaceId;
        Namespace.current();
        // The packages directory comes from the shared resources here, not from the home directory
        // as in init().
        this.gPackDir = PackageManager.gResources.getPackagesDir();
        this.gPackagesLocked = new Vector();
        this.packageLoader = PackageLoaderFactory.createPackageLoader();
        this.gManifests = getAllManifests();
        if (!isFirst)
            invokeState.setWorkspaceId(null);
    }

    // Returns package names in dependency order from the loader. If no manifests are cached yet,
    // it takes the table from PackageManager. Callers walk the array backwards when dependants
    // must go first.
    public String[] getLoadOrder() {
        if (this.gManifests == null)
            this.gManifests = PackageManager.getAllManifests();
        return this.packageLoader.getLoadOrder(this.gManifests);
    }

    public File getPackageDir() {
        return this.gPackDir;
    }

    // Loads every package in the directory into this workspace. An invoke state is created when
    // the thread has none, and it is tagged with this workspace's id so new packages and nodes are
    // attributed to it.
    public void loadPackages() {
        InvokeState invokeState = InvokeState.getCurrentState();
        if (invokeState == null) {
            invokeState = new InvokeState();
            InvokeState.setCurrentState(invokeState);
        }
        invokeState.setWorkspaceId(this.workspaceId);
        JournalLogger.logInfo(1, 28);
        if (this.gPackDir.exists() && this.gPackDir.isDirectory()) {
            this.gManifests = getAllManifests();
            // With several workspaces, packages already present in the current namespace are
            // dropped from the table, so a package loaded by another workspace is not loaded a
            // second time; each dropped name is logged.
            if (Server.isMultiWorkspace) {
                List<String> pkgExistsList = this.gManifests.keySet().stream()
                        .filter(t -> (Namespace.current().getPackage(t) != null))
                        .toList();
                for (String pkgToRemove : pkgExistsList) {
                    this.gManifests.remove(pkgToRemove);
                    JournalLogger.logDebugPlus(10, 184, new Object[]{pkgToRemove, this.workspaceId});
                }
                JournalLogger.logDebugPlus(11, 184, new Object[]{this.gManifests.keySet(), this.workspaceId});
            }
            // The bulk load honours safe boot and offline mode from PackageManager. The workspace
            // tag is cleared only after it returns.
            this.packageLoader.loadPackages(this.gManifests, PackageManager.isSafeBoot, PackageManager.gOffline);
            invokeState.setWorkspaceId(null);
        } else {
            JournalLogger.logWarning(2, 28);
        }
    }

    // Only in iLive mode: it downloads connector packages through a pluggable downloader and loads
    // each tenant package that the downloader reports.
    public void loadILivePackages() {
        PackageDownloader packageDownloader = null;
        if (Server.inILive()) {
            if (null != Config.getProperty("watt.wmic.downloadCSPackagesClass") &&
                    !Config.getProperty("watt.wmic.downloadCSPackagesClass").isEmpty())
                try {
                    // The class is first looked up through this class's loader; if that fails for
                    // any reflective reason, it is retried through the current server class
                    // loader. When both fail, the error is logged and nothing is downloaded.
                    packageDownloader = (PackageDownloader)Class.forName(Config.getProperty("watt.wmic.downloadCSPackagesClass")).getConstructor(new Class[0]).newInstance(new Object[0]);
                } catch (ClassNotFoundException | IllegalAccessException | InstantiationException | InvocationTargetException | NoSuchMethodException e) {
                    try {
                        packageDownloader = (PackageDownloader)ServerClassLoader.getCurrent()
                                .loadClass(Config.getProperty("watt.wmic.downloadCSPackagesClass"))
                                .getConstructor(new Class[0]).newInstance(new Object[0]);
                    } catch (ClassNotFoundException | IllegalAccessException | InstantiationException | InvocationTargetException | NoSuchMethodException ex) {
                        JournalLogger.logDebug(9999, 21, (Throwable)ex);
                        JournalLogger.logInfo(9999, 21, new Object[] { "Downloading connector packages for iLive failed while loading the class." });
                        Server.logError(ex);
                    }
                }
            if (packageDownloader != null)
                try {
                    packageDownloader.downloadPackages();
                    // Each name in the downloader's cleanup or update list is loaded together with
                    // its dependent connectors through the package updater. Any exception in
                    // download or install is logged, not thrown, and names after the failing one
                    // are not loaded.
                    List<String> packagesList = packageDownloader.cleanupOrUpdateTenantPackage();
                    for (String packageName : packagesList) {
                        JournalLogger.logInfo(9999, 21, new Object[] { "Start: loading Package and dependent connectors of " + packageName + " tenant package." });
                        IPackageUpdater ipu = ServiceLocator.getPackageUpdater();
                        ipu.loadPackagesAfterReadingmanifest(packageName);
                        JournalLogger.logInfo(9999, 21, new Object[] { "End: loading Package and dependent connectors of " + packageName + " tenant package." });
                    }
                } catch (Exception ex) {
                    JournalLogger.logDebug(9999, 21, ex);
                    JournalLogger.logInfo(9999, 21, new Object[] { "End: Downloading and install connector packages for iLive. It failed while installing or downloading from DB." });
                    Server.logError(ex);
                }
        }
    }

    // Treats each subdirectory name of the plugins directory as a package name and registers that
    // package's plugin configuration. A blank property or an unreadable directory registers
    // nothing.
    private void registerPluginConfig() {
        String pluginsDir = System.getProperty("watt.server.packages.nsplugins.dir");
        if (!Strings.isEmpty(pluginsDir)) {
            File dir = new File(pluginsDir);
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory())
                        registerPluginConfig(child.getName());
                }
            }
        }
    }

    // Registers the dependency resolvers and node factories that a package's plugin configuration
    // lists. Each class is instantiated through the package's class loader, and other entry kinds
    // are skipped.
    private void registerPluginConfig(String name) {
        Vector v = PackageManager.getPluginConfig(name);
        if (v != null)
            for (int i = 0; i < v.size(); i++) {
                Object obj = v.elementAt(i);
                if (obj instanceof DependencyResolverPlugin) {
                    DependencyResolverPlugin np = (DependencyResolverPlugin)obj;
                    DependencyResolver nf = (DependencyResolver)createInstance(name,
                            np.getResolverClass());
                    if (nf != null) {
                        // A resolver already registered for the same type and subtype only draws a
                        // warning, and only when online; registration goes ahead either way.
                        if (DependencyResolverMaster
                                .isResolverRegistered(nf
                                        .getNSType(), nf.getNSSubType()) && !PackageManager.isOffline())
                            JournalLogger.logWarning(27, 28, name, name);
                        DependencyResolverMaster.registerResovler(nf
                                .getNSType(), nf.getNSSubType(), nf);
                    }
                    continue;
                }
                if (obj instanceof NSPlugin) {
                    NSPlugin np = (NSPlugin)obj;
                    NSPluginNodeFactory nf = (NSPluginNodeFactory)createInstance(name,
                            np.getFactoryClass());
                    if (nf != null) {
                        // The same applies to node factories: a duplicate type only warns when
                        // online. The factory is registered under the package name, which is how
                        // flushPackage later removes it.
                        if (NodeMaster.isFactoryRegistered(nf
                                .getNSType()) && !PackageManager
                                .isOffline())
                            JournalLogger.logWarning(27, 28, name, name);
                        NodeMaster.registerFactory(nf
                                .getNSType(), nf, name);
                    }
                    continue;
                }

            }
    }

    // Reloads only the named nodes of a package that is already loaded, replacing the existing
    // nodes in the namespace. It returns false when the package is unknown, the license refuses
    // it, the package is locked, a name fails validation or the class loader reset fails.
    public boolean loadPackagePartial(String name, NSName[] nsNames) {
        boolean triggerSubscription = false;
        Package pkg = PackageManager.getPackage(name);
        if (pkg == null)
            return false;
        ArrayList<String> missingNames = new ArrayList();
        ArrayList<NSNode> duplicateNodes = new ArrayList();
        boolean lockPackage = false;
        try {
            if (!PackageLicenseManager.loadPackage(name))
                return false;
            if (!lockPackages(name, null))
                return false;
            lockPackage = true;
            // A null or empty list returns true after taking the lock, and loads nothing.
            if (nsNames == null || nsNames.length < 1)
                return true;
            // Null and blank names are dropped, so the list [a:b, null, " "] becomes [a:b]. If
            // nothing remains, the method returns true.
            ArrayList<NSName> nsNameList = new ArrayList(nsNames.length);
            for (int i = 0; i < nsNames.length; i++) {
                if (nsNames[i] != null && !"".equals(nsNames[i].toString().trim()))
                    nsNameList.add(nsNames[i]);
            }
            if (nsNames.length != nsNameList.size()) {
                nsNames = (NSName[])nsNameList.toArray(new NSName[0]);
                if (nsNames.length < 1)
                    return true;
            }
            if (!validatePartialNames(pkg, nsNames, missingNames, duplicateNodes))
                return false;
            try {
                // The package's class loader is reset before any node is loaded, so reloaded
                // services pick up new classes; if the reset fails, no node is touched.
                ServerClassLoader.reset(name, true);
            } catch (IOException ex) {
                PackageManager.logError(ex);
                return false;
            }
            // The flag records that the remove-subscription signal was set, so the finally block
            // clears it only then; the lock is released only when it was taken.
            triggerSubscription = true;
            TriggerUtil.setRemoveSubscriptionSignal();
            loadServices(pkg, nsNames, true);
        } finally {
            if (lockPackage)
                unlockPackages(name, null);
            if (triggerSubscription)
                TriggerUtil.resetRemoveSubscriptionSignal();
        }
        return true;
    }

    // Checks that each requested name exists among the package's nodes on disk and is not owned in
    // the namespace by another package. It reads the service manifest when that option is on and
    // otherwise scans the file system. Problems are appended to the caller's lists when given;
    // null lists are replaced by local ones, so the caller then sees nothing.
    public boolean validatePartialNames(Package pkg, NSName[] nsNames, ArrayList<String> missingNames, ArrayList<NSNode> duplicateNodes) {
        if (nsNames == null || nsNames.length < 1)
            return true;
        Vector<NSNode> nodes = null;
        if (missingNames == null)
            missingNames = new ArrayList();
        if (duplicateNodes == null)
            duplicateNodes = new ArrayList();
        if (PackageManager.gUseServiceManifest)
            nodes = getServiceManifestNodes(pkg, nsNames);
        if (nodes == null)
            nodes = getFileSystemNodes(pkg, nsNames);
        if (nodes == null) {
            for (int i = 0; i < nsNames.length; i++)
                missingNames.add(nsNames[i].toString());
        } else {
            for (int i = 0; i < nsNames.length; i++) {
                boolean found = false;
                for (int j = 0; j < nodes.size(); j++) {
                    // Example: if a:b is on disk in pkg but the namespace already holds a:b from
                    // package P2, it is recorded as a duplicate. It counts as found, so it is not
                    // also reported as missing.
                    if (nsNames[i].equals(nodes.elementAt(j).getNSName())) {
                        NSNode currentNode = Namespace.current().getNode(nsNames[i]);
                        if (currentNode != null && pkg != currentNode.getPackage()) {
                            duplicateNodes.add(currentNode);
                            found = true;
                            break;
                        }
                        found = true;
                        break;
                    }
                }
                if (!found)
                    missingNames.add(nsNames[i].toString());
            }
        }
        if (missingNames.isEmpty() && duplicateNodes.isEmpty())
            return true;
        // All missing names go into one logged error, and each duplicate gets its own error naming
        // both packages. Any problem makes the result false.
        ServiceException se;
        if (!missingNames.isEmpty()) {
            se = new ServiceException(ServerExceptionBundle.class, ServerExceptionBundle.PKG_PARTIAL_LOAD_MISSING, null, new Object[] { pkg
                    .getName(), missingNames.toString() });
            PackageManager.logError(se);
        }
        if (!duplicateNodes.isEmpty())
            for (int i = 0; i < duplicateNodes.size(); i++) {
                se = new ServiceException(ServerExceptionBundle.class, ServerExceptionBundle.PKG_PARTIAL_LOAD_ALREADY_LOADED, null, new Object[] { pkg
                        .getName(), ((NSNode)duplicateNodes
                        .get(i)).getNSName().toString(), ((NSNode)duplicateNodes
                        .get(i)).getPackage().getName().toString() });
                PackageManager.logError(se);
            }
        return false;
    }

    // Loads one package, or reloads it when refresh is true. loadPredecessors also reloads the
    // packages that depend on it, lockPackage takes the package lock for the whole operation, and
    // batch skips the startup services. A package that doLoadPkg excludes returns true without
    // loading, and a license refusal returns false.
    public boolean loadPackage(String name, boolean refresh, boolean loadPredecessors, boolean lockPackage, boolean batch) {
        Package pkg = null;
        PackageState pkgstate = null;
        Vector<String> allPreds = new Vector();
        if (!PackageManager.doLoadPkg(name))
            return true;
        if (!PackageLicenseManager.loadPackage(name))
            return false;
        Set<String> loadedPkgSet = (Set<String>)this.alreadyLoadedPkgsThread.get();
        Set<String> pkgToBeLoadedSet = (Set<String>)this.pkgsToBeLoadedThread.get();
        // Within a batch started by initLoadedPkgSet, a package already loaded is skipped and
        // reported as success.
        if (pkgToBeLoadedSet != null && pkgToBeLoadedSet.size() > 0 && loadedPkgSet != null && loadedPkgSet
                .contains(name))
            return true;
        // A reload with dependants locks the whole predecessor set, or the name alone when there
        // are no predecessors. If any of those names is already locked, the method returns false
        // before changing anything.
        if (lockPackage) {
            if (refresh && loadPredecessors)
                PackageManager.getAllPredecessors(name, allPreds);
            if (!lockPackages(name, allPreds))
                return false;
        }
        OutboundPasswordAdministrator.removePkgPassMan(name);
        try {
            PackageManager.runPackageListenersPreload(name);
            if (refresh)
                TriggerUtil.setRemoveSubscriptionSignal();
            // Before the reload, the load order is walked backwards so that dependants are
            // unloaded before the packages they rely on. Each enabled dependant that opts into
            // reloading with its dependency is shut down, flushed and has its manifest re-read,
            // and it is dropped from the batch's loaded set so it can be loaded again.
            if (refresh && loadPredecessors) {
                String[] order = getLoadOrder();
                for (int i = order.length - 1; i >= 0; i--) {
                    // The manifest is refreshed from disk first, so the reload-with-dependent flag
                    // read next reflects the file on disk, not the cached copy.
                    getManifest(order[i], true);
                    boolean reloadWithDependentPackage = (this.gManifests.get(order[i])).isReloadWithDependentPackage();
                    if (reloadWithDependentPackage &&
                            allPreds.contains(order[i]) &&
                            PackageManager.getPackage(order[i]) != null &&
                            PackageManager.getPackage(order[i]).getState().isEnabled()) {
                        runShutdownServices(PackageManager.getPackage(order[i]));
                        PackageManager.flushPackage(PackageManager.getPackage(order[i]), false);
                        getManifest(order[i], true);
                        if (loadedPkgSet != null)
                            if (loadedPkgSet.contains(order[i])) {
                                loadedPkgSet.remove(order[i]);
                            }
                    }
                }
            }
            // The flag defaults to true when no manifest is cached for this package.
            boolean reloadWithDependentPackages = true;
            if (this.gManifests != null && this.gManifests
                    .get(name) != null)
                reloadWithDependentPackages = (this.gManifests.get(name)).isReloadWithDependentPackage();
            Package p = PackageManager.getPackage(name);
            // Stays -1 when no package or state exists, which means no flush happens in the
            // refresh branch below.
            int loaded = -1;
            if (p != null) {
                PackageState pkgState = p.getState();
                if (pkgState != null)
                    loaded = pkgState.getLoadOkCount();
            }
            // A plain refresh unloads the current instance only if it had successfully loaded
            // nodes; a package that opts out of reloading with dependants is unloaded on this path
            // too.
            if (refresh && !loadPredecessors && p != null && loaded > 0) {
                runShutdownServices(p);
                PackageManager.flushPackage(p, false);
                getManifest(name, true);
            } else if (!reloadWithDependentPackages && allPreds.size() >= 0) {
                runShutdownServices(p);
                PackageManager.flushPackage(p, false);
                getManifest(name, true);
            }
            try {
                // A new Package and PackageState always replace the old objects, and the state is
                // also registered with the license manager. A package with a libs directory is
                // marked with package type 2.
                pkg = new Package(name);
                pkgstate = new PackageState(pkg);
                PackageLicenseManager.setPackageState(name, pkgstate);
                pkg.setState(pkgstate);
                if ((PackageManager.gResources.getPackageLibsDir(name)).exists())
                    pkg.setPackageType(2);
                if (Server.isMultiWorkspace)
                    pkg.setWorkspaceId(InvokeState.getCurrentState().getWorkspaceIdOrRoot());
                // The package is added to the namespace before its manifest is processed and
                // before its own plugin factories are registered.
                Namespace.current().addPackage(pkg);
                registerPluginConfig(name);
                Manifest manifest = this.gManifests.get(name);
                // On refresh the manifest is always re-read from disk, and otherwise only when
                // none is cached. If reading still fails, the package gets a default enabled
                // manifest with version 1.0 and is marked changed, so the configuration is saved
                // below.
                if (refresh) {
                    manifest = getManifest(name, true);
                } else if (manifest == null) {
                    manifest = getManifest(name, true);
                }
                if (manifest != null) {
                    this.packageLoader.getLoadOrder(this.gManifests);
                    PackageManager.processPackageManifest(pkg, manifest);
                } else {
                    manifest = new Manifest(new Values());
                    manifest.setVersion("1.0");
                    pkg.setManifest(manifest);
                    pkgstate.setEnabled(true);
                    pkg.setChanged(true);
                }
                // Static jars are loaded at runtime only when the named system property is true,
                // and never for the admin package.
                boolean loadJarsDyanmically = Boolean.getBoolean("watt.server.classloader.enableRuntimeStaticJarLoading");
                if (loadJarsDyanmically && !PackageManager.ADMIN_PKGNAME.equals(name))
                    PackageManager.loadPackageStaticJars(name);
                File whiteListfile = new File(Server.getResources().getPackageConfigDir(pkg.getName()), "whitelistclasses.xml");
                if (whiteListfile.exists())
                    WhiteListClassChecker.add(whiteListfile);
                if (GlobalVariablesManager.getInstance() != null && !pkg
                        .isSystemPackage())
                    GlobalVariablesManager.getInstance().processPackage(name);
                // Startup services run only on a non-batch refresh of an enabled package.
                if (!batch)
                    if (refresh &&
                            pkg.isEnabled())
                        PackageManager.runStartupServices(pkg);
                if (pkg.isChanged())
                    PackageManager.savePackageConfiguration(pkg);
            } catch (Throwable tr) {
                Statistics.addPackageLoadError(name);
                PackageManager.logError(tr);
            }
            File pubDir = PackageManager.gResources.getPackagePubDir(name);
            registerPubDir(pubDir);
            if (pkgstate.isEnabled()) {
                if (!refresh) {
                    JournalLogger.logDebugPlus(1, 32, 28, name);
                } else {
                    JournalLogger.logDebugPlus(1, 33, 28, name);
                }
            }
            // After the reload, the dependants are reloaded in forward load order, each with
            // refresh but without its own dependants or lock. A dependant is skipped when it is
            // the package itself, when the batch will load it anyway, or when its successors in
            // the batch have not loaded yet.
            if (refresh && loadPredecessors) {
                String[] order = getLoadOrder();
                List<GraphNode> gNodesWithNoDeps = new LinkedList<>();
                Hashtable<String, GraphNode> graph = this.packageLoader.makeGraph(this.gManifests, gNodesWithNoDeps);
                for (int i = 0; i < order.length; i++) {
                    boolean reloadWithDependentPackage = (this.gManifests.get(order[i])).isReloadWithDependentPackage();
                    if (allPreds.contains(order[i]) && reloadWithDependentPackage &&
                            !order[i].equals(name) &&
                            checkPkgToBeLoaded(order[i], pkgToBeLoadedSet) &&
                            checkSuccessorLoaded(order[i], pkgToBeLoadedSet, loadedPkgSet, graph))
                        loadPackage(order[i], true, false, false, false);
                }
            }
        } finally {
            if (lockPackage)
                unlockPackages(name, allPreds);
            if (refresh)
                TriggerUtil.resetRemoveSubscriptionSignal();
        }
        // The CSRF guard processes the package and the statistics count it as a user or system
        // package, only after the lock has been released.
        CSRFGuardManager.processPackage(name);
        if (isUserPackage(pkg)) {
            Statistics.incrPackageCount();
        } else {
            Statistics.incrSystemPackageCount();
        }
        return true;
    }

    // Builds a new concurrent-request limit from the service's override properties and returns
    // true when at least one of the two known keys was present. If the override map is non-empty,
    // the service's settings are replaced even when neither key is present. Example:
    // {maxConcurrentRequests=10} sets the maximum to 10, leaves the enabled flag at the new
    // config's default and returns true. A non-numeric maximum throws NumberFormatException to the
    // caller.
    private boolean updateDynamicServiceProperties(BaseService baseService) {
        JournalLogger.logInfo(70, 28, baseService.getNSName().getFullName());
        boolean servicePropertiesUpdated = false;
        Properties servicePropertiesToOverride = this.dynamicServicesProperties.get(baseService.getNSName().getFullName());
        if (MapUtils.isNotEmpty(servicePropertiesToOverride)) {
            ConcurrentRequestLimitConfig concurrentRequestLimitConfig = new ConcurrentRequestLimitConfig();
            if (servicePropertiesToOverride.containsKey("concurrentRequestLimitEnabled")) {
                concurrentRequestLimitConfig.setConcurrentRequestLimitEnabled(
                        Boolean.valueOf(servicePropertiesToOverride.getProperty("concurrentRequestLimitEnabled")));
                servicePropertiesUpdated = true;
            }
            if (servicePropertiesToOverride.containsKey("maxConcurrentRequests")) {
                concurrentRequestLimitConfig.setMaxConcurrentRequests(Long.valueOf(servicePropertiesToOverride.getProperty("maxConcurrentRequests")));
                servicePropertiesUpdated = true;
            }
            baseService.setConcurrentRequestLimitSettings(concurrentRequestLimitConfig);
        }
        return servicePropertiesUpdated;
    }

    @SuppressWarnings("null")
    private boolean checkPkgToBeLoaded(String dependentPkgName, Set pkgToBeLoadedSet) {
        return (pkgToBeLoadedSet == null || (
                pkgToBeLoadedSet != null && !pkgToBeLoadedSet.contains(dependentPkgName)));
    }

    // Decides whether a dependant may be reloaded now, by checking that every graph successor that
    // belongs to the batch's affected set has already loaded. Example: successors {A,B}, affected
    // {A,B,C} and loaded {A} leave {B} pending, so the method logs and returns false. Outside a
    // batch, or when there are no successors, it returns true.
    private boolean checkSuccessorLoaded(String dependentPkgName, Set<String> pkgToBeLoadedSet, Set loadedPkgSet, Hashtable<String, GraphNode> graph) {
        String[] successorsArray = PackageManager.getSuccessors(graph, dependentPkgName);
        if (pkgToBeLoadedSet != null && loadedPkgSet != null && successorsArray != null &&
                successorsArray.length != 0) {
            Set<String> affectedPkgsSet = (Set<String>)this.affectedPackageSet.get();
            Set<String> successorSet = new HashSet<>(Arrays.asList(successorsArray));
            // These Guava set operations return views, so they reflect the sets at the moment they
            // are read.
            Set<String> successorsToBeLoadedSet = Sets.intersection(successorSet, affectedPkgsSet);
            Set<String> pendingSuccessors = Sets.difference(successorsToBeLoadedSet, loadedPkgSet);
            if (pendingSuccessors == null || pendingSuccessors.size() == 0)
                return true;
            String[] args = { dependentPkgName, String.valueOf(pendingSuccessors) };
            JournalLogger.logDebugPlus(74, 28, args);
            return false;
        }
        return true;
    }

    // Registers the directory and, recursively, every subdirectory beneath it with the dependency
    // manager; files are not registered on their own, and null is ignored.
    private static void registerPubDir(File pubDir) {
        if (pubDir != null) {
            NSDependencyManager.current().registerDSP(pubDir);
            if (pubDir.isDirectory()) {
                FileFilter filter = new FileFilter() {
                    public boolean accept(File f) {
                        return f.isDirectory();
                    }
                };
                File[] subDirs = pubDir.listFiles(filter);
                if (subDirs != null) {
                    for (int i = 0; i < subDirs.length; i++)
                        registerPubDir(subDirs[i]);
                }
            }
        }
    }

    // Locking is all-or-nothing: if any name in the list is already locked, nothing is added and
    // the method returns false. A null or empty list locks the name alone. It is not re-entrant,
    // so a call nested inside a locked operation must not ask for the same names.
    private boolean lockPackages(String name, Vector<String> allPreds) {
        synchronized (this.gPackagesLocked) {
            if (allPreds != null && allPreds.size() > 0) {
                for (int i = 0; i < allPreds.size(); i++) {
                    if (this.gPackagesLocked.contains(allPreds.elementAt(i)))
                        return false;
                }
                for (int i = 0; i < allPreds.size(); i++)
                    this.gPackagesLocked.addElement(allPreds.elementAt(i));
                return true;
            }
            if (this.gPackagesLocked.contains(name))
                return false;
            this.gPackagesLocked.addElement(name);
            return true;
        }
    }

    // Must be called with the same arguments that lockPackages received, so that exactly the same
    // names are released.
    private void unlockPackages(String name, Vector<String> allPreds) {
        synchronized (this.gPackagesLocked) {
            if (allPreds != null && allPreds.size() > 0) {
                for (int i = 0; i < allPreds.size(); i++)
                    this.gPackagesLocked.removeElement(allPreds.elementAt(i));
            } else {
                this.gPackagesLocked.removeElement(name);
            }
        }
    }

    // Splits the deployer system property on commas, so "A,B" yields {A,B}. If the property is
    // absent, the existing set, which starts as null, is left unchanged.
    void getPackagesToDeploy() {
        String pkgs = System.getProperty("watt.server.deployer.packages");
        if (pkgs == null)
            return;
        WorkspacePackageManager.pkgsToDeploy = new HashSet<>();
        StringTokenizer tokens = new StringTokenizer(pkgs, ",");
        while (tokens.hasMoreTokens())
            WorkspacePackageManager.pkgsToDeploy.add(tokens.nextToken());
    }

    // A full load of every node in the package, without unregistering existing nodes first.
    public void loadServices(Package pkg) {
        loadServices(pkg, null, false);
    }

    // Folders are created first, so that every node has its parent folder in the namespace when it
    // is put. Nodes come from the service manifest when that is enabled and readable, otherwise
    // from a directory scan. A scan can then write a new service manifest for the next load.
    private void loadServices(Package pkg, NSName[] nsNames, boolean unregisterFirst) {
        loadFolders(pkg);
        Vector<NSNode> nodes = null;
        if (PackageManager.gUseServiceManifest) {
            nodes = getServiceManifestNodes(pkg, nsNames);
            orderNodes(nodes);
        }
        if (nodes == null) {
            nodes = getFileSystemNodes(pkg, nsNames);
            if (nodes == null)
                return;
            orderNodes(nodes);
            if (PackageManager.gGenerateServiceManifest)
                generateServiceManifest(pkg, nodes);
        }
        // Only user packages add to the service count, which includes every loaded node kind, not
        // only services.
        if (isUserPackage(pkg)) {
            long count = nodes.size();
            if (count > 0L)
                Statistics.incrServiceCount(count);
        }
        loadNodes(pkg, nodes, unregisterFirst);
    }

    // Reads manifest.svc, which maps each node name to its node.ndf path relative to the ns
    // directory, and builds the requested nodes, or all of them when no names are given. It
    // returns null when the file is missing, so the caller scans instead. On any other read error
    // the file is deleted, so a later load can regenerate it.
    private Vector<NSNode> getServiceManifestNodes(Package pkg, NSName[] nsNames) {
        Vector<NSNode> newNodeList = new Vector();
        PackageStore store = pkg.getStore();
        File configDir = store.getPackageDir();
        File manifestFile = new File(configDir, "manifest.svc");
        Properties properties = new Properties();
        try {
            properties.load(new FileInputStream(manifestFile));
            Enumeration names = properties.propertyNames();
            try {
                while (names.hasMoreElements()) {
                    String name = (String)names.nextElement();
                    String fileName = properties.getProperty(name);
                    File file = new File(store.nsDir, fileName);
                    NSName nsName = NSName.create(name);
                    NSNode newnode = null;
                    if (nsNames != null && nsNames.length > 0) {
                        for (int i = 0; i < nsNames.length; i++) {
                            if (nsName.toString().equals(nsNames[i].toString())) {
                                newnode = getNode(file, pkg, store, nsName);
                                break;
                            }
                        }
                    } else {
                        newnode = getNode(file, pkg, store, nsName);
                    }
                    if (newnode != null)
                        newNodeList.add(newnode);
                }
            } catch (ServiceSetupException e) {
                PackageManager.logError((Throwable)e);
            }
            return newNodeList;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            if (manifestFile.exists())
                manifestFile.delete();
        }
        return null;
    }

    // Writes one line per node, mapping its name to its relative node.ndf path, under a fixed
    // header. On a write error the partial file is deleted so that it is never read back
    // half-written.
    private void generateServiceManifest(Package pkg, Vector<NSNode> nodeList) {
        PackageStore store = pkg.getStore();
        File configDir = store.getPackageDir();
        File manifestFile = new File(configDir, "manifest.svc");
        Properties properties = new Properties();
        try {
            for (int i = 0; i < nodeList.size(); i++) {
                NSNode node = nodeList.get(i);
                NSName nsName = node.getNSName();
                File file = store.getNodePath(nsName);
                String path = getRelativePath(store.getNSDir(), file);
                properties.setProperty(nsName.toString(), path);
            }
            properties.store(new FileOutputStream(manifestFile), "Service Manifest");
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            if (manifestFile.exists())
                manifestFile.delete();
        }
    }

    // Cuts the ns directory's length off the front of the node path, adds "." before it and
    // node.ndf after it, and turns every backslash into a slash. Example: ns dir /p/ns with node
    // path /p/ns/a/b gives ./a/b/node.ndf. The node path must start with the ns directory path.
    private String getRelativePath(File nsDir, File ndfFile) {
        int len = nsDir.toString().length();
        String path = ndfFile.toString().substring(len);
        path = "." + path + "\\node.ndf";
        path = path.replace('\\', '/');
        return path;
    }

    // Unlike loadServices, this always tries the service manifest first, whatever the service
    // manifest option says, and scans the directory when the manifest is missing.
    public Vector<NSNode> getNodes(Package pkg) {
        Vector<NSNode> newNodeList = getServiceManifestNodes(pkg, null);
        if (newNodeList == null)
            newNodeList = getFileSystemNodes(pkg, null);
        return newNodeList;
    }

    // Sorts nodes in ascending order by score. Schemas score -2, and services, records and fields
    // score -1. The four listed class names score 0 to 3 in their listed order, triggers and REST
    // resources score 4, and everything else scores 5. The sort is stable, so nodes with equal
    // scores keep their order.
    private void orderNodes(Vector nodes) {
        if (nodes == null)
            return;
        final String[] LOAD_ORDER = {
                "com.wm.pkg.art.ns.ConnectionDataNode", "com.wm.pkg.art.ns.ListenerNode", "com.wm.pkg.art.ns.NotificationNode", "com.wm.pkg.art.ns.AdapterServiceNode"
        };
        Comparator comp = new Comparator() {
            protected int getScore(Object obj) {
                String className = obj.getClass().getName();
                int loi;
                // Exact class names are matched before the instanceof tests, so a listed class
                // keeps its listed place even if it also matches a later type. Example: [trigger,
                // schema, service] sorts to [schema, service, trigger].
                for (loi = 0; loi < LOAD_ORDER.length; loi++) {
                    if (className.equals(LOAD_ORDER[loi]))
                        return loi;
                }
                if (obj instanceof NSSchema)
                    return -2;
                if (obj instanceof BaseService || obj instanceof NSRecord || obj instanceof NSField)
                    return -1;
                if (obj instanceof NSTrigger)
                    return LOAD_ORDER.length;
                if (obj instanceof NSRESTResource)
                    return LOAD_ORDER.length;
                return LOAD_ORDER.length + 1;
            }

            public int compare(Object o1, Object o2) {
                int s1 = getScore(o1);
                int s2 = getScore(o2);
                int cmp = s1 - s2;
                return cmp;
            }
        };
        Collections.sort(nodes, comp);
    }

    // Registers each node with the namespace, the package state and any related subsystem,
    // according to its kind. A failure marks or logs only that node, and the loop goes on. The
    // package counts as loaded in the batch set before its first node.
    private void loadNodes(Package pkg, Vector nodes, boolean unregisterFirst) {
        JournalLogger.logInfo(5, 28, pkg.getName());
        JournalLogger.logDebugPlus(14, 184, new Object[] { pkg.getName(), "_ROOT".equals(this.workspaceId) ? "SYSTEM" : this.workspaceId });
        PackageState pkgstate = pkg.getState();
        boolean hasNewPublishableDocumentTypes = false;
        Set<String> loadedPkgSet = (Set<String>)this.alreadyLoadedPkgsThread.get();
        if (loadedPkgSet != null)
            loadedPkgSet.add(pkg.getName());
        Enumeration enumvar = nodes.elements();
        while (enumvar.hasMoreElements()) {
            NSNode newnode = (NSNode)enumvar.nextElement();
            NSNode unregNode = null;
            try {
                // For a partial reload the existing node with the same name is unregistered first.
                // A new trigger's execute-enabled flag is read before the unregister and written
                // back after it, so the new trigger keeps the value it had.
                if (unregisterFirst) {
                    boolean triggerExecutable = false;
                    NSName nodename = newnode.getNSName();
                    if (nodename != null)
                        unregNode = Namespace.current().getNode(nodename);
                    if (unregNode != null) {
                        if ((Object)newnode instanceof Trigger)
                            triggerExecutable = ((Trigger)(Object)newnode).getExecuteEnabled();
                        unregNode.unregister();
                        if (triggerExecutable)
                            ((Trigger)(Object)newnode).setExecuteEnabled(triggerExecutable);
                    }
                }
                if (newnode instanceof NSRESTResource) {
                    ((NSRESTResource)newnode).getResource();
                    boolean checkForDuplicate = true;
                    if (QuiesceModeManager.getInstance().isQuiesceMode()) {
                        NSNode node = Namespace.current().getNode(newnode.getNSName());
                        if (node != null &&
                                node.getPackage().getName().equals(newnode.getPackage().getName()))
                            checkForDuplicate = false;
                    }
                }
                // A REST v2 descriptor that fails validation is marked not loaded with the error
                // text and skipped.
                if (newnode instanceof NSRESTV2Descriptor)
                    try {
                        validate((NSRESTV2Descriptor)newnode);
                    } catch (ServiceException e) {
                        pkgstate.setNotLoaded(newnode.getNSName(), e.getMessage());
                        JournalLogger.logError(41, 28, newnode.getNSName(), e.getMessage());
                        continue;
                    }
                // OAuth scopes of REST v2 and provider descriptors are cached only when a cache
                // loader and the Core cache manager both exist; a scope error is logged and the
                // node is still registered.
                if (newnode instanceof NSRESTV2Descriptor)
                    try {
                        if (ConfigStore.getInstance().getCacheLoader() != null &&
                                CacheManagerConfig.getCacheManager(CacheManagerUtil.generateCacheManagerName("Core")) != null) {
                            OauthScope.addScopetoCache((NSRESTV2Descriptor)newnode);
                        }
                    } catch (ServiceException e) {
                        JournalLogger.logError(9998, 141, e.getMessage());
                    }
                if (newnode instanceof NSProviderDescriptor)
                    try {
                        if (ConfigStore.getInstance().getCacheLoader() != null &&
                                CacheManagerConfig.getCacheManager(CacheManagerUtil.generateCacheManagerName("Core")) != null) {
                            OauthScope.addScopetoCache((NSProviderDescriptor)newnode);
                        }
                    } catch (ServiceException e) {
                        JournalLogger.logError(9998, 141, e.getMessage());
                    }
                // A connection data node also gets its JMS alias here, and it is still put into
                // the namespace by the generic branch below.
                if (newnode instanceof ConnectionDataNode)
                    registerConnectionDataNode(pkg, (ConnectionDataNode)newnode);
                if (newnode instanceof BaseService) {
                    registerBaseService(pkg, (BaseService)newnode, false, true);
                } else if (newnode instanceof NSRecord) {
                    PackageManager.registerRecord(pkg, (NSRecord)newnode);
                    // A publishable record loaded while the server is running causes triggers that
                    // were waiting for a missing document type to be re-registered once, after the
                    // loop.
                    if (Server.isRunning() && ((NSRecord)newnode).isPublishable())
                        hasNewPublishableDocumentTypes = true;
                } else if (newnode instanceof NSField) {
                    PackageManager.registerField(pkg, (NSField)newnode);
                } else if (newnode instanceof NSSchema) {
                    PackageManager.registerSchema(pkg, (NSSchema)newnode);
                } else if (newnode instanceof NSWebSocketEndpoint) {
                    PackageManager.registerWebSocketEndpoint(pkg, (NSWebSocketEndpoint)newnode);
                } else if (newnode instanceof NSGRPCDescriptor) {
                    PackageManager.registerGRPCServices(pkg, (NSGRPCDescriptor)newnode);
                } else {
                    // A JMS trigger of type 1 needs the WebServices feature; without it the node
                    // is marked not loaded.
                    if (newnode instanceof JMSTrigger && ((JMSTrigger)newnode)
                            .getJmsTriggerType() == 1 &&
                            !Features.isAvailable("WebServices")) {
                        String exceptionMessage = Features.getExceptionMessage("WebServices");
                        pkgstate.setNotLoaded(newnode.getNSName(), exceptionMessage);
                        JournalLogger.logError(69, 28, new String[] { newnode.getNSName().toString(), exceptionMessage });
                        continue;
                    }
                    // A descriptor with an invalid version is marked not loaded and is never
                    // deployed.
                    if (newnode instanceof NSWSDescriptor) {
                        String invVersion = ((NSWSDescriptor)newnode).getInvalidVersion();
                        if (invVersion != null) {
                            Object[] args = { invVersion };
                            ServiceSetupException sse = new ServiceSetupException(ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.WSD_VERSION_INVALID, "", args);
                            pkgstate.setRecordSchemaNotLoaded(newnode.getNSName(), sse
                                    .getMessage());
                            JournalLogger.logError(64, 28, newnode.getNSName(), sse.getLocalizedMessage());
                            continue;
                        }
                    }
                    if (newnode instanceof NSWSDescriptor && !PackageManager.gOffline) {
                        // Without the WebServices feature, a system package's descriptor is only
                        // warned about and skipped, while a user package's descriptor is also
                        // marked not loaded.
                        if (!Features.isAvailable("WebServices")) {
                            String exceptionMessage = Features.getExceptionMessage("WebServices");
                            if (pkg.isSystemPackage()) {
                                JournalLogger.logWarning(68, 28, new String[] { newnode.getNSName().toString(), exceptionMessage });
                                continue;
                            }
                            JournalLogger.logError(68, 28, new String[] { newnode.getNSName().toString(), exceptionMessage });
                            pkgstate.setRecordSchemaNotLoaded(newnode.getNSName(), exceptionMessage);
                            continue;
                        }
                        // Override policies are merged into the descriptor's existing attachments,
                        // and an override wins for the same policy id. Unknown policy ids are
                        // logged and ignored. Example: existing {P1:1} with overrides {P1:2, X:3},
                        // where X is unknown, ends as {P1:2}.
                        if (this.dynamicWSPolicyProperties != null && !this.dynamicWSPolicyProperties.isEmpty()) {
                            Map<String, Integer> properties = this.dynamicWSPolicyProperties.get(newnode.getNSName().getFullName());
                            if (properties != null) {
                                NSWSDescriptor wsdNode = (NSWSDescriptor)newnode;
                                Map<String, Integer> policyToBeAttached = new HashMap<>();
                                Map<String, String> availablePolicies = WSStackUtils.listPolicies();
                                List<WSPolicyAttachment> existingPolicy = wsdNode.getPolicyAttachmentList();
                                for (WSPolicyAttachment wpa : existingPolicy)
                                    policyToBeAttached.put(wpa.getPolicyId(), Integer.valueOf(wpa.getBindingOperationMessageType()));
                                for (String policy : properties.keySet()) {
                                    Integer msgType = properties.get(policy);
                                    if (availablePolicies.containsKey(policy)) {
                                        policyToBeAttached.put(policy, msgType);
                                        continue;
                                    }
                                    ServiceException se = new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.POLICY_NOT_FOUND, null, policy);
                                    JournalLogger.logError(9998, 141, se.getLocalizedMessage());
                                }
                                List<WSPolicyAttachment> attachmentList = new ArrayList<>();
                                policyToBeAttached.forEach((policy, msgType) -> {
                                    WSPolicyAttachment wsp = new WSPolicyAttachment(policy);
                                    wsp.setBindingOperationMessageType(msgType.intValue());
                                    attachmentList.add(wsp);
                                });
                                wsdNode.setPolicyAttachmentList(attachmentList);
                                if (wsdNode.isCompatibilityModeEnabled())
                                    JournalLogger.logInfo(84, 28, newnode.getNSName().getFullName());
                            }
                            this.dynamicWSPolicyProperties.remove(newnode.getNSName().getFullName());
                        }
                        // The node's values are written back to node.ndf before deployment. A
                        // deployment failure is logged, and the node is still put into the
                        // namespace.
                        try {
                            ((Package)newnode.getPackage()).getStore().addToNode(newnode.getNSName(), "node.ndf", newnode.getValues());
                            WSStackDeploymentUtils.deployWSDToAxis((NSWSDescriptor)newnode);
                        } catch (Exception ex) {
                            JournalLogger.logError(9998, 141, ex.getMessage());
                            PackageManager.logError(ex);
                        }
                    }
                    // A name already owned by another package is marked not loaded for this
                    // package instead of replacing the other package's node.
                    NSNode loadedNode = Namespace.current().getNode(newnode.getNSName());
                    Package pkg2 = null;
                    if (loadedNode != null)
                        pkg2 = PackageManager.getPackage(loadedNode.getPackage().getName());
                    if (loadedNode != null && !pkg.equals(pkg2)) {
                        Object[] args = { pkg2.getName() };
                        ServiceSetupException sse = new ServiceSetupException(ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.SVC_ALREADY_REGISTERED, "", args);
                        pkgstate.setRecordSchemaNotLoaded(newnode.getNSName(), sse.getMessage());
                        JournalLogger.logError(41, 28, newnode.getNSName(), sse
                                .getLocalizedMessage());
                    } else {
                        Namespace.current().putNode(newnode, false, pkg);
                        pkgstate.setLoaded(newnode.getNSName().getFullName(), PackageState.NodeType.OTHER);
                    }
                }
            } catch (ServiceSetupException e) {
                PackageManager.logError((Throwable)e);
            }
            // The package leaves the batch's to-be-loaded set once its nodes are processed;
            // removing the name again for later nodes has no effect.
            Set<String> pkgToBeLoadedSet = (Set<String>)this.pkgsToBeLoadedThread.get();
            if (pkgToBeLoadedSet != null)
                pkgToBeLoadedSet.remove(pkg.getName());
        }
        if (hasNewPublishableDocumentTypes)
            TriggerManager.getDefault().reregisterAssociatedTriggers(Trigger.ErrorType.PDT_DOES_NOT_EXIST);
    }

    /**
     * Checks a REST v2 descriptor with its validator; a check that breaks on a part the
     * descriptor lacks fails as the descriptor's error, with the break as its cause.
     */
    public static void validate(NSRESTV2Descriptor rad) throws ServiceException {
        try {
            new RADValidator().validate(rad);
        } catch (RuntimeException e) {
            throw new ServiceException(RESTV2Bundle.class, "66", null, e, new Object[] { rad.getNSName() });
        }
    }

    // Only the jmsjndiConnectionConfig subtype has an effect here: it creates a JMS connection
    // alias when the JMS runtime configuration exists. Other subtypes are ignored.
    private static void registerConnectionDataNode(Package pkg, ConnectionDataNode newnode) {
        if (newnode == null)
            throw new IllegalArgumentException("Node cannot be null");
        switch (newnode.getNodeTypeObj().getSubType()) {
            case "jmsjndiConnectionConfig":
                RuntimeConfiguration runtime = JMSSubsystem.getInstance().getRuntimeConfiguration();
                if (runtime != null)
                    runtime.createConnectionAlias(newnode);
                break;
        }
    }

    // Scans the ns directory and builds a node for every node.ndf found, or only for the requested
    // names. The relative directory path gives the name: a/b/c becomes folder a.b and node c. A
    // node.ndf directly in a top-level directory is ignored, so every node lies inside a folder.
    // It never returns null; an unreadable directory gives an empty list.
    private Vector<NSNode> getFileSystemNodes(Package pkg, NSName[] nsNames) {
        Vector<NSNode> newNodeList = new Vector();
        PackageStore store = pkg.getStore();
        File ns = store.getNSDir();
        Hashtable h = PackageManager.gFileUtil.getDirectoryContents(ns);
        if (h == null)
            return newNodeList;
        Enumeration enumvar = h.keys();
        while (enumvar.hasMoreElements()) {
            String dir = (String)enumvar.nextElement();
            String nam = dir;
            String ifc, node;
            int x = nam.lastIndexOf("/");
            if (x > 0) {
                ifc = nam.substring(0, x);
                ifc = ifc.replace('/', '.');
                node = nam.substring(x + 1);
            } else {
                ifc = "";
                node = nam;
            }
            File[] fils = (File[])h.get(dir);
            if (fils != null)
                for (int i = 0; i < fils.length; i++) {
                    String fname = fils[i].getName();
                    try {
                        if (fname.equals("node.ndf") && ifc.length() > 0) {
                            NSName sn = NSName.create(ifc, node);
                            NSNode newnode = null;
                            if (nsNames != null && nsNames.length > 0) {
                                for (int j = 0; j < nsNames.length; j++) {
                                    if (sn.toString().equals(nsNames[j].toString())) {
                                        newnode = getNode(fils[i], pkg, store, sn);
                                        break;
                                    }
                                }
                            } else {
                                newnode = getNode(fils[i], pkg, store, sn);
                            }
                            if (newnode != null)
                                newNodeList.add(newnode);
                        }
                    } catch (ServiceSetupException e) {
                        PackageManager.logError((Throwable)e);
                    }
                }
        }
        return newNodeList;
    }

    // Builds a node from its stored description and returns null when no node can be made or the
    // node has no package. A node is treated as read-only when its file cannot be written, or when
    // any existing persisted file cannot be written. A read-only node is locked under the system
    // user; otherwise any system lock on it is released.
    private NSNode getNode(File file, Package pkg, PackageStore store, NSName nsName) throws ServiceSetupException {
        Values nodeVals = Values.use(store.getDescription(nsName));
        NSNode newnode = PackageManager.createNode(pkg, nsName, nodeVals);
        if (newnode == null)
            return null;
        boolean hasReadOnly = !file.canWrite();
        if (!hasReadOnly)
            if (newnode instanceof HasPersistedFiles) {
                HasPersistedFiles pers = (HasPersistedFiles)newnode;
                List persistedFiles = pers.getPersistedFiles();
                if (persistedFiles != null) {
                    Iterator it = persistedFiles.iterator();
                    File pfile;
                    // The loop stops at the first existing persisted file that cannot be written,
                    // and files that do not exist never count as read-only.
                    for (; !hasReadOnly && it.hasNext(); hasReadOnly = (pfile.exists() && !pfile.canWrite()))
                        pfile = (File)it.next();
                }
            }
        if (hasReadOnly) {
            NSLockManager.lock(newnode.getNSName().getFullName(), "WM_NS_SYSTEM_USER", ServerAPI.getServerName());
        } else {
            NSLockManager.systemUnLock(newnode.getNSName().getFullName(), false);
        }
        // GraphQL descriptors are pointed at the namespace's own instance of the package.
        if (newnode.getNodeTypeObj().equals(NSGraphQLDescriptor.TYPE))
            newnode.setPackage(Namespace.current().getPackage(pkg.getName()));
        if (newnode != null && newnode.getPackage() != null)
            return newnode;
        return null;
    }

    // Creates a folder for every directory that holds node.idf, top-level ones included. A name
    // that already exists in the namespace is left alone, so a folder shared with another package
    // is never replaced. A folder that fails is logged, and the rest are still created.
    private void loadFolders(Package pkg) {
        PackageStore store = pkg.getStore();
        File ns = store.getNSDir();
        Hashtable h = PackageManager.gFileUtil.getDirectoryContents(ns);
        if (h == null)
            return;
        Enumeration enumvar = h.keys();
        while (enumvar.hasMoreElements()) {
            String dir = (String)enumvar.nextElement();
            String nam = dir;
            String ifc, node;
            int x = nam.lastIndexOf("/");
            if (x > 0) {
                ifc = nam.substring(0, x);
                ifc = ifc.replace('/', '.');
                node = nam.substring(x + 1);
            } else {
                ifc = "";
                node = nam;
            }
            File[] fils = (File[])h.get(dir);
            if (fils != null)
                for (int i = 0; i < fils.length; i++) {
                    String fname = fils[i].getName();
                    if (fname.equals("node.idf")) {
                        NSName sn;
                        if (ifc.length() == 0) {
                            sn = NSName.create(node);
                        } else {
                            sn = NSName.create(Strings.cat(ifc, ".", node));
                        }
                        try {
                            Interface newIfc = new Interface(sn);
                            if (!Namespace.current().nodeExists(sn))
                                Namespace.current().putNode(newIfc, false, pkg);
                        } catch (Exception e) {
                            PackageManager.logError(e);
                        }
                    }
                }
        }
    }

    // Unloads a package. It removes the package from listeners, URL aliases, messaging, streaming,
    // the class loader, global variables and password management, then deletes its nodes. With
    // remove it also drops the package and its manifest. The pkgnodes argument only picks the log
    // message, because it is replaced at once by the namespace's current node list.
    public synchronized void flushPackage(Package pkg, boolean remove, boolean removeLocks, Vector pkgnodes) {
        if (pkg == null)
            return;
        if (((Vector)pkgnodes).size() == 0) {
            JournalLogger.logDebugPlus(73, 28, pkg.getName());
        } else {
            JournalLogger.logDebugPlus(42, 28, pkg.getName());
        }
        PackageManager.runPackageListenersPreunload(pkg.getName());
        pkgnodes = Namespace.current().getNodes(pkg);
        ListenerAdmin.removePackage(pkg);
        URLAliasAdmin.removePackage(pkg);
        com.wm.app.b2b.server.cm.RuntimeConfiguration cmRuntime = CommonMessagingSubsystem.getInstance().getRuntimeConfiguration();
        if (cmRuntime != null)
            cmRuntime.removePackage(pkg);
        com.wm.app.b2b.server.streaming.RuntimeConfiguration stRuntime = StreamingSubsystem.getInstance().getRuntimeConfiguration();
        if (stRuntime != null)
            stRuntime.removePackage(pkg);
        PackageState pkgstate = pkg.getState();
        ServerClassLoader.delPackage(pkg.getName());
        ServerClassLoader.reset(pkg.getName());
        orderNodes((Vector)pkgnodes);
        if (GlobalVariablesManager.getInstance() != null &&
                !pkg.isSystemPackage())
            GlobalVariablesManager.getInstance().removePackage(pkg.getName());
        OutboundPasswordAdministrator.removePkgPassMan(pkg.getName());
        // Nodes are deleted in reverse sort order, so schemas, services and records go last. Only
        // nodes whose name is free or still owned by this package are touched, so another
        // package's node of the same name survives.
        if (pkgnodes != null)
            for (int i = ((Vector)pkgnodes).size() - 1; i >= 0; i--) {
                NSNode node = (NSNode)((Vector)pkgnodes).elementAt(i);
                if (node != null) {
                    NSName nsname = node.getNSName();
                    NSNode loadedNode = Namespace.current().getNode(nsname);
                    if (loadedNode == null ||
                            loadedNode.getPackage().getName().equals(pkg.getName())) {
                        // When the package is removed or removeLocks is set, the system unlock
                        // runs with true; otherwise it runs with false.
                        if (remove || removeLocks) {
                            NSLockManager.systemUnLock(nsname.getFullName(), true);
                        } else {
                            NSLockManager.systemUnLock(nsname.getFullName(), false);
                        }
                        if (pkgstate.isLoaded(nsname))
                            pkgstate.removeLoaded(nsname);
                        if (pkgstate.isNotLoaded(nsname))
                            pkgstate.removeNotLoaded(nsname);
                        // Descriptors are undeployed only when the WebServices feature is
                        // available, and server-side WebSocket endpoints are unregistered. These
                        // failures are logged and the node is still deleted.
                        if (node.getNodeTypeObj().equals(NSWSDescriptor.TYPE) &&
                                Features.isAvailable("WebServices"))
                            try {
                                WSStackDeploymentUtils.undeployWSDFromAxis((NSWSDescriptor)node);
                            } catch (ServiceException e) {
                                PackageManager.logError(e);
                            }
                        if (node.getNodeTypeObj().equals(NSGRPCDescriptor.TYPE))
                            try {
                                GRPCAdmin.unRegisterProvider((NSGRPCDescriptor)node);
                            } catch (ServiceException e) {
                                PackageManager.logError(e);
                            }
                        if (node instanceof NSWebSocketEndpoint
                                && NSWebSocketEndpoint.Behaviour.Server.equals(((NSWebSocketEndpoint)node).getBehaviour()))
                            com.talrero.is.client.WebSocketServerEndpointManagerProxy.getInstance().unregister((NSWebSocketEndpoint)node);
                        PackageManager.deleteService(nsname, false);
                    }
                }
            }
        // Node factories that registerPluginConfig registered under the package name are removed,
        // even when the package itself stays.
        NodeMaster.unregisterFactory(pkg.getName());
        if (remove) {
            Namespace.current().deletePackage(pkg);
            this.gManifests.remove(pkg.getName());
        }
        PackageManager.runPackageListenersPostunload(pkg.getName());
        // The service count drops by the package's nodes other than folders.
        if (isUserPackage(pkg)) {
            Statistics.decrPackageCount();
            long count = ((Vector<?>)pkgnodes).stream().filter(n -> !(n instanceof Interface)).count();
            if (count > 0L)
                Statistics.decrServiceCount(count);
        } else {
            Statistics.decrSystemPackageCount();
        }
    }

    // A package without a manifest counts as a system package.
    private boolean isUserPackage(Package pkg) {
        Manifest mf = pkg.getManifest();
        if (mf == null || mf.isSystemPkg())
            return false;
        return true;
    }

    // Deletes the nodes under a folder that belong to the package. It takes only nodes of the
    // given type when one is given, and all nodes otherwise.
    private void unregisterNodes(Interface inf, Package pkg, NSType nst) {
        if (inf != null) {
            if (nst != null) {
                NSType[] nsType = {nst};
                NSNode[] nodes = inf.getNodesByType(nsType);
                unregisterNodes(nodes, pkg, nst);
            } else {
                NSNode[] nodes = inf.getNodes();
                unregisterNodes(nodes, pkg, nst);
            }
        }
    }

    // Folders owned by the package are descended into instead of being deleted themselves; other
    // owned nodes are deleted, and nodes of other packages are left alone.
    private void unregisterNodes(NSNode[] nodes, Package pkg, NSType nst) {
        for (int j = 0; nodes != null && j < nodes.length; j++) {
            if (PackageManager.isPkgNode(nodes[j], pkg)) {
                if (nodes[j].getNodeTypeObj().equals(NSInterface.TYPE)) {
                    unregisterNodes((Interface)nodes[j], pkg, nst);
                    continue;
                }
                PackageManager.deleteService(nodes[j].getNSName(), false);
            }
        }
    }

    // Builds a fresh dependency graph from the cached manifests on every call. It returns the
    // package's predecessor names, or null when the package is not in the graph or has no
    // predecessor list.
    public String[] getPredecessors(String name) {
        String[] predecessors = null;
        List<GraphNode> gNodesWithNoDeps = new LinkedList<>();
        Hashtable<String, GraphNode> graph = this.packageLoader.makeGraph(this.gManifests, gNodesWithNoDeps);
        GraphNode g = graph.get(name);
        List<String> l = null;
        if (g != null && (l = g.getPredecessorList()) != null) {
            predecessors = new String[l.size()];
            for (int i = 0; i < l.size(); i++)
                predecessors[i] = l.get(i);
        }
        return predecessors;
    }

    // Reads the manifest of every package that the resources list; it returns null when there is
    // no list. Offline, only packages named for deployment are read. A manifest that fails to
    // parse is left out.
    public Hashtable<String, Manifest> getAllManifests() {
        Resources resources = Server.getResources();
        String[] pkgnames = resources.getPackageList();
        if (pkgnames == null)
            return null;
        Hashtable<String, Manifest> manifests = new Hashtable(pkgnames.length);
        for (int i = 0; i < pkgnames.length; i++) {
            // The root package constant takes the spelling found on disk. Example: a directory
            // listed as wmroot replaces the constant's spelling with wmroot, and later exact
            // comparisons then match.
            if (PackageManager.ROOT_PKGNAME.equalsIgnoreCase(pkgnames[i]))
                PackageManager.ROOT_PKGNAME = pkgnames[i];
            if (!PackageManager.isOffline() || (
                    PackageManager.isOffline() && WorkspacePackageManager.pkgsToDeploy
                            .contains(pkgnames[i]))) {
                Manifest manifest = getManifest(pkgnames[i], false);
                if (manifest != null)
                    manifests.put(pkgnames[i], manifest);
            }
        }
        return manifests;
    }

    // Reads manifest.v3, or manifest.bak when that is missing, which is logged. If neither exists,
    // it returns an empty Manifest, never null. A file that cannot be read or decoded returns
    // null, and the cached table is left untouched. With update, a parsed manifest replaces the
    // cached one.
    public Manifest getManifest(String name, boolean update) {
        Manifest manifest = null;
        File pkgdir = new File(this.gPackDir, name);
        File manifestFile = new File(pkgdir, "manifest.v3");
        boolean hasManifest = false;
        if (manifestFile.exists()) {
            hasManifest = true;
        } else {
            manifestFile = new File(pkgdir, "manifest.bak");
            if (manifestFile.exists()) {
                JournalLogger.logInfo(8, 28);
                hasManifest = true;
            }
        }
        if (hasManifest) {
            Coder coder = new XMLCoder(true);
            try {
                Values manvals = coder.readFromFile(manifestFile);
                manifest = new Manifest(manvals);
                if (update)
                    this.gManifests.put(name, manifest);
            } catch (IOException e) {
                JournalLogger.logError(9, 28, name);
            } catch (InvalidDatatypeException ide) {
                JournalLogger.logError(9, 28, name);
            }
        } else {
            manifest = new Manifest();
        }
        return manifest;
    }

    // Instantiates a plugin class through the package's own class loader with its no-argument
    // constructor. Only node factories and dependency resolvers are accepted; any other type is
    // logged and null is returned. A missing loader, a missing class or any thrown error is logged
    // with the class name, and null is returned.
    private Object createInstance(String pkg, String className) {
        try {
            ServerClassLoader sc = ServerClassLoader.getPackageLoader(pkg);
            if (sc != null) {
                Class c = sc.forName(className);
                if (c != null) {
                    Object o = c.newInstance();
                    if (o instanceof NSPluginNodeFactory)
                        return (NSPluginNodeFactory)o;
                    if (o instanceof DependencyResolver)
                        return (DependencyResolver)o;
                    JournalLogger.logError(29, 28, className, pkg);
                    return null;
                }
            }
            JournalLogger.logError(28, 28, new String[] { className, pkg, null });
        } catch (Throwable t) {
            JournalLogger.logError(28, 28, new String[] { className, pkg, t
                    .getClass().getName() });
        }
        return null;
    }

    // Puts a service into the namespace and records it as loaded or not loaded. Errors and setup
    // failures mark the service unavailable with the load error and are not thrown. The exceptions
    // are cross-package name conflicts, which are rethrown wrapped. The method synchronizes on
    // this manager, so registrations do not overlap.
    public synchronized void registerBaseService(Package pkg, BaseService svc, boolean commitToDisk, boolean validate) throws ServiceSetupException {
        boolean floatup = false;
        PackageState pkgstate = pkg.getState();
        JournalLogger.logDebugPlus(1, 1, 26, svc.getNSName().toString());
        // Offline, caching and prefetch are never enabled, even when the service asks for them.
        if (!PackageManager.gOffline &&
                svc.isCacheEnabled())
            svc.enableCache();
        if (!PackageManager.gOffline &&
                svc.isPrefetchEnabled())
            svc.enablePrefetch();
        svc.setPackageName(pkg.getName());
        PackageManager.gBackup = System.getProperty("watt.server.ns.backupNodes", "false").equals("true");
        svc.setSystemService(pkg.getManifest().isSystemPkg());
        BaseService bs = Namespace.getService(svc.getNSName());
        try {
            NSNode loadedNode = Namespace.current().getNode(svc.getNSName());
            // With several workspaces, a new name loaded into the root while the server runs fails
            // when some user workspace already holds it. An existing name fails when its package
            // belongs to a different workspace, unless the root loads over a node whose workspace
            // id is empty. Example: current ws1 with existing ws2 fails, while _ROOT over an empty
            // id is allowed. These failures are not rethrown.
            if (Server.isMultiWorkspace) {
                String currentWorkspaceId = InvokeState.getCurrentState().getWorkspaceIdOrRoot();
                if (loadedNode == null) {
                    if (currentWorkspaceId.equals("_ROOT") && Server.isRunning()) {
                        List<String> workspaceIds = NamespaceManager.getUserWorkspaceContainingNodes(svc.getNSName());
                        if (!workspaceIds.isEmpty()) {
                            String msg = MessageFormat.format(BundleUtil.getString(multiWorkspaceBundle, "184.13"), new Object[] { svc.getNSName(), currentWorkspaceId, workspaceIds });
                            throw new ServiceSetupException(msg);
                        }
                    }
                } else {
                    String existingSvcWorkspace = ((Package)loadedNode.getPackage()).getWorkspaceId();
                    if (!existingSvcWorkspace.equals(currentWorkspaceId) && (
                            !currentWorkspaceId.equals("_ROOT") || !Strings.isEmpty(existingSvcWorkspace))) {
                        String msg = MessageFormat.format(BundleUtil.getString(multiWorkspaceBundle, "184.13"), new Object[] { svc.getNSName(), currentWorkspaceId, existingSvcWorkspace });
                        throw new ServiceSetupException(msg);
                    }
                }
            }
            // If another package owns the name, registration fails and the failure is rethrown.
            // The same package with a different service type also fails. With the same type, the
            // old service is deleted before the new one is put.
            if (loadedNode != null) {
                Package pkg2 = (Package)loadedNode.getPackage();
                if (!pkg.getName().equals(pkg2.getName())) {
                    floatup = true;
                    throw new ServiceSetupException(ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.SVC_ALREADY_REGISTERED, "", pkg2.getName());
                }
                if (bs != null) {
                    if (!svc.getServiceType().equals(bs.getServiceType())) {
                        floatup = true;
                        Object[] args = { svc, pkg2.getName() };
                        throw new ServiceSetupException(ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.SVC_NAME_ALREADY_USED, "", args);
                    }
                    try {
                        Namespace.current().deleteNode(bs.getNSName(), false, null);
                    } catch (Exception e) {
                        throw new ServiceSetupException(e);
                    }
                }
            }

            // Overrides apply to user services, and to system services only when they are hybrid.
            // An applied override forces commitToDisk, so the changed settings are saved with the
            // service.
            if (MapUtils.isNotEmpty(this.dynamicServicesProperties) &&
                    this.dynamicServicesProperties.containsKey(svc.getNSName().getFullName()) && (
                    !svc.isSystemService() || ILiveUtil.isHybridService(svc.getNSName().getFullName()))) {
                boolean servicePropertiesUpdated = updateDynamicServiceProperties(svc);
                if (servicePropertiesUpdated)
                    commitToDisk = true;
            }
            try {
                Namespace.current().putNode(svc, false, pkg);
            } catch (Exception e) {
                throw new ServiceSetupException(e);
            }
            if (commitToDisk)
                pkg.setServiceInfo(svc.getNSName(), svc);
            // Java services are validated only when lazy evaluation is off and validate is
            // requested; under lazy evaluation only their ACL is initialized. Flow services are
            // saved when committing and validated when requested.
            if (svc.getServiceType().isJavaService()) {
                if (!Server.isLazyEval() && validate) {
                    ((JavaService)svc).validate();
                } else if (Server.isLazyEval()) {
                    svc.initAcl();
                }
            } else if (svc.getServiceType().isFlowService()) {
                if (commitToDisk)
                    FlowManager.saveFlow(svc);
                if (validate)
                    ((FlowSvcImpl)svc).validate();
            }
            pkgstate.setLoaded(svc.getNSName());
        } catch (Error err) {
            String msg = err.getMessage();
            if (msg == null)
                msg = err.toString();
            String locMsg = err.getLocalizedMessage();
            if (locMsg == null)
                locMsg = msg;
            JournalLogger.logError(2, 26, svc.getNSName().toString(), locMsg);
            svc.setAvailable(false);
            svc.setLoadErr(locMsg);
            pkgstate.setNotLoaded(svc.getNSName(), locMsg);
        } catch (ServiceSetupException sse) {
            Server.logError((Throwable)sse);
            JournalLogger.logError(2, 26, svc.getNSName().toString(), sse.getLocalizedMessage());
            svc.setAvailable(false);
            svc.setLoadErr(sse.getMessage());
            pkgstate.setNotLoaded(svc.getNSName(), sse);
            if (floatup)
                throw new ServiceSetupException(sse);
        }
    }

    // Disables a package, or with disableDependents calls disablePackage without dependents for
    // each enabled package of its predecessor set, in reverse load order. It returns false when
    // the lock cannot be taken, writing a failure entry to the security log when that is enabled.
    public boolean disablePackage(String pkgName, boolean disableDependents, boolean isLogical) {
        Vector<String> allPreds = new Vector();
        if (disableDependents)
            PackageManager.getAllPredecessors(pkgName, allPreds);
        if (!lockPackages(pkgName, allPreds)) {
            if (AuditLogManager.isSecurityLogEnabled())
                AuditLogManager.securityLog("PACKAGES", "119", "FAILURE", new Object[] { pkgName });
            return false;
        }
        try {
            if (disableDependents) {
                String[] order = getLoadOrder();
                for (int i = order.length - 1; i >= 0; i--) {
                    if (allPreds.contains(order[i]) && PackageManager
                            .getPackage(order[i]).getState().isEnabled())
                        disablePackage(order[i], false, isLogical);
                }
            } else {
                JournalLogger.logDebugPlus(0, 34, 28, pkgName);
                Package pkg = PackageManager.getPackage(pkgName);
                PackageState pkgstate = pkg.getState();
                // During a forced quiesce, the shutdown services share the quiesce timeout;
                // otherwise they run without a limit.
                QuiesceParams quiesceParams = QuiesceModeManager.getInstance().getQuiesceParams();
                if (quiesceParams != null && quiesceParams
                        .isQuiescing() && quiesceParams
                        .isForce()) {
                    runShutdownServicesUntilTimeout(pkg, quiesceParams
                            .getTimeout());
                } else {
                    runShutdownServices(pkg);
                }
                // The flush releases node locks because removeLocks is true, but the package stays
                // in the namespace in a disabled state.
                flushPackage(pkg, false, true, Namespace.current().getNodes(pkg));
                if (pkg != null) {
                    pkgstate.setEnabled(false);
                    PackageLicenseManager.setPackageState(pkgName, pkgstate);
                }
                Manifest man = pkg.getManifest();
                man.setEnabled(false);
                // A logical disable changes only the in-memory state and manifest; the
                // configuration is not saved.
                if (!isLogical)
                    PackageManager.savePackageConfiguration(pkg);
                PackageManager.quiesceHandler.removeEnabledPackage(pkgName);
            }
        } finally {
            // Unlocking, password manager cleanup and whitelist removal always run. A whitelist
            // removal error is ignored.
            unlockPackages(pkgName, allPreds);
            OutboundPasswordAdministrator.removePkgPassMan(pkgName);
            try {
                File whiteListfile = new File(Server.getResources().getPackageConfigDir(pkgName), "whitelistclasses.xml");
                if (whiteListfile.exists())
                    WhiteListClassChecker.remove(whiteListfile);
            } catch (Exception exception) {}
        }
        if (AuditLogManager.isSecurityLogEnabled())
            AuditLogManager.securityLog("PACKAGES", "120", "SUCCESS", new Object[] { pkgName });
        return true;
    }

    // Unregisters the nodes of an enabled package in reverse sort order, except for WmRoot and
    // WmPublic. Nodes owned by another package are skipped, and a failure on one node is logged
    // without stopping the rest.
    void unregisterPackageNodes(Package pkg) {
        Package p = pkg;
        if (p.getName().equals("WmRoot"))
            return;
        if (p.getName().equals("WmPublic"))
            return;
        if (p != null && p.getState().isEnabled()) {
            Vector nodes = Namespace.current().getNodes(p);
            if (nodes == null)
                return;
            orderNodes(nodes);
            for (int j = nodes.size() - 1; j >= 0; j--) {
                NSNode node = (NSNode)nodes.elementAt(j);
                if (node != null)
                    if (node.getPackage() != null)
                        if (node.getPackage().getName() != null)
                            if (p.getName().equals(node.getPackage().getName())) {
                                try {
                                    node.unregister();
                                } catch (Exception ex) {
                                    JournalLogger.logError(43, 28, node, ex.getLocalizedMessage());
                                }
                            }
            }
        }
    }

    // Runs every enabled package's shutdown services and unregisters its nodes, in reverse load
    // order, so dependants shut down before the packages they rely on.
    public void runShutdownServices() {
        String[] pkgs = getLoadOrder();
        for (int i = pkgs.length - 1; i >= 0; i--) {
            Package p = PackageManager.getPackage(pkgs[i]);
            if (p != null && p.getState().isEnabled()) {
                runShutdownServices(p);
                unregisterPackageNodes(p);
            }
        }
    }

    // Does nothing for a package that is null, disabled, or has neither loaded nodes nor warnings.
    // Each listed shutdown service runs in an Administrator session, and one whose name does not
    // resolve to a service of this package (compared ignoring case) is logged and skipped. The
    // package's keystores are unloaded last.
    public void runShutdownServices(Package pkg) {
        if (pkg == null || !pkg.getState().isEnabled() || (pkg.getState().getLoadOkCount() < 1 &&
                pkg.getState().getLoadWarningCount() < 1))
            return;
        Session ssn = new Session("startup", 0L, "Administrator");
        ssn.setUser(UserManager.adminUser);
        Vector finalizers = pkg.getShutdownServices();
        if (finalizers != null)
            for (int i = 0; i < finalizers.size(); i++) {
                String sn = (String)finalizers.elementAt(i);
                BaseService se = Namespace.getService(NSName.create(sn));
                if (se == null || !se.getPackageName().equalsIgnoreCase(pkg.getName())) {
                    JournalLogger.logError(17, 28, pkg.getName(), sn);
                    continue;
                }
                JournalLogger.logInfo(15, 28, pkg.getName(), sn);
                try {
                    SessionInvoke sessInv = new SessionInvoke(ssn, UserManager.adminUser, se.getNSName(), null, true);
                    sessInv.setWorkspaceId(InvokeState.getCurrentState().getWorkspaceIdOrRoot());
                    // The service's $error output is read and then ignored; only thrown exceptions
                    // are logged.
                    ssn.invoke(sessInv).getString("$error");
                } catch (Exception e) {
                    PackageManager.logError(e);
                    JournalLogger.logError(16, 28, e.toString());
                }
            }
        try {
            ISKeyStoreManager.getInstance().unLoadPackageStores(pkg.getName());
        } catch (Exception e) {
            JournalLogger.logError(63, 28, pkg.getName());
            Server.logError(e);
        }
    }

    // Like runShutdownServices, but every shutdown service shares one deadline of timeout
    // milliseconds. Example: with 10000 ms, a first service taking 7000 ms leaves about 3000 ms
    // for the next. Once no time is left, each remaining service is logged and not run. A null
    // result from an invoke is logged.
    private void runShutdownServicesUntilTimeout(Package pkg, long timeout) {
        if (pkg == null || !pkg.getState().isEnabled() || (pkg.getState().getLoadOkCount() < 1 &&
                pkg.getState().getLoadWarningCount() < 1))
            return;
        Session ssn = new Session("startup", 0L, "Administrator");
        ssn.setUser(UserManager.adminUser);
        Vector finalizers = pkg.getShutdownServices();
        if (finalizers != null) {
            long startTime = System.currentTimeMillis();
            long endTime = startTime + timeout;
            for (int i = 0; i < finalizers.size(); i++) {
                long thisTimeout = endTime - System.currentTimeMillis();
                String sn = (String)finalizers.elementAt(i);
                if (thisTimeout > 0L) {
                    BaseService se = Namespace.getService(NSName.create(sn));
                    if (se == null || !se.getPackageName().equalsIgnoreCase(pkg.getName())) {
                        JournalLogger.logError(17, 28, pkg.getName(), sn);
                        continue;
                    }
                    JournalLogger.logInfo(15, 28, pkg.getName(), sn);
                    try {
                        SessionInvoke sessInv = new SessionInvoke(ssn, UserManager.adminUser, se.getNSName(), null, true);
                        sessInv.setWorkspaceId(InvokeState.getCurrentState().getWorkspaceIdOrRoot());
                        Values output = ssn.invoke(sessInv, thisTimeout);
                        if (output == null)
                            JournalLogger.logError(516, 145, new Object[] { se.getNSName(), pkg.getName() });
                    } catch (Exception e) {
                        PackageManager.logError(e);
                        JournalLogger.logError(16, 28, e.toString());
                    }
                    continue;
                }
                JournalLogger.logError(514, 145, new Object[] { pkg.getName(), sn });
            }
        }
        try {
            ISKeyStoreManager.getInstance().unLoadPackageStores(pkg.getName());
        } catch (Exception e) {
            JournalLogger.logError(63, 28, pkg.getName());
            Server.logError(e);
        }
    }

    // Returns the cached manifest without touching the disk, or null when none is cached.
    Manifest getLoadedManifest(String pkg) {
        return this.gManifests.get(pkg);
    }

    static {
        // The deploy set starts null until getPackagesToDeploy fills it. A missing bundle makes
        // class initialization fail.
        WorkspacePackageManager.pkgsToDeploy = null;
        WorkspacePackageManager.multiWorkspaceBundle = ResourceBundle.getBundle("com.wm.resources.MultiWorkspaceBundle");
    }
}
