/*
 * Keeps the name of a target document type and, optionally, a record handed in directly.
 * getNSRecord prefers the namespace's current node of that name and falls back to the given
 * record. Fields are always read through the target, so toData stores no children of its own and
 * writes the target name under rec_ref instead.
 */
package com.wm.lang.ns;

import com.wm.util.Values;

/**
 * A field that refers to a document type by name; its fields are those of the referenced
 * document type.
 */
public class NSRecordRef extends NSRecord {

    static final String KEY_REF = "rec_ref";

    protected NSName targetName;
    protected NSRecord target;

    public NSRecordRef(Namespace ns, String name, NSName targetName, int dim) {
        super(ns, name, FIELD_RECORDREF, dim);
        this.targetName = targetName;
    }

    public NSRecordRef(Namespace ns, String name, NSRecord target, int dim) {
        super(ns, name, FIELD_RECORDREF, dim);
        this.target = target;
        this.targetName = target == null ? null : target.getNSName();
    }

    public NSName getTargetName() {
        return targetName;
    }

    public void setTargetName(NSName name) {
        this.targetName = name;
        // Clears the held record so lookups cannot fall back to the old target after the name
        // changes.
        this.target = null;
    }

    /** The referenced document type, looked up in the namespace by name. */
    public NSRecord getNSRecord() {
        if (ns != null && targetName != null) {
            // A node of that name that is not a record also falls through to the held target.
            NSNode node = ns.getNode(targetName);
            if (node instanceof NSRecord) {
                return (NSRecord) node;
            }
        }
        return target;
    }

    @Override
    public NSField[] getFields() {
        NSRecord rec = getNSRecord();
        // A reference that resolves to itself yields no fields, which stops getFields from calling
        // itself without end; a missing target also gives an empty array.
        return rec == null || rec == this ? new NSField[0] : rec.getFields();
    }

    @Override
    protected Values toData() {
        Values v = super.toData();
        // Drops the children key the base class may have written, since the fields belong to the
        // target.
        v.remove(KEY_FIELDS);
        putOpt(v, KEY_REF, targetName);
        return v;
    }

    @Override
    protected void fromData(Values v) {
        super.fromData(v);
        fieldType = FIELD_RECORDREF;
        String ref = v.getString(KEY_REF);
        targetName = ref == null ? null : NSName.create(ref);
        // Reading from data always discards a directly given target, leaving only lookup by name.
        target = null;
    }
}
