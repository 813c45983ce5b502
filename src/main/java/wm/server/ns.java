/*
 * Writes namespace nodes from pipeline data. Each public service resolves the node name, which
 * must lie in a folder, checks the current user's write access through writable, and hands the
 * node's data to save. save chooses one of three paths from the data: a folder ("interface" node
 * type), a service (svc_type present), or any other node built by PackageManager.createNode. A
 * service is replaced by deleting and registering it again, and flow steps given with the data are
 * saved through FlowManager once the service exists. moveNode reuses save with the source
 * service's own values, and it deletes the source only after the target is made.
 */
package wm.server;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.FlowManager;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.WorkspacePackageManager;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.ns.resources.NSLockManagerBundle;
import com.wm.app.b2b.server.streaming.consumer.Trigger;
import com.wm.data.IData;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTV2Descriptor;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.util.Values;

/**
 * The wm.server.ns services: make, replace and delete namespace nodes (folders,
 * services, document types and the other node kinds) in a package, on disk
 * and in the namespace. The pipeline is the node's own data: node_nsName,
 * node_pkg, node_type (svc_type for services) and the node's other pairs. An
 * event trigger makes (or renames) its generated services as it is saved. A user
 * without write access to a node (or, for a new one, to its nearest existing
 * folder) is refused its change.
 */
public class ns {

    private ns() {
    }

    /** Makes a new node. */
    public static void makeNode(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        NSName name = writable(name(p));
        Package pkg = pkg(p);
        // a folder that exists (from another package, or without its description) is made in this package
        if (Namespace.current().nodeExists(name) && !"interface".equals(p.getAsString(NSNode.KEY_NODE_TYPE)))
            throw new ServiceException("Node " + name + " already exists");
        // An existing name reaches this point only for a folder, which save then puts into this
        // package.
        save(pkg, name, p, pipeline);
    }

    /** Replaces a node with the given data (makes it when missing). */
    public static void putNode(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        // There is no existence check, so this service both creates and replaces nodes.
        save(pkg(p), writable(name(p)), p, pipeline);
    }

    /** Deletes a node, with all nodes below it for a folder, from the namespace and the disk. */
    public static void deleteNode(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        NSName name = writable(name(p));
        // Existence is checked after access, so a user without write access is refused before
        // learning whether the node exists.
        if (!Namespace.current().nodeExists(name))
            throw new ServiceException("Node " + name + " does not exist");
        PackageManager.deleteService(name, true);
    }

    /**
     * Moves the service source to the name target, in the package targetpkg (else its own), with
     * its settings and its flow.
     */
    public static void moveNode(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        // String.valueOf keeps a missing source from throwing here; the missing input becomes the
        // name "null".
        NSName source = writable(NSName.create(String.valueOf(p.getAsString("source"))));
        // Only the target must name a folder; write access is checked on both source and target.
        NSName target = writable(inFolder(NSName.create(String.valueOf(p.getAsString("target")))));
        BaseService svc = Namespace.getService(source);
        if (svc == null)
            throw new ServiceException("Service " + source + " does not exist");
        if (Namespace.current().nodeExists(target))
            throw new ServiceException("Node " + target + " already exists");
        String targetPkg = p.getAsString("targetpkg");
        // The service's own node values carry its type and settings into save, so the target is
        // made as the same kind of service.
        Values data = svc.getNodeValues();
        // Without targetpkg, the service stays in its current package.
        data.put(NSNode.KEY_NODE_PKG, targetPkg == null ? svc.getPackageName() : targetPkg);
        if (svc instanceof FlowSvcImpl)
            data.put("flow", ((FlowSvcImpl) svc).getFlowRoot());
        IDataMap d = new IDataMap(data);
        save(pkg(d), target, d, data);
        // The source is deleted only after save succeeds, so a failed move leaves the source in
        // place.
        PackageManager.deleteService(source, true);
    }

