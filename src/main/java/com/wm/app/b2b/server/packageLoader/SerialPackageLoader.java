/*
 * Computes a load order from the dependencies in the package manifests with a count-based
 * topological sort, then loads the packages one after another on the calling thread. makeGraph
 * gives each package a count of its requirements and records, on each required package, the
 * packages whose requirement it satisfies. sortTopologically removes a node whose count is zero
 * and recursively decrements the packages that depend on it. Whatever remains in the graph
 * afterwards is disabled and still listed, and the names are regrouped with system packages ahead
 * of user packages.
 */
package com.wm.app.b2b.server.packageLoader;

import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class SerialPackageLoader extends AbstractPackageLoader {

    /**
     * Sorts the packages topologically, starting with the ROOT package, and
     * returns them in load order with system packages first. Packages that
     * cannot be sorted are disabled.
     */
    @Override
    public String[] getLoadOrder(Hashtable<String, Manifest> gManifests) {
        List<GraphNode> gNodesWithNoDeps = new LinkedList<GraphNode>();
        Values gLoadable = new Values(gManifests.size());
        Hashtable<String, GraphNode> gHasPrereqs = makeGraph(gManifests, gNodesWithNoDeps);
        // ROOT is sorted first when present, so it and every package that becomes ready through it
        // take the first places in the order.
        GraphNode wmRootNode = (GraphNode) gHasPrereqs.get(PackageManager.ROOT_PKGNAME);
        if (wmRootNode != null) {
            sortTopologically(gHasPrereqs, wmRootNode, gLoadable);
            gNodesWithNoDeps.remove(wmRootNode);
        }
        Iterator<GraphNode> iter = gNodesWithNoDeps.iterator();
        while (iter.hasNext()) {
            GraphNode node = (GraphNode) iter.next();
            sortTopologically(gHasPrereqs, node, gLoadable);
        }
        // Sweeps every node still in the graph; sortTopologically removes each one it places, and
        // nodes whose count is not zero stay in the graph.
        for (Enumeration<GraphNode> en = gHasPrereqs.elements(); en.hasMoreElements();) {
            GraphNode node = (GraphNode) en.nextElement();
            if (node != null)
                sortTopologically(gHasPrereqs, node, gLoadable);
        }
        // if there are still some items in the graph, they could not be
        // sorted; all of them are disabled
        Enumeration<String> e = gHasPrereqs.keys();
        // A node left here never reached a count of zero, because one of its requirements was
        // missing, disabled or the wrong version, or because of a cycle; for example, if A
        // requires B and B requires A, both counts stay at 1.
        while (e.hasMoreElements()) { 
            String key = (String) e.nextElement();  
            Manifest man = (Manifest) gManifests.get(key);
            // Only packages that are still enabled get the critical log entry and per-requirement
            // errors; every remaining package is disabled below either way.
            if (man.isEnabled()) {
                JournalLogger.logCritical(6, 28, key);
                Vector v = (Vector) man.getRequires();
                PackageManager.getPackage(key);
                for (int i = 0; i < v.size(); i++) {
                    Manifest.Requires mr = (Manifest.Requires) v.elementAt(i);
                    String reqPackageName = mr.getPackage();
                    Manifest reqPkgManifest = (Manifest) gManifests.get(reqPackageName);
                    if (Server.isMultiWorkspace && reqPkgManifest == null) {
                        reqPkgManifest = PackageManager.getRootManifest(reqPackageName);
                    }
                    // Only the requirements that fail this check get an error, so a disabled
                    // package may list fewer errors than it has requirements.
                    if (!properRequiredManifest(mr, reqPkgManifest)) {
                        String reqVersion = mr.getVersion() == null ? "" : mr.getVersion().trim();
                        JournalLogger.logInfo(7, 28, reqPackageName, reqVersion);
                        man.setError("Entire package is not loaded", "Requires " + reqPackageName + " (Version " + reqVersion + ") which is not loaded or enabled");
                    }
                } // end-for
            }
            man.setEnabled(false); 

            // Disabled packages are still added to gLoadable and therefore appear in the returned
            // order.
            gLoadable.put(key, man.getVersion());
            gManifests.put(key, man);
        }
        String[] packagesInOrder = (String[]) gLoadable.getValueKeys();

        // Adjust according to System Packages
        gLoadable = null;
        gHasPrereqs = null;
        gNodesWithNoDeps = null;

        Vector<String> s = new Vector<String>();
        Vector<String> u = new Vector<String>();

        // The order within each group is kept, with the system group placed first.
        for (String pkgName : packagesInOrder) {
            Manifest manifest = gManifests.get(pkgName);
            if (manifest != null) {
                if (manifest.isSystemPkg())
                    s.add(pkgName);
                else
                    u.add(pkgName);
            }
        }

        s.addAll(u);

        String[] loadOrder = s.toArray(new String[0]);

        return loadOrder;
    }

    /**
     * traverse each manifest package and if an entry is specified as a
     * requirement and check against the known list of loadable packages
     *
     * @param gManifests
     * @return newGraph
     */
    @Override
    public Hashtable<String, GraphNode> makeGraph(Hashtable<String, Manifest> gManifests, List<GraphNode> gNodesWithNoDeps) {
        gNodesWithNoDeps = new LinkedList<GraphNode>();
        Hashtable<String, GraphNode> hasPrereqs = new Hashtable<String, GraphNode>(gManifests.size()); 
        for (Enumeration<String> en = gManifests.keys(); en.hasMoreElements();) { 
            String key = en.nextElement();
            Manifest manifest = gManifests.get(key);
            Vector pr = manifest.getRequires();
            // The count includes requirements whose packages cannot be found, so a package with
            // such a requirement never reaches zero.
            int noOfSucessors = pr == null ? 0 : pr.size();
            GraphNode current = hasPrereqs.get(key);
            if (current == null) {
                current = new GraphNode(key, manifest.getVersion(), noOfSucessors);
                hasPrereqs.put(key, current);
            }
            else {
                // The node may already exist as a placeholder created when an earlier manifest
                // required this package; its count is now set from its own requires.
                current.setCount(noOfSucessors);
            }
            if (noOfSucessors == 0)
                gNodesWithNoDeps.add(current);
            if (pr != null) {
                for (int j = 0; j < noOfSucessors; j++) {
                    Manifest.Requires mr = (Manifest.Requires)pr.elementAt(j);
                    String pkg = mr.getPackage();  
                    boolean containsPkg = gManifests.containsKey(pkg);
                    Manifest reqManifest = gManifests.get(pkg);
                    
                    // Under multiple workspaces, a requirement missing from this workspace is
                    // looked up in the ROOT workspace.
                    if (Server.isMultiWorkspace && !containsPkg) {
                        // MWS is active and user has OWS; so we need to check the ROOT workspace for packages
                         reqManifest = PackageManager.getRootManifest(pkg);
                         containsPkg = (reqManifest != null);
                    }
                    if(containsPkg) {
                        GraphNode n = hasPrereqs.get(pkg);
                        if (n == null) {
                            n = new GraphNode(pkg, reqManifest.getVersion());
                            hasPrereqs.put(pkg, n);
                        }
                        String req = mr.getVersion();
                        // A blank or absent required version accepts any version of the required
                        // package.
                        if (req != null)
                            req = req.trim();
                        boolean match;
                        if (req != null && req.length() > 0)
                            match = PackageManager.checkDependencyVersion(req, (String) n.getVersion());
                        else
                            match = true;
                        // The edge is added only when the version matches and the required
                        // manifest is enabled; without it, this requirement can never decrement
                        // the requiring package's count.
                        if (match) {
                            Manifest m = reqManifest;
                            if (m != null && m.isEnabled())
                                n.addPreDecessor(current.getName());
                        }
                    }
                }
            }
        }
        return hasPrereqs;
    }

    private void sortTopologically(Hashtable<String, GraphNode> gHasPrereqs, GraphNode node, Values gLoadable) {
        // For example, if A requires B, then A has count 1 and B has predecessor list [A]; sorting
        // B places B, drops A's count to 0 and recurses to place A, giving the order B, A.
        if (node.getCount() == 0) {
            gHasPrereqs.remove(node.getName());
            gLoadable.put(node.getName(), node.getVersion());
            List<String> preDecessorList = node.getPredecessorList();
            if (preDecessorList != null) {
                Iterator<String> iter = preDecessorList.iterator();
                while (iter.hasNext()) {
                    GraphNode n = gHasPrereqs.get(iter.next());
                    if (n != null) {
                        n.decreaseCount();
                        sortTopologically(gHasPrereqs, n, gLoadable);
                    }
                }
            }

            node.setPredecessorList(null);
            node = null;
        }
    }

    @Override
    public void loadPackages(Hashtable<String, Manifest> gManifests, boolean isSafeBoot, boolean offline) {
        long time = System.currentTimeMillis();
        String[] packages = getLoadOrder(gManifests);

        if (isSafeBoot) {
            // Safe boot loads only the first package of the order plus Admin.
            PackageManager.loadPackage(packages[0], false, false);
            // Safe boot always loads Admin
            PackageManager.loadPackage(PackageManager.ADMIN_PKGNAME, false, false);
        } else {
            // Each package finishes loading before the next one in the order starts.
            for (int i = 0; i < packages.length; i++)
                PackageManager.loadPackage(packages[i], false, false);
        }
        time = System.currentTimeMillis() - time;
        // Don't run services if server is starting offline
        if (!offline) {
            // Startup and admin services run only after every package load has returned.
            PackageManager.runStartupServices();
            PackageManager.runAdminServices(packages); 
        }
    }
}
