/*
 * Gives every trigger node the "trigger" node type plus a trigger_type string naming its kind.
 * toData writes the trigger_type and fromData reads it, keeping the constructor's value when the
 * key is absent.
 */
package com.wm.lang.ns;

import com.wm.util.Values;

/**
 * A trigger node: it subscribes to documents or events and runs services for them. Its kind
 * is its trigger_type.
 */
public abstract class NSTrigger extends NSNode {

    public static final NSType TYPE = NSType.create("trigger");

    static final String KEY_TRIGGER_TYPE = "trigger_type";

    private String triggerType;

    protected NSTrigger(Namespace ns, String triggerType) {
        super(ns, null, null, TYPE);
        this.triggerType = triggerType;
    }

    /** The trigger's kind (its trigger_type). */
    public NSType getTriggerType() {
        // The NSType is looked up from the stored string on every call. Through NSType's cache,
        // equal strings return the same instance, and a null string gives null.
        return NSType.create(triggerType);
    }

    @Override
    protected Values toData() {
        Values v = super.toData();
        // putOpt is used here, so a null trigger type is passed as optional.
        putOpt(v, KEY_TRIGGER_TYPE, triggerType);
        return v;
    }

    @Override
    protected void fromData(Values v) {
        super.fromData(v);
        String t = v.getString(KEY_TRIGGER_TYPE);
        // A missing trigger_type keeps the kind given to the constructor, for example
        // "streaming-trigger".
        if (t != null) {
            triggerType = t;
        }
    }
}
