/*
 * Base of every namespace node: holds its namespace, package, name, type, comment and public flag,
 * and turns them into and out of the node's IData form. fromData keeps all the read pairs and
 * toData starts from them, so subclasses override both, call super first, and add or read their
 * own pairs while unknown pairs stay in place. Node type, name and package pairs follow different
 * rules for nodes read from data and for nodes made in code. deepClone and the search methods
 * build on these same pieces, and small static helpers put booleans, numbers and names in their
 * written form.
 */
package com.wm.lang.ns;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.search.Item;
import com.wm.lang.ns.search.ResultBuilder;
import com.wm.lang.ns.search.SearchCondition;
import com.wm.lang.ns.search.SearchResult;
import com.wm.util.Values;

/**
 * A node of the namespace: a folder, service, document type, trigger, descriptor... Each node
 * reads and writes itself as IData (its node.ndf form): setFromData/getAsData. Pairs a node does
 * not know are kept as read and written back in place, so a node file saves back unchanged.
 */
public abstract class NSNode implements Cloneable {

    public static final String KEY_NODE_TYPE = "node_type";
    public static final String KEY_NODE_SUBTYPE = "node_subtype";
    public static final String KEY_NODE_NSNAME = "node_nsName";
    public static final String KEY_NODE_PKG = "node_pkg";
    public static final String KEY_NODE_COMMENT = "node_comment";
    public static final String KEY_IS_PUBLIC = "is_public";

    public static final NSType NODE_UNKNOWN_TYPE = NSType.create("unknown");

    /** The codes getNodeType gives. */
    public static final int NODE_UNKNOWN = 0;
    public static final int NODE_INTERFACE = 1;
    public static final int NODE_SERVICE = 2;
    public static final int NODE_RECORD = 4;
    public static final int NODE_FIELD = 8;
    public static final int NODE_TRIGGER = 16;
    public static final int NODE_WSDESCRIPTOR = 32;
    public static final int NODE_RESTDESCRIPTOR = 64;
    public static final int NODE_OTHER = 128;

    protected Namespace ns;
    protected NSPackage pkg;
    protected NSName name;
    protected NSType type;
    protected String comment;
    protected boolean isPublic;

    /** The node's pairs as last read, kept for the pairs this class does not know. */
    private Values readData;

    protected NSNode(Namespace ns, NSPackage pkg, NSName name, NSType type) {
        this.ns = ns;
        this.pkg = pkg;
        this.name = name;
        this.type = type;
    }

    public Namespace getNamespace() {
        return ns;
    }

    public void setNamespace(Namespace ns) {
        this.ns = ns;
    }

    public NSPackage getPackage() {
        return pkg;
    }

    public void setPackage(NSPackage pkg) {
        this.pkg = pkg;
    }

    public NSName getNSName() {
        return name;
    }

    public void setNSName(NSName name) {
        this.name = name;
    }

    public NSType getNodeTypeObj() {
        return type;
    }

    public void setNodeTypeObj(NSType type) {
        this.type = type;
    }

