/*
 * Holds one Java service method: its name, source body and imports from a java.frag record, plus
 * node.ndf details (signature, specification, subtype, signature type, stateless) that callers
 * fill in later through the setters. The Values constructor reads the frag record and getValues
 * writes it back in the same keys. padBody reshapes the body through Text.indent. compareTo orders
 * methods by name so that sorting gives a stable name order.
 */
package com.wm.app.b2b.util;

import com.wm.lang.ns.NSSignature;
import com.wm.util.Values;
import com.wm.util.sort.Sortable;

/**
 * One Java service method of a Java service class: its name, source body and
 * the imports it needs (the java.frag of the service), and what its
 * node.ndf says of it (signature, specification, subtype, signature type,
 * stateless).
 */
public class MethodInfo implements Sortable {
    private final String name;
    private String body;
    private final String[] imports;
    private boolean encodeUtf8;
    private NSSignature signature;
    private String specification;
    private String serviceSubtype;
    private String serviceSigtype;
    private boolean stateless;

    public MethodInfo(String name, String body, String[] imports) {
        this.name = name;
        this.body = body;
        this.imports = imports;
    }

    /** Reads a java.frag: name, body and imports. */
    public MethodInfo(Values frag) {
        // Imports are kept only when the record holds a String[]; any other value, or none, gives
        // null, and getValues then leaves the imports key out.
        this(frag.getString("name"), frag.getString("body"),
                frag.get("imports") instanceof String[] ? (String[]) frag.get("imports") : null);
        // Only the exact string "true" sets the flag, so a missing key or "TRUE" leaves it false.
        encodeUtf8 = "true".equals(frag.getString("encodeutf8"));
    }

    /** The java.frag form. */
    public Values getValues() {
        Values v = new Values();
        v.put("name", name);
        v.put("encodeutf8", String.valueOf(encodeUtf8));
        // A null body is written as an empty string so the record always has a body.
        v.put("body", body == null ? "" : body);
        if (imports != null)
            v.put("imports", imports);
        return v;
    }

    /** Indents the body as the class source holds it. */
    public void padBody() {
        // The body is changed in place, so a second call indents it twice; trailing line breaks
        // are dropped, blank lines stay unindented and a null body stays null.
        body = Text.indent(body, "\t\t");
    }

    public int compareTo(Sortable other) {
        // Case-sensitive String order, so "Zeta" sorts before "alpha"; any other Sortable type
        // throws ClassCastException.
        return name.compareTo(((MethodInfo) other).name);
    }

    public String getName() { return name; }
    public String getBody() { return body; }
    public String[] getImports() { return imports; }
    public void setEncodeUtf8(boolean b) { encodeUtf8 = b; }
    public NSSignature getSignature() { return signature; }
    public void setSignature(NSSignature sig) { signature = sig; }
    public String getSpecification() { return specification; }
    public void setSpecification(String spec) { specification = spec; }
    public String getServiceSubtype() { return serviceSubtype; }
    public void setServiceSubtype(String subtype) { serviceSubtype = subtype; }
    public String getServiceSigtype() { return serviceSigtype; }
    public void setServiceSigtype(String sigtype) { serviceSigtype = sigtype; }
    public boolean isStateless() { return stateless; }
    public void setStateless(boolean b) { stateless = b; }
}
