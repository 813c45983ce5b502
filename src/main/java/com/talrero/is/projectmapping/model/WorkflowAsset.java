/*
 * A workflow-typed asset that adds a uid, a step id and a reference to the name and type held by
 * Asset. The constructor and setAsset both pass the type "workflow" up to Asset. The five values
 * are then exposed as an ordered Map, an IDataMap and a concatenated asset id, and they are the
 * basis of equals and hashCode.
 */
package com.talrero.is.projectmapping.model;

import com.talrero.is.util.IDataMap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class WorkflowAsset extends Asset {

    private String uid;
    private String stepId;
    private String reference;

    /**
     * Type string handed to Asset by both the constructor and setAsset.
     */
    public static final String workflow = "workflow";

    /**
     * Package-private no-argument constructor that assigns none of the three fields here, so uid,
     * stepId and reference stay null until set.
     */
    @SuppressWarnings("unused")
    WorkflowAsset() {
    }
   
    public WorkflowAsset(final String name, final String uid, final String stepId,
            final String reference) {
        super(name, workflow);
        this.uid = uid;
        this.stepId = stepId;
        this.reference = reference;
    }

    /**
     * Replaces all three fields at once and passes workflow as the type to Asset.setAsset, just as
     * the constructor does.
     */
    public void setAsset(final String name, final String uid, final String stepId,
            final String reference) {
        super.setAsset(name, workflow);
        this.uid = uid;
        this.stepId = stepId;
        this.reference = reference;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(final String uid) {
        this.uid = uid;
    }

    public String getStepId() {
        return stepId;
    }

    public void setStepId(final String stepId) {
        this.stepId = stepId;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(final String reference) {
        this.reference = reference;
    }

    @Override
    public Map<String, String> getAsMap() {
        // LinkedHashMap keeps insertion order, so the keys always come out as name, type, uid,
        // stepId, reference; null fields are stored as null values.
        final Map<String, String> map = new LinkedHashMap<>();
        map.put("name", getName());
        map.put("type", getType());
        map.put("uid", this.uid);
        map.put("stepId", this.stepId);
        map.put("reference", this.reference);
        return map;
    }
    
    @Override
    public boolean equals(final Object inputAsset) {
        if (this == inputAsset)
            return true;
        if (inputAsset == null || getClass() != inputAsset.getClass())
            return false;
        // Even after the class check passes, an otherwise identical WorkflowAsset still counts as
        // unequal when its type is DAF, flow or REST.
        if ( ((Asset)inputAsset).getType().equals("DAF") )
            return false;
        if ( ((Asset)inputAsset).getType().equals("flow") )
            return false;
        if ( ((Asset)inputAsset).getType().equals("REST") )
            return false;
        final WorkflowAsset queryAsset = (WorkflowAsset) inputAsset;
        return Objects.equals(this.name, queryAsset.name) 
                && Objects.equals(this.type, queryAsset.type)
                && Objects.equals(this.uid, queryAsset.uid)
                && Objects.equals(this.stepId, queryAsset.stepId)
                && Objects.equals(this.reference, queryAsset.reference);
    }

    @Override
    public IDataMap getAsIDataMap() {
        final IDataMap map = new IDataMap();
        map.put("name", getName());
        map.put("type", getType());
        map.put("uid", this.uid);
        map.put("stepId", this.stepId);
        map.put("reference", this.reference);
        return map;
    }


    @Override
    public String getAssetId() {
        // Joins uid and stepId with no separator, so uid "ab" with stepId "c" and uid "a" with
        // stepId "bc" both give "abc"; a null part appears as the text null.
        return uid + stepId;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal assets get equal hash codes.
        return Objects.hash(name, type, uid, stepId, reference);
    }
    
    @Override
    public String toString() {
        return "Name: "+name+" Type: "+type+" UID: "+ uid+" StepID: " +stepId+" Reference: "+reference;
    }
}
