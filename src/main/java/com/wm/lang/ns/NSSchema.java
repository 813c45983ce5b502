/*
 * Models a schema node that is read from its IData form and written back with a modifiable flag,
 * which is true unless the stored data says otherwise.
 */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * An XML schema node: a schema kept in the namespace (its node.ndf holds it under the key
 * "schema"); its types are referred to by document types.
 */
public class NSSchema extends NSNode {

    public static final NSType TYPE = NSType.create("schema");

    private boolean modifiable = true;

    public NSSchema(Namespace ns) {
        super(ns, null, null, TYPE);
    }

    public static NSSchema create(Namespace ns, IData data) {
        if (data == null) {
            return null;
        }
        // If the data nests an IData under "schema", that inner document is read; otherwise the
        // data itself is taken as the schema's fields.
        Object inner = Values.use(data).get("schema");
        NSSchema s = new NSSchema(ns);
        s.setFromData(inner instanceof IData ? (IData) inner : data);
        return s;
    }

    public boolean isModifiable() {
        return modifiable;
    }

    @Override
    protected Values toData() {
        Values v = super.toData();
        // toData and fromData both use true as the default, so the two stay in step for a missing
        // entry.
        putDflt(v, "modifiable", modifiable, true);
        return v;
    }

    @Override
    protected void fromData(Values v) {
        super.fromData(v);
        modifiable = bool(v.get("modifiable"), true);
    }
}
