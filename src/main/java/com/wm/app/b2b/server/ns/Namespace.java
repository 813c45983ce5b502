/*
 * Keeps every registered node twice: in a concurrent map by full name, and in a folder tree that
 * hangs from an unnamed root Interface. putNode and deleteNode keep the two in step under a lock
 * on the map. Registering and removing also have side effects: document types enter or leave the
 * event type registry and the id index, triggers register or stop, and provider descriptors deploy
 * or undeploy. With commit or permanent set, the package store is updated as well. Packages sit in
 * a separate insertion-ordered map with its own lock.
 */
package com.wm.app.b2b.server.ns;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.wss.WSStackDeploymentUtils;
import com.wm.data.IData;
import com.wm.lang.ns.EventTypeRegistry;
import com.wm.lang.ns.NSIdIndex;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSJMSTrigger;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSStreamingTrigger;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

/**
 * The server's namespace: every node of the loaded packages by full name, in a tree of folders
 * (Interface nodes) under a root folder, and the loaded packages by name.
 */
public class Namespace extends com.wm.lang.ns.Namespace {

    /** The root namespace; workspaces have their own (NamespaceManager). */
    static final Namespace ns = new Namespace();

    /**
     * Concurrent, so single lookups need no lock. Updates that touch both the map and the tree
     * still synchronize on this map so that they change together.
     */
    private final Map<NSName, NSNode> nodes = new ConcurrentHashMap<>();
    /**
     * Kept in insertion order, so package lists come out in the order packages were added. Every
     * access locks the map because LinkedHashMap is not thread-safe.
     */
    private final Map<String, NSPackage> packages = new LinkedHashMap<>();
    /**
     * The root folder has the empty name. It is never put in the nodes map; getNode returns it for
     * a null or empty name.
     */
    private final Interface root = new Interface(this, NSName.create(""));

    public Namespace() {
    }

    /** The namespace of the current workspace (the root namespace without workspaces). */
    public static Namespace current() {
        return NamespaceManager.getNamespace();
    }

    /** The folder of the name in the current namespace; a null name gives the root folder. */
    public static Interface getInterface(NSName name) {
        // getNode turns a null name into the root, so this returns the root folder. A node of that
        // name that is not a folder gives null.
        NSNode n = current().getNode(name);
        return n instanceof Interface ? (Interface) n : null;
    }

    /** The service of the name in the current namespace, or null. */
    public static BaseService getService(NSName name) {
        // Null is checked here because getNode would otherwise return the root folder, which is
        // not a service.
        NSNode n = name == null ? null : current().getNode(name);
        return n instanceof BaseService ? (BaseService) n : null;
    }

    /** The web service descriptor of the name in the current namespace, or null. */
    public static NSWSDescriptor getWebServiceDescriptor(NSName name) {
        NSNode n = name == null ? null : current().getNode(name);
        return n instanceof NSWSDescriptor ? (NSWSDescriptor) n : null;
    }

