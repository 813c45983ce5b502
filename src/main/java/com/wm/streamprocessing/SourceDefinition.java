/*
 * Holds a trigger's source reference id and label, read from and written to IData under
 * "referenceId" and "label".
 */
package com.wm.streamprocessing;

import com.wm.data.IData;

/**
 * Where a trigger receives its events: the event specification (by reference id) of its alias,
 * and the label under which the processing steps find each event.
 */
public class SourceDefinition {

    private String sourceReferenceId;
    private String label;

    public SourceDefinition(String sourceReferenceId, String label) {
        this.sourceReferenceId = sourceReferenceId;
        this.label = label;
    }

    public SourceDefinition(IData data) {
        // Absent keys leave the fields null, and a null IData does the same.
        this(ConfigData.string(data, "referenceId"), ConfigData.string(data, "label"));
    }

    public String getSourceReferenceId() {
        return sourceReferenceId;
    }

    public String getLabel() {
        return label;
    }

    public IData getAsData() {
        // Null fields are left out of the IData, so a round trip keeps them null.
        return ConfigData.of("referenceId", sourceReferenceId, "label", label);
    }

    /** @throws IllegalArgumentException if the event specification is not named */
    public void validate() {
        // Only the reference id is required; a null or empty label passes.
        if (sourceReferenceId == null || sourceReferenceId.isEmpty()) {
            throw new IllegalArgumentException("Missing event specification name.");
        }
    }
}