    private static void save(Package pkg, NSName name, IDataMap p, IData pipeline) throws ServiceException {
        try {
            String type = p.getAsString(NSNode.KEY_NODE_TYPE);
            // A folder needs only its directory under the package's namespace directory and a
            // namespace entry; none of the other pipeline data is used.
            if ("interface".equals(type)) {
                PackageManager.getNSPath(pkg.getStore().getNSDir(), name, true);
                Namespace.current().putNode(new Interface(Namespace.current(), pkg, name), true, pkg);
                return;
            }
            String svcType = p.getAsString("svc_type");
            if (svcType != null) {
                // An existing service of that name is removed first, so the registration makes it
                // anew.
                if (Namespace.current().nodeExists(name))
                    PackageManager.deleteService(name, false);
                NSServiceType st = NSServiceType.create(svcType, p.getAsString("svc_subtype"));
                // a flow given with the data (the steps of a generated service) goes to its flow.xml, not its node.ndf
                Object flow = p.remove("flow");
                NSService svc = PackageManager.registerService(pkg.getName(), name, false, st, null, null, Values.use(pipeline));
                // A null service from the first registration is retried only for flow services;
                // any other kind fails at the null check below.
                if (svc == null && st.isFlowService()) {
                    // A new flow service first gets its empty flow.xml; the node is then made from the data
                    // (in place of a node that the flow.xml's writing may have loaded).
                    if (Namespace.current().nodeExists(name))
                        PackageManager.deleteService(name, false);
                    svc = PackageManager.registerService(pkg.getName(), name, false, st, null, null, Values.use(pipeline));
                }
                if (svc == null)
                    throw new ServiceException("Service " + name + " could not be made");
                // Steps given as IData are turned into a FlowRoot; a flow value of any other kind
                // is ignored.
                if (svc instanceof FlowSvcImpl && (flow instanceof FlowRoot || flow instanceof IData))
                    FlowManager.saveFlow(pkg, flow instanceof FlowRoot ? (FlowRoot) flow : FlowRoot.createRoot((IData) flow), name);
                return;
            }
            // Every other node type goes through createNode, and a null result means the type is
            // unknown.
            NSNode node = PackageManager.createNode(pkg, name, Values.use(pipeline));
            if (node == null)
                throw new ServiceException("Unknown node type " + type + " for " + name);
            if (node instanceof Trigger) {
                ((Trigger) node).validateForRuntime(); // a trigger its own validation refuses is not saved
                // The node this trigger replaces is passed to createAssets only when it is a
                // trigger; any other kind counts as none.
                NSNode old = Namespace.current().getNode(name);
                ((Trigger) node).createAssets(old instanceof Trigger ? (Trigger) old : null);
            }
            if (node instanceof NSRESTV2Descriptor)
                WorkspacePackageManager.validate((NSRESTV2Descriptor) node);
            // Services are registered as services; every other kind is only put into the
            // namespace.
            if (node instanceof BaseService)
                PackageManager.registerBaseService(pkg, (BaseService) node, true);
            else
                Namespace.current().putNode(node, true, pkg);
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            // Other failures are wrapped, so callers always see a ServiceException.
            throw new ServiceException(e);
        }
    }

    private static NSName name(IDataMap p) throws ServiceException {
        String n = p.getAsString(NSNode.KEY_NODE_NSNAME);
        // Blank names are refused; otherwise the trimmed name is used, so " a.b:c " names a.b:c.
        if (n == null || n.trim().isEmpty())
            throw new ServiceException("Missing required parameter: " + NSNode.KEY_NODE_NSNAME);
        return inFolder(NSName.create(n.trim()));
    }

    /** The name, when it names its folder: a name without one (":x") is refused. */
    private static NSName inFolder(NSName name) throws ServiceException {
        // For example, "a.b:c" has the folder a.b and is kept, while ":c" has no folder and is
        // refused.
        if (name.getInterfaceName() == null)
            throw new ServiceException("Node " + name + " names no folder");
        return name;
    }

    /** The name, when the current user may write its node (a new node: its nearest existing folder); else the lock manager's refusal. */
    private static NSName writable(NSName name) throws ServiceException {
        NSName node = name;
        // Walks up the parents until one exists. For a new a.b:c where only a exists, access is
        // checked on a.
        while (node != null && !Namespace.current().nodeExists(node))
            node = node.getParent();
        // When no ancestor exists, the access check falls back to the name itself.
        if (!ACLManager.writeAcl((node == null ? name : node).getFullName()))
            throw new ServiceException(NSLockManagerBundle.class, NSLockManagerBundle.NS_NO_WRITE_PRIVS, "", name.getFullName());
        return name;
    }

    private static Package pkg(IDataMap p) throws ServiceException {
        String n = p.getAsString(NSNode.KEY_NODE_PKG);
        // A missing node_pkg and an unknown package give the same error.
        Package pkg = n == null ? null : PackageManager.getPackage(n);
        if (pkg == null)
            throw new ServiceException("Package " + n + " does not exist");
        return pkg;
    }
}
