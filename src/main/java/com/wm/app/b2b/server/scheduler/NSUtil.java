/*
 * Collects the names of services that a namespace node references but that do not resolve, using
 * the namespace dependency manager. It asks the manager for the node's reference tree, then walks
 * that tree with an explicit stack, descending into entries whose status is "reference". Each
 * "unresolved" entry of type "service" has its name appended to the caller's list. When the
 * manager is absent or disabled, or returns no references, the list is left as it was.
 */
package com.wm.app.b2b.server.scheduler;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.app.b2b.server.ns.NSFilter;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.DependencyManager;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSType;

import java.util.List;
import java.util.Stack;

public class NSUtil {
    
    // Adds the names of unresolved services referenced by sName to invalidRefs
    public static void checkDependency(String sName, List<String> invalidRefs) throws Exception {
        Object node = Namespace.current().getNode(NSName.create(sName));
        DependencyManager dm = NSDependencyManager.current();
        // Without an enabled dependency manager the method returns without touching invalidRefs.
        if (dm != null && dm.isEnabled()) {
            // The filter input holds a single "package" key with a null value and is passed with
            // the node to getReferenced.
            IData in = IDataFactory.create();
            IDataCursor cur = in.getCursor();
            cur.insertAfter("package", null);
            cur.destroy();
            NSFilter filter = NSFilter.create(in);
            IData referenced = dm.getReferenced(node, filter);
            if (referenced == null) {
                return;
            }
            // The tree is stored under sName and read back by that key, so the walk starts from
            // the referenced IData itself.
            IData result = IDataFactory.create(1);
            IDataUtil.put(result.getCursor(), sName, referenced);
            cur.destroy();
            cur = result.getCursor();
            if (cur.first(sName)) {
                IData srv = (IData) cur.getValue();
                cur.destroy();
                // Popping from the stack makes the walk depth-first without recursion.
                Stack<IData> stack = new Stack<>();
                stack.push(srv);
                while (!stack.isEmpty()) {
                    srv = stack.pop();
                    cur = srv.getCursor();
                    if (cur.first("status")) {
                        String status = (String) cur.getValue();
                        // Only nodes marked "reference" carry a child list; any other status ends
                        // that branch.
                        if ("reference".equals(status)) {
                            // We have a status, now get the list of 
                            // references
                            cur.first("reference");
                            IData[] refs = (IData[]) cur.getValue();
                            cur.destroy();
                            // Each child either reports an unresolved entry or is itself a
                            // "reference" node pushed for a later pass; children without a status
                            // are skipped. A service reached through two paths is added twice,
                            // since the list is appended to without checking.
                            for (IData ref : refs) {
                                IDataMap data = new IDataMap(ref);
                                String svcName = data.getAsString("name");
                                if (data.containsKey("status")) {
                                    status = data.getAsString("status");
                                    if (status.equalsIgnoreCase("unresolved")) {
                                        // Unresolved entries whose type is not "service" are
                                        // ignored.
                                        NSType type = (NSType) data.get("type");
                                        if (type.getType().equals("service")) {
                                            invalidRefs.add(svcName);
                                        }
                                    } else if (status.equalsIgnoreCase("reference")) {
                                        stack.add(ref);
                                    }
                                }
                                cur.destroy();
                            }
                        }
                    }
                }
            }
        }
    }
}
