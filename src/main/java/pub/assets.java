/*
 * Lists a package's namespace nodes as a pipeline service. It reads packageName, assetType and
 * includeDependency from the pipeline and sorts the package's nodes by full name. It then skips
 * interfaces and unwanted types and writes one document per remaining node into assets.
 */
package pub;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The pub.assets services (WmPublic): the assets of a package.
 */
public final class assets {

    private assets() {
    }

    /**
     * assets: the namespace nodes of packageName (folders left out), each with name, type and
     * packageName, in name order; assetType, when given, keeps the nodes of those node types
     * (service, record, ...). includeDependency=true adds to each asset the nodes it refers to
     * (dependencies, by name).
     */
    public static void getPackageAssets(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        String pkgName = p.getAsString("packageName");
        // A missing packageName is reported the same way as an unknown package, as "Package null
        // does not exist".
        Package pkg = pkgName == null ? null : PackageManager.getPackage(pkgName);
        if (pkg == null) {
            throw new ServiceException("Package " + pkgName + " does not exist");
        }
        String[] types = p.getAsStringArray("assetType");
        // An absent assetType means no filter: the empty list keeps every type.
        List<String> wanted = types == null ? new ArrayList<String>() : Arrays.asList(types);
        // Both a Boolean true and the text "true" in any case turn this on; anything else,
        // including null, leaves it off.
        boolean deps = Boolean.parseBoolean(String.valueOf(p.get("includeDependency")));
        List<NSNode> nodes = new ArrayList<NSNode>(PackageManager.getNodes(pkg));
        // Sorting a copy leaves PackageManager's list untouched. Names compare case-sensitively,
        // so uppercase sorts before lowercase.
        nodes.sort((a, b) -> a.getNSName().getFullName().compareTo(b.getNSName().getFullName()));
        List<IData> out = new ArrayList<IData>();
        for (NSNode n : nodes) {
            String type = n.getNodeTypeObj() == null ? null : n.getNodeTypeObj().getType();
            // When a filter is given, a node without a type object has type null and is dropped.
            if (n instanceof NSInterface || (!wanted.isEmpty() && !wanted.contains(type))) {
                continue;
            }
            IDataMap a = new IDataMap();
            a.put("name", n.getNSName().getFullName());
            a.put("type", type);
            a.put("packageName", pkgName);
            if (deps) {
                List<String> refs = new ArrayList<String>();
                if (n.getDependencies() != null) {
                    for (com.wm.lang.ns.NSReference r : n.getDependencies()) {
                        // Null references are skipped. dependencies is always present, possibly
                        // empty, whenever includeDependency is true.
                        if (r != null && r.getReference() != null) {
                            refs.add(r.getReference().getFullName());
                        }
                    }
                }
                a.put("dependencies", refs.toArray(new String[0]));
            }
            out.add(a.getIData());
        }
        p.put("assets", out.toArray(new IData[0]));
    }
}