    public static List<NSWSDescriptor> getAllWebServiceDescriptors() {
        List<NSWSDescriptor> list = new ArrayList<>();
        // Reads the concurrent map without a lock, so a descriptor added or removed during the
        // scan may or may not appear.
        for (NSNode n : current().nodes.values()) {
            if (n instanceof NSWSDescriptor) {
                list.add((NSWSDescriptor) n);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- nodes

    @Override
    public NSNode getNode(NSName name) {
        // An empty full name also means the root, the same name the root folder was created with.
        if (name == null || name.getFullName().length() == 0) {
            return root;
        }
        return nodes.get(name);
    }

    @Override
    public boolean nodeExists(NSName name) {
        // Unlike getNode, a null name gives false, and the root never counts because it is not in
        // the map.
        return name != null && nodes.containsKey(name);
    }

    public NSInterface getRootNode() {
        return root;
    }

    /** The folder that holds the node, or null for a top-level node. */
    public NSNode getParentNode(NSNode node) {
        if (node == null || node.getNSName() == null) {
            return null;
        }
        // The parent is looked up through getNode, so a parent folder that is not registered gives
        // null.
        NSName parent = node.getNSName().getParent();
        return parent == null ? null : getNode(parent);
    }

    /** The folder that holds the node, for a node or a folder alike. */
    public NSNode getParentForAnyNode(NSNode node) {
        return getParentNode(node);
    }

    /** Registers a node under its own name and package. */
    @Override
    public void putNode(NSNode node) {
        // No commit here: nothing is written to the package store and web service descriptors are
        // not deployed.
        putNode(node, false, node.getPackage());
    }

    /** Registers a service made here (not loaded from a package). */
    public void makeNode(NSService node) {
        putNode(node);
    }

    /** Registers a folder node that belongs to no package. */
    public void registerNode(Interface node) {
        // With a null package, putNode leaves the folder's own package unchanged.
        putNode(node, false, null);
    }

    /**
     * Registers a node under its name, creating the folders above it; with commit the node is also
     * written to its package's store.
     */
    public void putNode(NSNode node, boolean commit, NSPackage pkg) {
        NSName name = node.getNSName();
        // A package passed in only fills an empty one; a node that already has a package keeps it.
        if (pkg != null && node.getPackage() == null) {
            node.setPackage(pkg);
        }
        node.setNamespace(this);
        NSNode replaced = nodes.get(name);
        // When a different trigger object has the same name, the old one is fully deleted first,
        // so its registration ends before the new one registers below. Putting the same object
        // again leaves it running.
        if (isTrigger(replaced) && replaced != node) {
            deleteNode(name); // a trigger saved over its old self: the old one stops first
        }
        synchronized (nodes) {
            // Read again inside the lock, because the trigger deletion above ran outside it.
            NSNode old = nodes.get(name);
            // Each missing ancestor folder is created in turn, top first, and belongs to the
            // node's package.
            Interface parent = folder(name.getParent(), node.getPackage());
            // When a different object is replaced, the old one leaves its folder. If both are
            // folders, the new one takes over the old one's children, so the subtree below stays
            // attached.
            if (old != null && old != node) {
                parent.removeNode(old);
                if (old instanceof NSInterface && node instanceof NSInterface) {
                    ((NSInterface) node).nodes.addAll(((NSInterface) old).nodes);
                }
            }
            nodes.put(name, node);
            parent.addNode(node);
        }
        // Document types are registered as event types and indexed by id on every put, whether
        // committed or not; deleteNode undoes both.
        if (node instanceof NSRecord) {
            EventTypeRegistry.current().register((NSRecord) node);
            NSIdIndex.current().add((NSRecord) node);
        }
        if (node instanceof NSStreamingTrigger) {
            ((NSStreamingTrigger) node).register();
        }
        if (node instanceof NSJMSTrigger) {
            ((NSJMSTrigger) node).register();
        }
        // If the subscription fails, the trigger stays registered in the namespace. The failure is
        // only logged and recorded as an error on the trigger.
        if (node instanceof Trigger) {
            try {
                ((Trigger) node).register();
            } catch (CommException e) {
                JournalLogger.logError(998, 153, "trigger " + name + " did not subscribe: " + e);
                TriggerManager.getDefault().setTriggerError(name.getFullName(),
                        Trigger.ErrorType.PDT_DOES_NOT_EXIST);
            }
        }
        if (commit && node instanceof NSWSDescriptor) {
            webService((NSWSDescriptor) node, true); // saved at run time: the stack serves it as saved
        }
        // Only a Package has a store. A write failure becomes an unchecked IllegalStateException,
        // and the registration already made above is not undone.
        if (commit && node.getPackage() instanceof Package) {
            try {
                ((Package) node.getPackage()).getStore().updateDescription(name, node.getAsData());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The folder of the name, created (with those above it) when missing. */
    private Interface folder(NSName name, NSPackage pkg) {
        // The recursion ends at the root, which is reached when the parent name is null.
        if (name == null) {
            return root;
        }
        NSNode n = nodes.get(name);
        // Any other kind of node already under this name is replaced in the map by a new folder.
        if (n instanceof Interface) {
            return (Interface) n;
        }
        Interface parent = folder(name.getParent(), pkg);
        // Folders created here go straight into the map and the tree, without putNode's side
        // effects. This runs inside putNode's lock.
        Interface ifc = new Interface(this, pkg, name);
        nodes.put(name, ifc);
        parent.addNode(ifc);
        return ifc;
    }

    @Override
    public NSNode deleteNode(NSName name) {
        // The one-argument forms unload: the package store is left untouched.
        return deleteNode(name, false);
    }

    public NSNode deleteNode(NSNode node) {
        return node == null ? null : deleteNode(node.getNSName(), false);
    }

    /**
     * Takes the node (a folder with all below it) out of the namespace; permanent also removes its
     * description from its package's store. Not permanent (unloading), a folder takes out the nodes
     * of its own package below it and stays for those of other packages.
     */
    public NSNode deleteNode(NSName name, boolean permanent) {
        NSNode node;
        // Children are removed recursively while this lock is held; Java locks are reentrant, so
        // the nested calls enter it again.
        synchronized (nodes) {
            node = nodes.get(name);
            if (node == null) {
                return null;
            }
            if (node instanceof NSInterface) {
                for (NSNode child : ((NSInterface) node).getNodes()) {
                    // A permanent delete takes every child. Unloading takes only the children of
                    // the folder's own package: unloading P from a folder that also holds Q's
                    // nodes leaves Q's nodes in place.
                    if (permanent || samePackage(child, node)) {
                        deleteNode(child.getNSName(), permanent);
                    }
                }
                // In that case this call returns null even though some children were removed.
                if (!permanent && ((NSInterface) node).getNodes().length > 0) {
                    return null;
                }
            }
            nodes.remove(name);
            // The parent is found after the node has left the map. A top-level node has no parent,
            // so it is removed from the root instead.
            NSNode parent = getParentNode(node);
            if (parent instanceof NSInterface) {
                ((NSInterface) parent).removeNode(node);
            } else if (name.getParent() == null) {
                root.removeNode(node);
            }
        }
        // The side effects below run outside the lock, once the node is already out of the map and
        // the tree.
        if (node instanceof NSRecord) {
            EventTypeRegistry.current().unregister((NSRecord) node);
            NSIdIndex.current().remove(name);
        }
        if (permanent && node instanceof Trigger) {
            ((Trigger) node).stopTrigger(true); // deleted for good: its subscription goes
        }
        // Each kind of trigger is unregistered on every delete, permanent or not. A Trigger
        // deleted for good has already been stopped just above.
        if (isTrigger(node)) {
            node.unregister(); // stops it as at shutdown; the deleteNode it calls finds the node gone
        }
        // Only a permanent delete undeploys here; unloading does not touch the stack.
        if (permanent && node instanceof NSWSDescriptor) {
            webService((NSWSDescriptor) node, false);
        }
        if (permanent && node.getPackage() instanceof Package) {
            ((Package) node.getPackage()).getStore().deleteDescription(name);
        }
        return node;
    }

    /** Deploys a provider descriptor to the web service stack, or undeploys it, as its package's load and unload do. */
    private static void webService(NSWSDescriptor wsd, boolean deploy) {
        // A deployment failure is logged, not thrown, so putNode and deleteNode carry on.
        try {
            if (deploy) {
                WSStackDeploymentUtils.deployWSDToAxis(wsd);
            } else {
                WSStackDeploymentUtils.undeployWSDFromAxis(wsd);
            }
        } catch (ServiceException e) {
            JournalLogger.logError(9998, 141, e.getMessage());
        }
    }

    private static boolean isTrigger(NSNode node) {
        // The three trigger kinds that putNode registers and deleteNode stops.
        return node instanceof NSStreamingTrigger || node instanceof NSJMSTrigger
                || node instanceof Trigger;
    }

    private static boolean samePackage(NSNode a, NSNode b) {
        NSPackage p = a.getPackage();
        NSPackage q = b.getPackage();
        // The same object, both null, or equal names count as the same package. One null and one
        // not are different packages.
        return p == q || (p != null && q != null && p.getName().equals(q.getName()));
    }

    /** Takes the node out of the namespace if it belongs to the package (any package for null). */
    public NSNode deleteNode(NSName name, boolean permanent, NSPackage pkg) {
        NSNode node = getNode(name);
        // A null pkg matches any node, and a node with no package matches any pkg. Otherwise a
        // different package name returns null without deleting anything.
        if (node == null || (pkg != null && node.getPackage() != null && !pkg.getName().equals(node.getPackage().getName()))) {
            return null;
        }
        return deleteNode(name, permanent);
    }

    /** The nodes of the package, folders before the nodes in them. */
    public Vector getNodes(Package pkg) {
        Vector v = new Vector();
        // Walks the folder tree depth first rather than the map, so the root itself is never
        // listed.
        collect(root, pkg, v);
        return v;
    }

    private void collect(NSInterface ifc, NSPackage pkg, Vector into) {
        for (NSNode n : ifc.getNodes()) {
            NSPackage p = n.getPackage();
            // A null pkg takes every node; otherwise nodes with no package, or a package without a
            // name, are skipped. Folders are descended whether or not they matched, so a package's
            // nodes under another package's folder are still found.
            if (pkg == null || (p != null && p.getName() != null && p.getName().equals(pkg.getName()))) {
                into.add(n);
            }
            if (n instanceof NSInterface) {
                collect((NSInterface) n, pkg, into);
            }
        }
    }

    /** Name ("nsname"), type and package of each node of the type (of every node for a null type). */
    public IData[] getNodeList(NSType filter) {
        List<IData> list = new ArrayList<>();
        // With a null package, every node in the tree is listed before the type filter is applied.
        for (Object o : getNodes(null)) {
            NSNode n = (NSNode) o;
            if (filter == null || filter.equals(n.getNodeTypeObj())) {
                Values v = new Values();
                v.put("nsname", n.getNSName().getFullName());
                // The type is the string form of the node type object, and the package is null for
                // a node without one.
                v.put("type", String.valueOf(n.getNodeTypeObj()));
                v.put("package", n.getPackage() == null ? null : n.getPackage().getName());
                list.add(v);
            }
        }
        return list.toArray(new IData[0]);
    }

    /** The document types that can be published. */
    public Collection<NSRecord> getPublishableDocuments() {
        List<NSRecord> list = new ArrayList<>();
        // Scans the concurrent map without a lock, like getAllWebServiceDescriptors.
        for (NSNode n : nodes.values()) {
            if (n instanceof NSRecord && ((NSRecord) n).isPublishable()) {
                list.add((NSRecord) n);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- packages

    @Override
    public NSPackage getPackage(String name) {
        synchronized (packages) {
            return packages.get(name);
        }
    }

    public void addPackage(NSPackage pkg) {
        synchronized (packages) {
            // A package whose name is already present is replaced, and keeps its original place in
            // the order.
            packages.put(pkg.getName(), pkg);
        }
    }

    public void deletePackage(NSPackage pkg) {
        synchronized (packages) {
            packages.remove(pkg.getName());
        }
    }

    public NSPackage[] getAllPackages() {
        return getAllPackagesAsList().toArray(new Package[0]);
    }

    public List<String> getAllPackagesList() {
        synchronized (packages) {
            // The copy is made under the lock, so callers can iterate it while packages are added
            // or removed.
            return new ArrayList<>(packages.keySet());
        }
    }

    public List<NSPackage> getAllPackagesAsList() {
        synchronized (packages) {
            return new ArrayList<>(packages.values());
        }
    }
}
