/*
 * Groups the assets assigned to one runtime alias. removeAsset deletes one specific asset by its
 * key fields. removeWholeAsset deletes every asset sharing a broader key: all steps of a workflow
 * uid or flow name, or, when the query's path is null, every REST entry with that name. getAsMap
 * and getAsIDataMap produce the serialised forms that ProjectMappingModel collects. The assets
 * list is stored by reference and returned live, never copied.
 */
package com.talrero.is.projectmapping.model;

import com.talrero.is.util.IDataMap;
import com.wm.data.IData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Runtime{

    private String runtimeAlias;
    private List<Asset> assets;
    
    /**
     * assets stays null on this path until setAssets runs, so addAsset would fail before then.
     */
    Runtime() {
        // needed for YAML deserialization
    }

    public Runtime(String runtimeAlias){
        this.runtimeAlias = runtimeAlias;
        // assets stores list of all Asset object under a runtime
        assets =  new ArrayList<>();
    }

    public Runtime(String runtimeAlias, List<Asset> assets) {
        this.runtimeAlias = runtimeAlias;
        // Keeps the caller's list itself, so later changes to it on either side are shared.
        this.assets =  assets;
    }

    public String getRuntimeAlias() { return runtimeAlias; }

    public void setRuntimeAlias(String runtimeAlias) { this.runtimeAlias = runtimeAlias; }

    /**
     * Returns the live list. ProjectMappingModel checks its size to decide whether to drop this
     * runtime.
     */
    public List<Asset> getAssets() {
        return assets;
    }

    public void setAssets(List<Asset> assets) { this.assets = assets; }

    public void addAsset(Asset asset) {
        this.assets.add(asset);
    }

    /**
     * Fields outside the key, such as reference, are ignored, so a query carrying an updated
     * reference still removes the stored entry. Stored fields are compared with String.equals, so
     * a stored asset with a null key field throws NullPointerException.
     */
    public void removeAsset(Asset queryAsset) {
        if (queryAsset.getType().equals("workflow")) { 
            String uid = ((WorkflowAsset)queryAsset).getUid();
            String stepId = ((WorkflowAsset)queryAsset).getStepId();
            assets.removeIf(asset -> (asset.getType().equals("workflow") && ((WorkflowAsset)asset).getUid().equals(uid) && ((WorkflowAsset)asset).getStepId().equals(stepId)));
        }else if (queryAsset.getType().equals("flow")) {
            String flowName = ((FlowAsset)queryAsset).getName();
            String stepId = ((FlowAsset)queryAsset).getStepId();
            assets.removeIf(asset -> (asset.getType().equals("flow") && ((FlowAsset)asset).getName().equals(flowName) && ((FlowAsset)asset).getStepId().equals(stepId)));
        }else if (queryAsset.getType().equals("REST")) {
            String resourceName = ((RESTAsset)queryAsset).getName();
            String path = ((RESTAsset)queryAsset).getPath();
            String action = ((RESTAsset)queryAsset).getAction();
            assets.removeIf(asset -> (asset.getType().equals("REST") && ((RESTAsset)asset).getName().equals(resourceName) 
            && ((RESTAsset)asset).getPath().equals(path) && ((RESTAsset)asset).getAction().equals(action)));
        }else {
            // DAF and any other type fall back to the asset's own equals.
            assets.removeIf(asset -> asset.equals(queryAsset));
        }
    }

    public void removeWholeAsset(Asset queryAsset) {
        if (queryAsset.getType().equals("workflow")) { 
            String uid = ((WorkflowAsset)queryAsset).getUid();
            assets.removeIf(asset -> (asset.getType().equals("workflow") && ((WorkflowAsset)asset).getUid().equals(uid)));
        }else if (queryAsset.getType().equals("flow")) {
            String flowName = ((FlowAsset)queryAsset).getName();
            assets.removeIf(asset -> (asset.getType().equals("flow") && ((FlowAsset)asset).getName().equals(flowName)));
        }else if (queryAsset.getType().equals("REST")) {
            String resourceName = ((RESTAsset)queryAsset).getName();
            String path = ((RESTAsset)queryAsset).getPath();
            String action = ((RESTAsset)queryAsset).getAction();
            // A null path widens the match to every REST entry with that name. For example, name
            // "orders" removes both the "/items GET" and the "/items POST" entries.
            if(path == null) {
            assets.removeIf(asset -> (asset.getType().equals("REST") && ((RESTAsset)asset).getName().equals(resourceName)));
            }else {
                // With a path given, this matches exactly as removeAsset does.
                assets.removeIf(asset -> (asset.getType().equals("REST") && ((RESTAsset)asset).getName().equals(resourceName) 
                && ((RESTAsset)asset).getPath().equals(path) && ((RESTAsset)asset).getAction().equals(action)));
            }
        }else {
            assets.removeIf(asset -> asset.equals(queryAsset));
        }
    }

    public Map<String, Object> getAsMap(){
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("runtimeAlias", this.getRuntimeAlias());

        List<Map<String, String>> assetsMap =  new ArrayList<>();
        this.assets.forEach(asset->{
            assetsMap.add(asset.getAsMap());
        });
        map.put("assets", assetsMap);

        return map;
    }

    public IDataMap getAsIDataMap(){
        IDataMap map = new IDataMap();
        map.put("runtimeAlias", this.getRuntimeAlias());

        List<IData> assetsMap =  new ArrayList<>();
        this.assets.forEach(asset->{
            assetsMap.add(asset.getAsIDataMap().getIData());
        });
        // The assets are stored as an IData array, while getAsMap stores them as a List.
        map.put("assets", assetsMap.toArray(IData[]::new));
        return map;
    }

}
