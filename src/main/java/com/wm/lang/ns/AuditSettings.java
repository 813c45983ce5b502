/*
 * Holds a service's audit choices as text pairs in one Values record. startExecution,
 * stopExecution and onSuccess hold "true" or "false", and documentData holds the pipeline level as
 * a number. create reads the record in from an IData and getAsData hands it back, both through
 * Values.clone.
 */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * When a service's runs are audited: at start, on error, on completion, and whether the input
 * pipeline is included (0 never, 1 on errors only, 2 always).
 */
public class AuditSettings {

    private final Values data;

    public AuditSettings() {
        this(new Values());
    }

    private AuditSettings(Values data) {
        this.data = data;
    }

    public static AuditSettings create(IData data) {
        return new AuditSettings((Values) Values.use(data).clone());
    }

    public IData getAsData() {
        return (Values) data.clone();
    }

    private boolean flag(String key) {
        // Only the exact text "true" counts; "TRUE", "yes" or an absent key all read as false.
        return "true".equals(data.getString(key));
    }

    public boolean isStartAuditEnabled() {
        return flag("startExecution");
    }

    public void setStartAuditEnabled(boolean b) {
        data.put("startExecution", String.valueOf(b));
    }

    public boolean isErrorAuditEnabled() {
        // Unlike the other flags, an absent stopExecution reads as enabled. New settings therefore
        // audit errors until the flag is set to false.
        return flag("stopExecution") || data.getString("stopExecution") == null;
    }

    public void setErrorAuditEnabled(boolean b) {
        data.put("stopExecution", String.valueOf(b));
    }

    public boolean isCompleteAuditEnabled() {
        return flag("onSuccess");
    }

    public void setCompleteAuditEnabled(boolean b) {
        data.put("onSuccess", String.valueOf(b));
    }

    /** Whether the pipeline is logged: 0 never, 1 on errors only, 2 always. */
    public int isDocumentAuditEnabled() {
        String s = data.getString("documentData");
        // An absent key reads as 0, and text that is not an integer throws NumberFormatException.
        return s == null ? 0 : Integer.parseInt(s);
    }

    public void setDocumentAuditEnabled(int level) {
        data.put("documentData", String.valueOf(level));
    }
}
