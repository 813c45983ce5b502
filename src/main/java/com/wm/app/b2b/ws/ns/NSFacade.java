/*
 * Adds, updates and removes nodes in the current Namespace together with their saved descriptions.
 * saveNewNSNode refuses an existing name and then takes the update path. updateNSNode first
 * settles the node's package through packageOf and refuses a node that has none. Every call uses
 * Namespace.current() when it runs.
 */
package com.wm.app.b2b.ws.ns;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;

/**
 * Saves, updates and deletes namespace nodes together with their descriptions in their
 * package.
 */
public class NSFacade
{
    /** Adds a node that must not exist yet and saves it in its package. */
    public static void saveNewNSNode(NSNode node) throws Exception
    {
        // The existence check and the later put are separate steps, so this only guards against
        // names already present at the time of the check.
        if (Namespace.current().nodeExists(node.getNSName()))
            throw new IllegalStateException("Node " + node.getNSName() + " already exists.");
        updateNSNode(node);
    }

    /** Puts the node into the namespace and saves its description in its package; a node of no package is refused. */
    public static void updateNSNode(NSNode node) throws Exception
    {
        // The package is settled before anything is written, so a refused node leaves the
        // namespace untouched.
        NSPackage pkg = packageOf(node);
        if (pkg == null)
            throw new IllegalStateException("Node " + node.getNSName() + " is in no package.");
        Namespace.current().putNode(node, true, pkg);
    }

    /** Takes the node out of the namespace and its description out of its package. */
    public static void deleteNSNode(NSNode node) throws Exception
    {
        Namespace.current().deleteNode(node.getNSName(), true);
    }

    public static NSNode getNSNode(String name) throws Exception
    {
        return Namespace.current().getNode(NSName.create(name));
    }

    /** The node's package, the package its description names (node_pkg), or that of the node it replaces. */
    private static NSPackage packageOf(NSNode node)
    {
        if (node.getPackage() != null)
            return node.getPackage();
        // Lookup order: the node's own package first, then the node_pkg name in its data, and only
        // when that name is absent the package of the node already stored under the same name.
        IData data = node.getAsData();
        IDataCursor cursor = data.getCursor();
        String pkg = IDataUtil.getString(cursor, "node_pkg");
        // The cursor is released before the package lookup, on every path past this point.
        cursor.destroy();
        if (pkg != null)
            return PackageManager.getPackage(pkg);
        NSNode old = Namespace.current().getNode(node.getNSName());
        return old == null ? null : old.getPackage();
    }
}
