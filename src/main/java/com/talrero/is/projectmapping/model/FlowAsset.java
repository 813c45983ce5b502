/*
 * Describes a flow step asset made of a name, a step id and a reference, with its type always set
 * to "flow". getAsMap and getAsIDataMap emit the same four keys in the same order. getAssetId
 * joins name and stepId, which is the same key ProjectMappingModel builds for flow assets in its
 * asset-to-runtime index, so the two must stay in step. equals compares name, stepId and
 * reference, not type.
 */
package com.talrero.is.projectmapping.model;

import com.talrero.is.util.IDataMap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class FlowAsset extends Asset {
    private String stepId;
    private String reference;

    /**
     * Type tag passed to Asset. ProjectMappingModel and Runtime test against the literal "flow" to
     * decide when to cast to FlowAsset.
     */
    public static final String flow = "flow";

    /**
     * Leaves every field unset, so getStepId and getReference return null until the setters run.
     */
    FlowAsset() {
    }

    public FlowAsset(String name, String stepId, String reference) {
        super(name, flow);
        this.stepId = stepId;
        this.reference = reference;
    }

    /**
     * Reinitialises an existing instance and forces its type back to "flow", the same way the
     * constructor does.
     */
    public void setAsset(String name, String stepId, String reference) {
        super.setAsset(name, flow);
        this.stepId = stepId;
        this.reference = reference;
    }

    public String getStepId() {
        return stepId;
    }

    public void setStepId(String stepId) {
        this.stepId = stepId;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    @Override
    public Map<String, String> getAsMap(){
        Map<String, String> map = new LinkedHashMap<>();
        map.put("name", getName());
        map.put("type", getType());
        map.put("stepId", stepId);
        map.put("reference", reference);
        return map;
    }

    @Override
    public boolean equals(Object inputAsset){
        // The three fields are compared with String.equals on this object's values. If this asset
        // has a null name, stepId or reference, a non-identical comparison throws
        // NullPointerException.
        if(this == inputAsset){ 
            return true;
        }else if (inputAsset == null || getClass() != inputAsset.getClass()){
            return false;
        }else if(((Asset)inputAsset).getType().equals("DAF")){
            return false;
        }else if(((Asset)inputAsset).getType().equals("workflow")){
            return false;
        }else if(((Asset)inputAsset).getType().equals("REST")){
            return false;
        }else {
            FlowAsset queryAsset = (FlowAsset) inputAsset;
            //Comparing the type is not needed as we already know the type of inputAsset belonging to this subclass is flow
            return this.getName().equals(queryAsset.getName()) && this.getStepId().equals(queryAsset.getStepId()) && this.getReference().equals(queryAsset.getReference());
        }
    }

    @Override
    public IDataMap getAsIDataMap(){
        IDataMap map = new IDataMap();
        map.put("name", getName());
        map.put("type", getType());
        map.put("stepId", stepId);
        map.put("reference", reference);
        return map;
    }

    @Override
    public int hashCode(){
        // Reads the name and type fields inherited from Asset directly, together with stepId and
        // reference. Objects.hash accepts nulls.
        return Objects.hash(name, type, stepId, reference);
    }

    @Override
    public String getAssetId() {
        // Concatenates with no separator: name "pkg:svc" and stepId "3" give "pkg:svc3". A null
        // stepId is appended as "null".
        return this.getName() + this.stepId;
    }

}
