/*
 * Holds a gRPC descriptor node's proto source text, its service names and the lists of generated
 * source and class files, and reads them from and writes them to the node's IData form. create
 * makes an empty descriptor and fills it with setFromData. The service names also serve as the
 * node's dependencies, with one NSReference per name.
 */
package com.wm.lang.ns;

import java.util.List;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * A gRPC provider descriptor node: the protocol definition it was made from, the services that
 * serve its methods, and the Java source and class files generated for it in its package.
 */
public class NSGRPCDescriptor extends NSNode {

    public static final NSType TYPE = NSType.create("grpcDescriptor");

    private String protoSource;
    private List<String> services;
    private String[] javaFiles;
    private String[] classFiles;

    public NSGRPCDescriptor(Namespace ns) {
        super(ns, null, null, TYPE);
    }

    public static NSGRPCDescriptor create(Namespace ns, IData data) {
        NSGRPCDescriptor d = new NSGRPCDescriptor(ns);
        d.setFromData(data);
        return d;
    }

    public String getProtoSource() {
        return protoSource;
    }

    /** The generated source files, relative to the package's code/source folder. */
    public String[] getJavaFiles() {
        // Returns an empty array instead of null when the data had no list, so callers can loop
        // without a null check.
        return javaFiles == null ? new String[0] : javaFiles;
    }

    /** The generated class files, relative to the package's code/classes folder. */
    public String[] getClassFiles() {
        // Same rule as getJavaFiles: no list gives an empty array.
        return classFiles == null ? new String[0] : classFiles;
    }

    /** The names of the services of the descriptor's methods. */
    public List<String> getServices() {
        return services;
    }

    @Override
    public NSReference[] getDependencies() {
        // No services gives the shared empty reference array.
        if (services == null || services.isEmpty()) {
            return NSReference.REFERENCE_NONE;
        }
        NSReference[] refs = new NSReference[services.size()];
        for (int i = 0; i < refs.length; i++) {
            // Each service name is parsed as a full node name, such as "a.b:svc"; the second
            // reference argument is null.
            refs[i] = new NSReference(NSName.create(services.get(i)), null);
        }
        return refs;
    }

    @Override
    protected Values toData() {
        Values v = super.toData();
        putOpt(v, "protoSource", protoSource);
        // A null list makes putModel remove the services key.
        putModel(v, "services", services);
        putOpt(v, "javaFiles", javaFiles);
        putOpt(v, "classFiles", classFiles);
        return v;
    }

    @Override
    protected void fromData(Values v) {
        super.fromData(v);
        protoSource = v.getString("protoSource");
        services = BeanData.readList(String.class, v.get("services"));
        Object j = v.get("javaFiles");
        // Values that are not a String[] become null here, and the getters then turn that into
        // empty arrays.
        javaFiles = j instanceof String[] ? (String[]) j : null;
        Object c = v.get("classFiles");
        classFiles = c instanceof String[] ? (String[]) c : null;
    }
}