    public int getNodeType() {
        NSType t = getNodeTypeObj();
        if (t == null) {
            return NODE_UNKNOWN;
        }
        // Switches on the type string alone: both REST descriptor kinds map to
        // NODE_RESTDESCRIPTOR, and an unlisted type such as "grpcDescriptor" gives NODE_OTHER.
        switch (t.getType()) {
            case "interface":
                return NODE_INTERFACE;
            case "service":
                return NODE_SERVICE;
            case "record":
                return NODE_RECORD;
            case "field":
                return NODE_FIELD;
            case "trigger":
                return NODE_TRIGGER;
            case "webServiceDescriptor":
                return NODE_WSDESCRIPTOR;
            case "restDescriptor":
            case "restv2Descriptor":
                return NODE_RESTDESCRIPTOR;
            case "unknown":
                return NODE_UNKNOWN;
            default:
                return NODE_OTHER;
        }
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    /** The nodes this node refers to; none by default. */
    public NSReference[] getDependencies() {
        return NSReference.REFERENCE_NONE;
    }

    /**
     * A node this node refers to was renamed from oldName to newName.
     *
     * @return true when this node changed and must be saved
     */
    public boolean nodeChanged(NSName oldName, NSName newName) {
        return false;
    }

    // ---------------------------------------------------------------- search

    /** An empty search result of this node. */
    public SearchResult buildSearchResult() {
        // The package goes in by name; a node with no package gets a null package name.
        return ResultBuilder.searchResult().setNsName(name).setNodePackage(pkg == null ? null : pkg.getName())
                .setType(getNodeTypeObj()).build();
    }

    /** The hits of the search in this node: in its name, for a node or both search. */
    public SearchResult search(SearchCondition condition) {
        SearchResult r = buildSearchResult();
        // Every search type except FIELD is matched against the node name.
        if (condition.getSearchStringType() != SearchCondition.SearchStringType.FIELD) {
            r.addResult(searchNodeName(condition.getSearchString()));
        }
        return r;
    }

    /** A hit when the node's name (its last part) contains the text, in any case. */
    public Collection<Item> searchNodeName(String text) {
        List<Item> items = new ArrayList<>();
        if (name != null && text != null
                && name.getNodeName().toString().toLowerCase().contains(text.toLowerCase())) {
            items.add(new Item(name, name.getFullName()));
        }
        return items;
    }

    /** The hits of a field path in this node; null when there are none. */
    public SearchResult searchForPath(SearchCondition condition, Namespace ns) {
        return null;
    }

    /** The field path within the node of an absolute path (see ServicePathInfo); null if none. */
    public String createSubPath(String absolutePath) {
        try {
            // Any runtime failure in parsing gives null, including the index error from an empty
            // item array.
            ServicePathInfo.ServicePathItem[] items = ServicePathInfo.current().parsePath(absolutePath);
            return items[items.length - 1].getSubPath();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Takes the node out of its namespace; false when it is in none. */
    public boolean unregister() {
        if (ns != null && name != null) {
            // The namespace removes the node by name; this node's ns and name fields stay as they
            // are.
            ns.deleteNode(name);
            return true;
        }
        return false;
    }

    /** A copy of the node made through its IData form, sharing nothing that can change. */
    public NSNode deepClone() {
        try {
            // super.clone copies the fields shallowly; reading back this node's toData output then
            // re-sets every field the IData form covers, while name and package stay as cloned
            // because fromData sets them only when they are null.
            NSNode n = (NSNode) super.clone();
            n.fromData(toData());
            return n;
        } catch (CloneNotSupportedException e) {
            // Cannot happen for a Cloneable class; the error only answers the checked exception.
            throw new InternalError(e);
        }
    }

    // ---------------------------------------------------------------- IData form

    /** The node as IData, in its node.ndf form. */
    public IData getAsData() {
        return toData();
    }

    /** The node as Values (its IData form). */
    public Values getValues() {
        return toData();
    }

    /** Reads the node from its node.ndf form. */
    public void setFromData(IData data) {
        // Null data is ignored and leaves the node unchanged.
        if (data != null) {
            fromData(Values.use(data));
        }
    }

    public void setValues(Values v) {
        if (v != null) {
            fromData(v);
        }
    }

    /** Writes the node's node.ndf form; each kind of node adds its own pairs. */
    protected Values toData() {
        // Starts from a copy of the read pairs, so keys that no class knows are written back
        // unchanged.
        Values v = readData == null ? new Values() : (Values) readData.clone();
        // A node read from data writes its type as the data had it; a node made in code writes
        // it when it is a namespace node (not a field inside a document).
        NSType t = getNodeTypeObj();
        // The subtype pair is written only when the type has a subtype; when it has none, a
        // subtype pair from the read data stays as it was read.
        if (t != null && (readData == null ? name != null : readData.containsKey(KEY_NODE_TYPE))) {
            put(v, KEY_NODE_TYPE, t.getType());
            if (t.getSubType() != null) {
                put(v, KEY_NODE_SUBTYPE, t.getSubType());
            }
        }
        // a namespace node made in code also names itself and its package (the wm.server.ns
        // services read them from the node's data)
        if ((readData == null || v.containsKey(KEY_NODE_NSNAME)) && name != null) {
            v.put(KEY_NODE_NSNAME, name.getFullName());
        }
        if ((readData == null ? name != null : v.containsKey(KEY_NODE_PKG)) && pkg != null) {
            v.put(KEY_NODE_PKG, pkg.getName());
        }
        putOpt(v, KEY_NODE_COMMENT, comment);
        // A false isPublic is left out unless the read data had is_public.
        putDflt(v, KEY_IS_PUBLIC, isPublic, false);
        return v;
    }

    /** Reads the node's node.ndf form; each kind of node reads its own pairs. */
    protected void fromData(Values v) {
        // Must run before a subclass reads its own pairs, because toData later builds on this
        // stored form.
        readData = (Values) v.clone();
        Object n = v.get(KEY_NODE_NSNAME);
        // Name and package come from the data only while still unset, so a node created with a
        // name keeps that name.
        if (n != null && name == null) {
            name = n instanceof NSName ? (NSName) n : NSName.create(n.toString());
        }
        Object p = v.get(KEY_NODE_PKG);
        if (p != null && pkg == null) {
            // A package given as text is looked up in the namespace; with no namespace, pkg stays
            // null.
            pkg = p instanceof NSPackage ? (NSPackage) p : ns == null ? null : ns.getPackage(p.toString());
        }
        comment = v.getString(KEY_NODE_COMMENT);
        isPublic = bool(v.get(KEY_IS_PUBLIC), false);
    }

    // ---------------------------------------------------------------- helpers for the IData form

    /** Puts a model object in its IData form (see BeanData); removes the key for null. */
    protected static void putModel(Values v, String key, Object model) {
        putOpt(v, key, BeanData.write(model));
    }

    /** Puts a value unless it is the default and the data read had no such pair. */
    protected static void putDflt(Values v, String key, Object value, Object dflt) {
        // Compares the text forms, so Boolean false and "false" both count as the default;
        // optional false with no earlier pair writes nothing.
        if (v.containsKey(key) || !String.valueOf(value).equals(String.valueOf(dflt))) {
            put(v, key, value);
        }
    }

    /** Puts a value in its written form: text for booleans and numbers, names as their text. */
    protected static void put(Values v, String key, Object value) {
        // Booleans, numbers and names become strings, so the integer 2 is written as "2"; other
        // values, such as arrays and IData, go in as they are.
        if (value instanceof Boolean || value instanceof Number || value instanceof NSName || value instanceof NSType) {
            value = value.toString();
        }
        v.put(key, value);
    }

    /** Puts a value that is not null; removes the key otherwise. */
    protected static void putOpt(Values v, String key, Object value) {
        if (value == null) {
            v.remove(key);
        } else {
            put(v, key, value);
        }
    }

    protected static boolean bool(Object o, boolean dflt) {
        if (o == null) {
            return dflt;
        }
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        String s = o.toString().trim();
        // Only "true" or "yes" in any case, or "1", reads as true; any other text, such as "on",
        // gives false rather than the default.
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1");
    }

    protected static int integer(Object o, int dflt) {
        if (o == null) {
            return dflt;
        }
        // A Number is truncated by intValue, so 2.9 gives 2.
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        try {
            // Text is trimmed before parsing: "12 " gives 12, and "abc" gives the default.
            return Integer.parseInt(o.toString().trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    protected static String string(IData data, String key) {
        if (data == null) {
            return null;
        }
        // Reads the first pair with the key through a cursor, and the finally block destroys the
        // cursor even when reading fails.
        IDataCursor c = data.getCursor();
        try {
            if (c.first(key)) {
                Object o = c.getValue();
                return o == null ? null : o.toString();
            }
            return null;
        } finally {
            c.destroy();
        }
    }

    @Override
    public String toString() {
        return name == null ? "" : name.toString();
    }
}
