/*
 * Computes a package load order from the dependencies in the package manifests, then loads the
 * packages on a fixed-size thread pool, starting each one once every package it requires has
 * loaded. getLoadOrder builds two dependency graphs from the manifests. pkgGraphStartup is kept
 * unchanged for coordinating the load, while a second copy is consumed by a topological sort that
 * decides the order and which packages stay enabled. The ordered names are split into
 * systemPackages and userPackages, and loadPackages then gives each enabled package with
 * requirements a CountDownLatch sized to those requirements. Pool tasks count down the latches of
 * dependent packages after each load, while the calling thread waits on a package's latch before
 * submitting it, and it finishes all system packages before dispatching user packages.
 */
package com.wm.app.b2b.server.packageLoader;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.pool.ThreadPool;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public class ParallelPackageLoader extends AbstractPackageLoader {

    /**
     * Built with the same minimum and maximum size, so the thread count is fixed for the loader's
     * lifetime; loadPackagesParallely releases its threads after both package lists finish.
     */
    protected ThreadPool tp;
    /**
     * In these graphs a node's successors are the packages it requires, and its predecessors are
     * the packages that require it.
     */
    protected Hashtable<String, GraphNode> pkgGraphStartup;
    /**
     * Keyed by package name; each latch starts at the number of the package's in-workspace
     * requirements and reaches zero once all of them have loaded.
     */
    protected ConcurrentHashMap<String, CountDownLatch> packageLoadedStatusMap = new ConcurrentHashMap<>();
    /**
     * Both lists are consumed from the front by loadPackagesList, so they are empty after a
     * parallel load; loadPackages resets empty lists to null so that getLoadOrder fills them
     * again.
     */
    protected LinkedList<String> systemPackages;
    protected LinkedList<String> userPackages;

    public ParallelPackageLoader() {
        int tPoolSize = 1;
        try {
            // Any parse failure, such as a non-numeric property value, falls back to the default
            // thread count; for example a property of 4 gives a pool of exactly 4 threads.
            tPoolSize = Integer.parseInt(System.getProperty(PackageLoaderFactory.KEY_PACKAGE_PARALLEL_THREADS, PackageLoaderFactory.DEFAULT_VALUE_PARALLEL_PACKAGE_THREADS));

        } catch (Exception e) {
            tPoolSize = Integer.parseInt(PackageLoaderFactory.DEFAULT_VALUE_PARALLEL_PACKAGE_THREADS);
        }
        this.tp = new ThreadPool(tPoolSize, tPoolSize, "Thread Pool for loading packages.");
    }

    /**
     * Attempts to sort the graph topologically.
     *
     * @param gManifests manifests of the packages to order
     * @return array of packages ordered by load order
     */
    @Override
    public String[] getLoadOrder(Hashtable<String, Manifest> gManifests) {
        List<GraphNode> gNodesWithNoDeps = new LinkedList<>();
        Values gLoadable = new Values(gManifests.size());
        // The startup graph is built only when it has been cleared, which loadPackages does, so it
        // reflects the manifests at the start of a load and is never changed by the sort below.
        if (pkgGraphStartup == null) {
            pkgGraphStartup = makeGraph(gManifests, gNodesWithNoDeps);
            printLogDebugPlus("Package startup graph " + (pkgGraphStartup == null ? "empty" : pkgGraphStartup.toString()));
        }
        // This second graph is consumed by the sort, which removes satisfied edges; both makeGraph
        // calls append to gNodesWithNoDeps, the sort's starting set.
        Hashtable<String, GraphNode> gHasPrereqs = makeGraph(gManifests, gNodesWithNoDeps);

        // Only sort the nodes with no dependencies
        sortTopologically(gHasPrereqs, gManifests, gLoadable, gNodesWithNoDeps);

        // Validation check
        Enumeration<String> e = gHasPrereqs.keys();
        // After the sort, a node that still has successors had at least one requirement that the
        // sort could not satisfy; nodes with none left were already placed by the sort and are
        // skipped.
        while (e.hasMoreElements()) { 
            String key = (String) e.nextElement();  
            Manifest man = (Manifest) gManifests.get(key);
            GraphNode n = gHasPrereqs.get(key);
            String[] successors = PackageManager.getSuccessors(gHasPrereqs, n.getName());
            if (successors == null || successors.length == 0)
                continue;
            // A package stays enabled only when every one of its requirements came from the ROOT
            // workspace or was met by the sort in this workspace. For example, with 2 requires
            // that both resolve through getRootManifest, successorFromRoot is 2, which equals
            // v.size().
            boolean disableMan = true;
            // A missing or already disabled manifest leaves disableMan true, so that package is
            // disabled.
            if (man != null && man.isEnabled()) {
                Vector v = (Vector) man.getRequires();
                PackageManager.getPackage(key);
                int successorFromRoot = 0;
                if (v != null) {
                    for (int i = 0; i < v.size(); i++) {
                        Manifest.Requires mr = (Manifest.Requires) v.elementAt(i);
                        String reqPackageName = mr.getPackage();
                        Manifest reqPkgManifest = (Manifest) gManifests.get(reqPackageName);
                        boolean fromRoot = false;
                        if (Server.isMultiWorkspace && reqPkgManifest == null) {
                            reqPkgManifest = PackageManager.getRootManifest(reqPackageName);
                            if (reqPkgManifest != null) {
                                successorFromRoot++;
                                fromRoot = true;
                            }
                        }
                        // A failed requirement records an error on the package and is not counted,
                        // so the count cannot reach v.size() and the package is disabled.
                        if (!fromRoot && !properRequiredManifest(mr, reqPkgManifest)) {
                            String reqVersion = mr.getVersion() == null ? "" : mr.getVersion().trim();
                            JournalLogger.logInfo(7, 28, reqPackageName, reqVersion);
                            man.setError("Entire package is not loaded", "Requires " + reqPackageName + " (Version " + reqVersion + ") which is not loaded or enabled");
                        } else if (!fromRoot && !Arrays.asList(successors).contains(reqPackageName)) {
                            successorFromRoot++;
                        }
                    }
                    if (successorFromRoot == v.size())
                        disableMan = false;
                }
            }
            if (disableMan) {
                JournalLogger.logCritical(6, 28, key);
                man.setEnabled(false);
            }
            // Unresolved packages, whether still enabled or now disabled, are still added to
            // gLoadable so that they appear in the returned order.
            gLoadable.put(key, man.getVersion());
            gManifests.put(key, man);
        }
        String[] packagesInOrder = (String[]) gLoadable.getValueKeys();

        // Adjust according to System Packages
        gLoadable = null;
        gHasPrereqs = null;
        gNodesWithNoDeps = null;

        LinkedList<String> s = new LinkedList<String>();
        LinkedList<String> u = new LinkedList<String>();
        boolean isValid = true;
        String[] rqdPkgNames = null;
        String rqdPkgName = null;
        Manifest manifest;
        // A system package is kept only if every package it requires is present here and is itself
        // a system package; otherwise it is logged and left out of both lists. For example, a
        // system package that requires a user package is dropped from the load order.
        for (String pkgName : packagesInOrder) {
            manifest = gManifests.get(pkgName);
            if (manifest != null) {
                if (manifest.isSystemPkg()) {
                    // Reset for each system package, because the inner loop may have left it false
                    // for the previous one.
                    isValid = true;
                    // Check if the required packages exist and are system packages
                    rqdPkgNames = manifest.getRequiredPackageNames();
                    //System package can also have requires
                    if (rqdPkgNames != null && rqdPkgNames.length > 0) {
                        int count = rqdPkgNames.length;
                        for (int index = 0; index < count && isValid; index++) {
                            rqdPkgName = rqdPkgNames[index];
                            manifest = gManifests.get(rqdPkgName);
                            isValid = (manifest != null && manifest.isSystemPkg());

                        }
                    }

                    //A valid system package will have all of its required package
                    //placed before it.
                    if (isValid) {
                        s.add(pkgName);
                    } else {
                        JournalLogger.logError(61, 28, pkgName);
                    }
                } else {
                    u.add(pkgName);
                }
            }
        }

        // Ensure that ROOT is the first package
        InvokeState state = InvokeState.getCurrentState();
        // The calling thread gets an InvokeState if it has none, so that the workspace can be
        // read.
        if (state == null) {
            state = new InvokeState();
            InvokeState.setCurrentState(state);
        }
        String workspaceId = state.getWorkspaceIdOrRoot();
        // Only in the root workspace are ROOT and PUB forced to the front; removing them first
        // keeps a single copy of each, and the two addFirst calls leave ROOT ahead of PUB.
        if ("_ROOT".equals(workspaceId)) {
            //  ROOT and PUB will be the very first packages to load
            s.remove(PackageManager.ROOT_PKGNAME);
            s.remove(PackageManager.PUBLIC_PKGNAME);
            s.addFirst(PackageManager.PUBLIC_PKGNAME);
            s.addFirst(PackageManager.ROOT_PKGNAME);
        }

        // The lists are filled only when null, which happens on the first call or after
        // loadPackages has reset lists that a previous load emptied.
        if (systemPackages == null) {
            systemPackages = new LinkedList<>();
            systemPackages.addAll(s);
        }
        if (userPackages == null) {
            userPackages = new LinkedList<>();
            userPackages.addAll(u);
        }
        // The result holds system packages first and user packages after them, each group in
        // sorted order.
        s.addAll(u);
        String[] loadOrder = s.toArray(new String[0]);
        return loadOrder;
    }

    @Override
    public Hashtable<String, GraphNode> makeGraph(Hashtable<String, Manifest> gManifests, List<GraphNode> gNodesWithNoDeps) {
        // For each requirement, current gains the required package as a successor and the required
        // node gains current as a predecessor.
        Hashtable<String, GraphNode> hasPrereqs = new Hashtable<>(gManifests.size()); 
        for (Enumeration<String> en = gManifests.keys(); en.hasMoreElements();) { 
            String key = en.nextElement();
            Manifest manifest = gManifests.get(key);
            Vector pr = manifest.getRequires();
            int noOfSucessors = pr == null ? 0 : pr.size();
            // The node may already exist because an earlier manifest required this package.
            GraphNode current = hasPrereqs.get(key);
            if (current == null) {
                current = new GraphNode(key, manifest.getVersion());
                hasPrereqs.put(key, current);
            }
            // Packages with no requirements form the starting set of the sort.
            if (noOfSucessors == 0)
                gNodesWithNoDeps.add(current);
            if (pr != null) {
                for (int j = 0; j < noOfSucessors; j++) {
                    Manifest.Requires mr = (Manifest.Requires)pr.elementAt(j);
                    String pkg = mr.getPackage();  
                    // Used only when the required package cannot be found in this workspace or,
                    // under multiple workspaces, in ROOT.
                    String version = "1.0";
                    boolean containsPkg = gManifests.containsKey(pkg);
                    Manifest reqManifest = gManifests.get(pkg);
                    boolean fromRootWorkspace = false;
                    // Under multiple workspaces, a requirement missing from this workspace is
                    // looked up in the ROOT workspace, and the requiring package is added to the
                    // starting set whether or not the lookup finds it.
                    if (Server.isMultiWorkspace && !containsPkg) {
                        // MWS is active and user has OWS; so we need to check the ROOT workspace for packages
                         reqManifest = PackageManager.getRootManifest(pkg);
                         containsPkg = (reqManifest != null);
                         fromRootWorkspace = containsPkg;
                         gNodesWithNoDeps.add(current);
                    }
                    if(containsPkg) {
                        version = reqManifest.getVersion();
                    }
                    GraphNode n = hasPrereqs.get(pkg);  
                    if (n == null) { 
                        n = new GraphNode(pkg, version); 
                        // A node for a ROOT-workspace package is kept out of the graph, so it is
                        // never sorted or validated here, but its name is still recorded on
                        // current as a successor.
                        if (!fromRootWorkspace) { 
                            hasPrereqs.put(pkg, n); 
                        }    
                    }
                    // The edge is recorded even when the required package was not found, so that
                    // requirement stays as an unresolved successor after the sort.
                    n.addPreDecessor(current.getName());
                    current.addSuccessor(n.getName());
                }
            }
        }
        return hasPrereqs;
    }

    /**
     * Kahn-style sort: a package becomes ready once all its successor edges have been removed, and
     * is then appended to the order and used to release the packages that require it.
     */
    private void sortTopologically(Hashtable<String, GraphNode> gHasPrereqs, Hashtable<String, Manifest> m, Values gLoadable, List<GraphNode> gNodesWithNoDeps) {
        LinkedList<String> sorted = new LinkedList<>();
        Vector<String> S = new Vector<>();
        String[] pre = null, succ = null; 
        String nodeName = null;
        int i;
        for (i = 0; i < gNodesWithNoDeps.size(); i++) { 
            GraphNode graphNode = (GraphNode) gNodesWithNoDeps.get(i); 
            S.addElement(graphNode.getName());
        }
        while(!S.isEmpty()) {
            // remove n from S and add to the end of a list
            nodeName = S.remove(0);
            sorted.addLast(nodeName);
            // The predecessors are the packages that require nodeName; each one may now drop its
            // edge to nodeName.
            pre = PackageManager.getPredecessors(gHasPrereqs, nodeName);
            if (pre == null)
                continue;
            // for each predecessor of n
            for (String pr : pre) {
                // remove the edge from n to m
                GraphNode n = (GraphNode)gHasPrereqs.get(pr);
                Manifest manifest = m.get(pr);
                // Looks up the version this dependent requires of nodeName; reqVersion stays null
                // if nodeName is not among its requires.
                Vector requires = manifest.getRequires();
                int noOfSucessors = requires == null ? 0 : requires.size();
                Manifest.Requires mr = null;
                String reqVersion = null;
                if (requires != null) {
                    for (int j = 0; j < noOfSucessors; j++) {
                        mr = (Manifest.Requires) requires.elementAt(j);
                        if (nodeName.equals(mr.getPackage())) {
                            reqVersion = mr.getVersion();
                            break;
                        }
                    }
                }
                Manifest man = m.get(nodeName);
                //When MWS is active and user has OWS; 
                //so we need to check the ROOT workspace for packages
                Manifest reqManifest = man;
                // A package that only the ROOT workspace provides is checked against the ROOT
                // manifest.
                if(Server.isMultiWorkspace && reqManifest == null) {
                    reqManifest = PackageManager.getRootManifest(nodeName);
                }
                // The edge is removed only when the required manifest exists, is enabled and
                // satisfies the required version; otherwise the dependent keeps a successor, never
                // enters S, and is left to the validation pass.
                if( reqManifest != null && reqManifest.isEnabled() && PackageManager.checkDependencyVersion(reqVersion, reqManifest.getVersion())) {
                    n.removeSuccessor(nodeName);
                    n = (GraphNode)gHasPrereqs.get(nodeName);
                    n.removePredecessor(pr);
                }
                // if x has no other incoming edges then insert x into S
                succ = PackageManager.getSuccessors(gHasPrereqs, pr);
                // The contains check stops a dependent from being queued twice when several of its
                // requirements resolve.
                if (succ == null || succ.length == 0) {
                    if (!S.contains(pr)) {
                        S.addElement(pr);
                    }
                }    
            }
        }
        // The sorted order is copied into gLoadable, together with each node's version from the
        // graph.
        for (Iterator<String> iter = sorted.iterator(); iter.hasNext(); ) { 
            nodeName = (String) iter.next();
            GraphNode node = gHasPrereqs.get(nodeName);
            gLoadable.put(nodeName, node.getVersion());
        }
    }

    @Override
    public void loadPackages(Hashtable<String, Manifest> manifests, boolean isSafeBoot, boolean offline) {
        long time = System.currentTimeMillis();

        // Nullify local system and user packages lists if they are empty
        if ((systemPackages != null) && (systemPackages.isEmpty())) {
            systemPackages = null;
        }
        if ((userPackages != null) && (userPackages.isEmpty())) {
            userPackages = null;
        }

        // Ensure that the package graphs are invalidated at the start and end of this method
        clearPackageGraphs(); 
        // Clearing here forces getLoadOrder to rebuild pkgGraphStartup from the current manifests.
        printLogDebugPlus("Clearing package loaded status map and package startup graph before loading packages.");

        String[] loadOrder = getLoadOrder(manifests);
        printLogDebugPlus("package load order " + Arrays.toString(loadOrder));

        // Each enabled package with requirements gets one latch counting those requirements; for
        // example, if A requires B and C and both are in this workspace, A's latch starts at 2.
        for (String pkg : loadOrder) {
            String[] successors = PackageManager.getSuccessors(pkgGraphStartup, pkg);
            if ((manifests.get(pkg)) != null && (manifests.get(pkg)).isEnabled()) {
                if (successors != null && successors.length > 0) {
                    // Requirements served by the ROOT workspace are not in manifests and are not
                    // loaded here, so they never count down and are left out. For example, if A
                    // requires local B and ROOT-only R, its latch starts at 1; if all of A's
                    // requirements come from ROOT it gets no latch and is submitted without
                    // waiting.
                    if (Server.isMultiWorkspace) {
                        int localSuccessors = 0;
                        for (String successor : successors) {
                            // if successor is not in currentWS and currentWS is OWS and successor is in ROOT WS, then it is from ROOT. So skip counting it in packageLoadedStatusMap
                            if (manifests.get(successor) != null) {
                                localSuccessors++;
                            }
                        }
                        // An existing latch is never replaced.
                        if (localSuccessors > 0 && (packageLoadedStatusMap.get(pkg)) == null) {
                            packageLoadedStatusMap.put(pkg, new CountDownLatch(localSuccessors));
                        }
                    } else {
                        if (packageLoadedStatusMap.get(pkg) == null) {
                            packageLoadedStatusMap.put(pkg, new CountDownLatch(successors.length));
                        }
                    }
                }
            }
        }

        printLogDebugPlus("printing packageLoadedStatusMap---");
        packageLoadedStatusMap.forEach((key, value)-> printLogDebugPlus("packageName " + key + " latchCount " + (value == null ? "empty" : value.getCount())));

        // Safe boot loads only ROOT and Admin, on the calling thread, and leaves the latches
        // unused.
        if (isSafeBoot) {
            // For safe boot, load the ROOT package and the Admin package.
            PackageManager.loadPackage(PackageManager.ROOT_PKGNAME, false, false);
            // Safe boot always loads Admin
            PackageManager.loadPackage(PackageManager.ADMIN_PKGNAME, false, false);
        }
        else {
            loadPackagesParallely();
        }

        time = System.currentTimeMillis() - time;
        
        // Don't run services if server is starting offline
        if (!offline) {
            // By this point the parallel load has finished, because loadPackagesParallely waits
            // for the pool to go idle.
            PackageManager.runStartupServices();
            PackageManager.runAdminServices(loadOrder); 
        }

        // Ensure that the package graphs are invalidated at the start and end of this method
        clearPackageGraphs();
    }

    // Ensure that the package graphs are invalidated at the start and end of this method
    private void clearPackageGraphs() {
        // The package lists are left alone here; loadPackages resets them separately at its start
        // when they are empty.
        pkgGraphStartup = null;
        packageLoadedStatusMap.clear();
    }

    private void loadPackagesParallely() {
        /**
         * make sure root loads first ,before loading system/user packages 
         */
        /** 
         * when the current workspace is "_ROOT", packages are loaded in the following sequence
         * 1. root 
         * 2. pub 
         * 3. rest of system pkgs 
         * 4. user pkgs 
         */

        InvokeState state = InvokeState.getCurrentState();
        if (state == null) {
            state = new InvokeState();
            InvokeState.setCurrentState(state);
        }
        String workspaceId = state.getWorkspaceIdOrRoot();
        // ROOT and PUB are loaded synchronously on the calling thread and removed from the list so
        // they are not submitted again; countDown then releases the packages that require them.
        if ("_ROOT".equals(workspaceId)) {
            systemPackages.remove(PackageManager.ROOT_PKGNAME);
            PackageManager.loadPackage(PackageManager.ROOT_PKGNAME, false, false);
            countDown(PackageManager.ROOT_PKGNAME);

            systemPackages.remove(PackageManager.PUBLIC_PKGNAME);
            PackageManager.loadPackage(PackageManager.PUBLIC_PKGNAME, false, false);
            countDown(PackageManager.PUBLIC_PKGNAME);
        }
        // Waiting for the pool to go idle between the lists ensures every system package has
        // finished loading before any user package is dispatched.
        loadPackagesList(systemPackages);
        tp.waitIdle(); 
        loadPackagesList(userPackages);
        tp.waitIdle();
        // The pool threads are released only after both lists have drained.
        tp.releaseAll();
    }

    private void countDown(String pkgName) {
        CountDownLatch latch = null;
        // For each package that requires pkgName, its latch is decremented once; for example, if A
        // requires B and C, A's latch goes from 2 to 1 after B loads. Packages without a latch,
        // such as disabled ones, are skipped.
        String[] predecessors = PackageManager.getPredecessors(pkgGraphStartup, pkgName);
        if (predecessors != null && predecessors.length > 0) {
            // reduce latch counter for all predecessors of this package name
            for (String predecessor: predecessors) {
                latch = packageLoadedStatusMap.get(predecessor);
                if (latch != null) {
                    latch.countDown();
                }
            }
        }
    }
    /**
     * @param pkgsToLoad packages to load, consumed from the front
     */
    private void loadPackagesList(LinkedList<String> pkgsToLoad) {
        // The workspace id is read on the calling thread and handed to each task, because pool
        // threads carry their own InvokeState.
        InvokeState state = InvokeState.getCurrentState();
        String workspaceId = null;
        if (state != null) {
            workspaceId = state.getWorkspaceIdOrRoot();
        }
        Runnable task = null;
        CountDownLatch latch = null;
        while (!pkgsToLoad.isEmpty())  {
            String pkg = pkgsToLoad.removeFirst();
            String[] successors = PackageManager.getSuccessors(pkgGraphStartup, pkg);
            // A package with no requirements in the startup graph is submitted immediately.
            if (successors == null || successors.length == 0) {
                task = createTask(pkg, workspaceId);
                tp.getThread().runTarget(task);
            }
            else {
                // The calling thread blocks until all of this package's requirements have counted
                // down, so dispatch of the rest of the list pauses meanwhile; the requirements sit
                // earlier in the sorted order and were submitted before this package.
                latch = packageLoadedStatusMap.get(pkg);
                if (latch != null) {
                    boolean done = false;
                    while (!done) {
                        // An interrupt is swallowed and the wait is retried, so the package is
                        // never submitted early.
                        try {
                            latch.await();
                            done = true;
                        } catch (InterruptedException e) { }
                    }
                }
                // A package with requirements but no latch, for example a disabled one or one
                // whose requirements all come from ROOT, is submitted without waiting.
                task = createTask(pkg, workspaceId);
                tp.getThread().runTarget(task);
            }
        }
    }

    // Ensure that the correct workspace ID is set in the InvokeState
    private Runnable createTask(String packageName, String workspaceId) {
        return new Runnable() {
            @Override
            public void run() {
                // A pool thread may have no InvokeState yet; one is created before the workspace
                // id is set on it.
                if (InvokeState.getCurrentState() == null) {
                    InvokeState.setCurrentState(new InvokeState());
                }
                InvokeState.getCurrentState().setWorkspaceId(workspaceId);
                PackageManager.loadPackage(packageName, false, false);
                // The count-down happens after loadPackage returns, so dependent packages start
                // only after this load has completed.
                countDown(packageName);
            }
        };
    }

    private static void printLogDebugPlus(String message) {
        // Every message is logged at debug-plus level with a common prefix that identifies the
        // parallel loader.
        JournalLogger.logDebugPlus(9999, 28, "Parallel Package Loader: " + message);
    }
}
