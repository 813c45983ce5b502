/*
 * Thread-safe record of one package's load outcome, filled node by node as loading succeeds or
 * fails, and read back as counts, a name list or an IData summary. All mutable state sits behind
 * the object's monitor; the NSName overloads only convert to the full name and delegate to the
 * synchronized String forms. A node name is kept in at most one of the loaded and not-loaded maps,
 * while warnings are tracked on their own and never cleared by either.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * What became of a package's load: whether it is enabled, hidden or quiesced,
 * which of its nodes loaded (and of what kind), which did not and why, and
 * which loaded with a warning.
 */
public class PackageState {

    /** The kind of a loaded node. */
    public enum NodeType { SERVICE, RECORD, OTHER }

    private final Package pkg;
    private boolean enabled;
    private boolean hidden;
    private boolean quiesced;
    /**
     * Insertion-ordered maps so listings follow load order; putting a name that is already present
     * keeps its first position.
     */
    private final Map<String, NodeType> loaded = new LinkedHashMap<String, NodeType>();
    private final Map<String, String> notLoaded = new LinkedHashMap<String, String>();
    /**
     * Warnings are keyed by name independently of the two maps above, so a later setNotLoaded
     * leaves an earlier warning in place.
     */
    private final Map<String, String> warnings = new LinkedHashMap<String, String>();

    public PackageState(Package pkg) {
        this.pkg = pkg;
    }

    public Package getPackage() {
        return pkg;
    }

    public synchronized boolean isEnabled() { return enabled; }
    public synchronized void setEnabled(boolean enabled) { this.enabled = enabled; }
    public synchronized boolean isHidden() { return hidden; }
    public synchronized void setHidden(boolean hidden) { this.hidden = hidden; }
    public synchronized boolean isQuiesced() { return quiesced; }
    public synchronized void setQuiesced(boolean quiesced) { this.quiesced = quiesced; }

    public synchronized void setLoaded(String name, NodeType type) {
        // Removing first keeps the maps exclusive, so a node that failed and then loaded counts
        // only as loaded.
        notLoaded.remove(name);
        loaded.put(name, type);
    }

    public void setLoaded(NSName name) {
        // This overload always records the node as SERVICE; record schemas go through
        // setRecordSchemaLoaded.
        setLoaded(name.getFullName(), NodeType.SERVICE);
    }

    public void setRecordSchemaLoaded(NSName name) {
        setLoaded(name.getFullName(), NodeType.RECORD);
    }

    public synchronized void setNotLoaded(String name, String error) {
        loaded.remove(name);
        notLoaded.put(name, error);
    }

    public void setNotLoaded(NSName name, String error) {
        setNotLoaded(name.getFullName(), error);
    }

    public void setNotLoaded(NSName name, Throwable error) {
        String msg = error.getLocalizedMessage();
        // Falls back to toString when the throwable has no localized message, so this path never
        // stores a null error text.
        setNotLoaded(name.getFullName(), msg == null ? error.toString() : msg);
    }

    public void setRecordSchemaNotLoaded(NSName name, String error) {
        setNotLoaded(name.getFullName(), error);
    }

    public synchronized void setLoadedWithWarning(String name, String warning) {
        warnings.put(name, warning);
    }

    public synchronized boolean isLoaded(NSName name) { return loaded.containsKey(name.getFullName()); }
    public synchronized boolean isNotLoaded(NSName name) { return notLoaded.containsKey(name.getFullName()); }
    public synchronized void removeLoaded(NSName name) { loaded.remove(name.getFullName()); }
    public synchronized void removeNotLoaded(NSName name) { notLoaded.remove(name.getFullName()); }

    /** The names of the nodes that loaded. */
    public synchronized Enumeration getLoaded() {
        // Copies the keys into a new Vector, so the enumeration is a snapshot that later loads
        // cannot disturb.
        return new Vector<String>(loaded.keySet()).elements();
    }

    public synchronized int getLoadOkCount() { return loaded.size(); }
    public synchronized int getLoadErrorCount() { return notLoaded.size(); }
    public synchronized int getLoadWarningCount() { return warnings.size(); }

    /** The state as IData: the counts, and the nodes that failed or warned with their messages. */
    public synchronized IData getAsData() {
        // The counts are stored as strings; hidden and quiesced are not part of this summary.
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        IDataUtil.put(c, "enabled", String.valueOf(enabled));
        IDataUtil.put(c, "loadok", String.valueOf(loaded.size()));
        IDataUtil.put(c, "loaderr", String.valueOf(notLoaded.size()));
        IDataUtil.put(c, "loadwarning", String.valueOf(warnings.size()));
        IDataUtil.put(c, "errors", toData(notLoaded));
        IDataUtil.put(c, "warnings", toData(warnings));
        c.destroy();
        return d;
    }

    private static IData toData(Map<String, String> m) {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        // Entries go in map order, so errors and warnings appear in the order they were first
        // recorded.
        for (Map.Entry<String, String> e : m.entrySet())
            c.insertAfter(e.getKey(), e.getValue());
        c.destroy();
        return d;
    }
}
