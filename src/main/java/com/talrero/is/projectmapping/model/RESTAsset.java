/*
 * Represents a REST resource asset identified by name, path and action, carrying a reference, with
 * its type always set to "REST". The map and IData views emit name, type, path, action and
 * reference in that order. equals uses null-safe comparisons over all five fields. getAssetId
 * joins name, path and action, the same key ProjectMappingModel builds for REST assets in its
 * index.
 */
package com.talrero.is.projectmapping.model;

import com.talrero.is.util.IDataMap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class RESTAsset extends Asset{
    private String path;
    private String action;
    private String reference;

    /**
     * Type tag passed to Asset. Other classes compare against the literal "REST" before casting to
     * RESTAsset.
     */
    public static final String rest = "REST";

    RESTAsset() {
    }

    public RESTAsset(String name, String path, String action, String reference) {
        super(name, rest);
        this.path = path;
        this.action = action;
        this.reference = reference;
    }

    /**
     * Reinitialises an existing instance and forces its type back to "REST".
     */
    public void setAsset(String name, String path, String action, String reference) {
        super.setAsset(name, rest);
        this.path = path;
        this.action = action;
        this.reference = reference;
    }

    public String getPath() { return this.path; }

    public void setPath(String path) { this.path = path; }

    public String getAction() { return this.action; }

    public void setAction(String action) { this.action = action; }

    public String getReference() { return this.reference; }

    public void setReference(String reference) { this.reference = reference; }

    @Override
    public Map<String, String> getAsMap(){
        Map<String, String> map = new LinkedHashMap<>();
        map.put("name", getName());
        map.put("type", getType());
        map.put("path", this.path);
        map.put("action", this.action);
        map.put("reference", this.reference);
        return map;
    }

    @Override
    public boolean equals(Object inputAsset){
        if(this == inputAsset){
            return true;
        }else if (inputAsset == null || getClass() != inputAsset.getClass()){
            return false;
        }else if(((Asset)inputAsset).getType().equals("DAF")){
            return false;
        }else if(((Asset)inputAsset).getType().equals("flow")){
            return false;
        }else if(((Asset)inputAsset).getType().equals("workflow")){
            return false;
        }else {
            RESTAsset queryAsset = (RESTAsset) inputAsset;
            // Compares with Objects.equals, so null fields compare without throwing. Reference is
            // included, so two assets with the same id but different references are not equal.
            // Runtime.removeAsset matches REST assets by name, path and action for this reason.
            return Objects.equals(name, queryAsset.name) && Objects.equals(type, queryAsset.type) && Objects.equals(path, queryAsset.path) && Objects.equals(action, queryAsset.action) && Objects.equals(reference, queryAsset.reference);
        }
    }

    @Override
    public IDataMap getAsIDataMap(){
        IDataMap map = new IDataMap();
        map.put("name", getName());
        map.put("type", getType());
        map.put("path", this.path);
        map.put("action", this.action);
        map.put("reference", this.reference);
        return map;
    }

    @Override
    public String getAssetId() {
        // Concatenates with no separator: name "orders", path "/items" and action "GET" give
        // "orders/itemsGET". A null path gives "ordersnullGET".
        return this.name + this.path + this.action;
    }


    @Override
    public int hashCode(){
        // Uses the same five fields as equals, so equal assets hash alike.
        return Objects.hash(name, type, path, action, reference);
    }

    @Override
    public String toString() {
        return "Name: " + name + " Type: " + type + " Path: " + path + " Action: " + action + " Reference: " + reference;
    }
}
