/*
 * Holds the parts of one generated Java class and converts between them and Values. The Values
 * constructor reads keys such as name, package, imports and methods; getValues writes them all
 * back, and getNodeValues writes only the parts kept per folder. Each method is a nested
 * MethodInfo, converted through its own Values.
 */
package com.wm.app.b2b.util;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * The class of a package folder's Java services: its name, package, imports,
 * superclass, interfaces, shared source and service methods. Its values fill
 * the Java source template; those other than the methods are the folder's
 * node.idf.
 */
public class ClassInfo {
    private final String name;
    private final String pkgName;
    private final String[] imports;
    private final String extend;
    private final String[] impls;
    private String shared;
    private final MethodInfo[] methods;
    /**
     * Not a constructor argument: only the Values constructor and setEncodeUtf8 set it, so the
     * plain constructor leaves it false.
     */
    private boolean encodeUtf8;

    public ClassInfo(String name, String pkgName, String[] imports, String extend, String[] impls, String shared,
            MethodInfo[] methods) {
        this.name = name;
        this.pkgName = pkgName;
        this.imports = imports;
        this.extend = extend;
        this.impls = impls;
        this.shared = shared;
        this.methods = methods;
    }

    public ClassInfo(Values v) {
        this(v.getString("name"), v.getString("package"), strings(v.get("imports")), v.getString("extends"),
                strings(v.get("implements")), v.getString("shared"), methods(v.get("methods")));
        // Only the string "true", in any case, gives true; an absent key becomes "null" and gives
        // false.
        encodeUtf8 = Boolean.parseBoolean(String.valueOf(v.get("encodeutf8")));
    }

    private static String[] strings(Object o) {
        // Anything but a String[], a single String included, becomes null, and that part is then
        // left out when written back.
        return o instanceof String[] ? (String[]) o : null;
    }

    private static MethodInfo[] methods(Object o) {
        // A value that is not an IData[] gives null methods, and getValues then writes no methods
        // key.
        if (!(o instanceof IData[]))
            return null;
        IData[] d = (IData[]) o;
        MethodInfo[] m = new MethodInfo[d.length];
        for (int i = 0; i < d.length; i++)
            m[i] = new MethodInfo(Values.use(d[i]));
        return m;
    }

    /** Everything, methods included. */
    public Values getValues() {
        Values v = getNodeValues();
        v.put("name", name);
        v.put("package", pkgName);
        if (methods != null) {
            IData[] m = new IData[methods.length];
            for (int i = 0; i < methods.length; i++)
                m[i] = methods[i].getValues();
            v.put("methods", m);
        }
        return v;
    }

    /** The node.idf form: imports, superclass, interfaces and shared source. */
    public Values getNodeValues() {
        Values v = new Values();
        if (imports != null)
            v.put("imports", imports);
        if (extend != null)
            v.put("extends", extend);
        if (impls != null)
            v.put("implements", impls);
        if (shared != null)
            v.put("shared", shared);
        // encodeutf8 is always written, as "true" or "false", while null parts are left out.
        v.put("encodeutf8", String.valueOf(encodeUtf8));
        return v;
    }

    /** Indents the shared source as the class source holds it. */
    public void padShared() {
        // Replaces shared in place, so getShared and both Values forms return the indented source
        // afterwards.
        shared = Text.indent(shared, "\t");
    }

    public String getName() { return name; }
    public String getPackage() { return pkgName; }
    public String[] getImports() { return imports; }
    public String getExtend() { return extend; }
    public String[] getImpls() { return impls; }
    public String getShared() { return shared; }
    public MethodInfo[] getMethods() { return methods; }
    public void setEncodeUtf8(boolean b) { encodeUtf8 = b; }
}
