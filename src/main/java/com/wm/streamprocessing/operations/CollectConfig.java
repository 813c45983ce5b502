/*
 * Holds a collect step's settings: grouping, which events to keep per key, the document to include
 * and a count limit. These are read from IData through setFromData and written back by
 * getTypeData. The label passed at construction is the fallback for the document to include.
 * validate checks that a chosen grouping or retain mode names its field.
 */
package com.wm.streamprocessing.operations;

import com.wm.data.IData;
import com.wm.streamprocessing.ConfigData;

/**
 * A collect step: the events of a window, all of them or (by the retain field) the first or
 * last of each key, optionally grouped by a field.
 */
public class CollectConfig implements TerminalConfig {

    public enum GroupBy { NONE, CONTENT }

    public enum Retain { ALL, FIRST, LAST }

    private GroupBy groupBy;
    private String groupByField;
    private Retain retain;
    private String retainField;
    private String documentToInclude;
    private long maxCollectionCount;
    /**
     * Kept apart from documentToInclude so the default is applied on read and never written into
     * the IData.
     */
    private final String label;

    /** @param label the label of the events: the document a collect that names none includes */
    public CollectConfig(IData data, String label) {
        this.label = label;
        setFromData(data);
    }

    public OperationType getType() {
        return OperationType.COLLECT;
    }

    public void setFromData(IData data) {
        // Every field is set again, so keys absent from the new IData reset to their defaults
        // instead of keeping old values.
        groupBy = ConfigData.constant(data, "groupBy", GroupBy.class, GroupBy.NONE);
        groupByField = ConfigData.string(data, "groupByField");
        retain = ConfigData.constant(data, "retain", Retain.class, Retain.ALL);
        retainField = ConfigData.string(data, "retainField");
        documentToInclude = ConfigData.string(data, "documentToInclude");
        // An absent or blank count reads as 0; a non-numeric one throws NumberFormatException.
        maxCollectionCount = ConfigData.number(data, "maxCollectionCount", 0);
    }

    public GroupBy getGroupBy() {
        return groupBy;
    }

    public String getGroupByField() {
        return groupByField;
    }

    public void setGroupByField(String groupByField) {
        this.groupByField = groupByField;
    }

    public Retain getRetain() {
        return retain;
    }

    public String getRetainField() {
        return retainField;
    }

    public String getDocumentToInclude() {
        return documentToInclude == null ? label : documentToInclude;
    }

    public long getMaxCollectionCount() {
        return maxCollectionCount;
    }

    public IData getTypeData() {
        // The count is always written, as "0" when unset, whereas a null documentToInclude is left
        // out so a reload still follows the label.
        return ConfigData.of("groupBy", groupBy, "groupByField", groupByField, "retain", retain, "retainField", retainField,
                "documentToInclude", documentToInclude, "maxCollectionCount", maxCollectionCount);
    }

    public IData getAsData() {
        IData data = getTypeData();
        com.wm.data.IDataCursor c = data.getCursor();
        c.insertBefore("type", getType().name());
        c.destroy();
        return data;
    }

    public void validate() {
        if (groupBy == GroupBy.CONTENT && (groupByField == null || groupByField.isEmpty())) {
            throw new IllegalArgumentException("Collect step groups by content but names no group-by field.");
        }
        // FIRST and LAST need a key field to tell which events share a key; ALL needs none.
        if (retain != Retain.ALL && (retainField == null || retainField.isEmpty())) {
            throw new IllegalArgumentException("Collect step retains the " + retain + " event of a key but names no key field.");
        }
    }
}
