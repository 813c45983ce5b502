/*
 * Looks up each requested node in the current namespace and asks the dependency manager which
 * nodes refer to it. The answers are collected into one document, keyed by node name.
 */
package wm.server;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

/**
 * The wm.server.ns.dependency services (their nodes name this class in
 * java_data): which nodes refer to given nodes.
 */
public class dependency {

    private dependency() {
    }

    /**
     * results: for each of "nodes" (each a document with "node", the node's
     * name) that other nodes refer to, under the node's name, the dependency
     * manager's answer with its referencedBy list.
     */
    public static void getDependents(IData pipeline) {
        IDataMap p = new IDataMap(pipeline);
        IDataMap results = new IDataMap();
        IData[] nodes = p.getAsIDataArray("nodes", new IData[0]);
        for (IData d : nodes) {
            String name = new IDataMap(d).getAsString("node");
            // A missing "node" value, or a name the namespace does not know, yields null here.
            // That entry is then skipped without an error, so results can hold fewer keys than the
            // input has entries.
            NSNode node = name == null ? null : Namespace.current().getNode(NSName.create(name));
            IData dependents = node == null ? null : NSDependencyManager.current().getDependent(node, null);
            if (dependents != null)
                results.put(name, dependents);
        }
        // With no "nodes" input the loop runs over an empty array, and results is an empty
        // document rather than null.
        p.put("results", results.getIData());
    }
}
