/*
 * Holds a project's mapping of runtimes to assets. runtimes maps each alias to a Runtime that owns
 * a list of assets, and assetMapping is a reverse index from asset id to the alias holding that
 * asset. Every method that adds, moves or removes assets must keep both in step. Ids are the name
 * for DAF, name+stepId for flow, name+path+action for REST, and uid+stepId for anything else.
 * Models are built from a parsed YAML map, from SnakeYAML bean loading, or empty. They are written
 * back out through getAsMap or as an IData array, and addOrUpdateAsset is the single entry point
 * that picks between adding to a runtime, creating a runtime and moving an asset.
 */
package com.talrero.is.projectmapping.model;

import com.wm.data.IData;

import io.swagger.util.Json;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.Tag;

public class ProjectMappingModel  {

    /**
     * Default used when a model is built without an explicit version. createProjectMappingModel
     * applies the same "1.0" when the YAML has no version key.
     */
    String version = "1.0";
    static final String DEFAULT_MAPPING_MODEL = "project-runtime";
    private static final Yaml yaml = new Yaml();
    String projectName;

    Map<String, Runtime> runtimes;

    // Maps the asset id to the alias of the runtime holding the asset
    Map<String, String> assetMapping = new HashMap<>();


    /**
     * runtimes stays null on this path until setRuntimes is called. assetMapping is already
     * created by its field initializer, so setRuntimes can fill it.
     */
    ProjectMappingModel() {
        // needed for yaml.loadAs()
    }

    public ProjectMappingModel(String projectName) {
        this.projectName = projectName;
        this.runtimes = new HashMap<>();
    }

    /**
     * Builds both indexes in one pass: each runtime goes in under its alias, then every one of its
     * assets is keyed to that alias. If two runtimes share an alias, the later one replaces the
     * earlier in runtimes, but the earlier one's asset ids still point at the alias.
     */
    public ProjectMappingModel(String version, String projectName, List<Runtime> runtimes) {

        this.version = version;
        this.projectName = projectName;
        this.runtimes = new HashMap<>();
        for (int iter = 0; iter < runtimes.size(); iter++){
            this.runtimes.put(runtimes.get(iter).getRuntimeAlias(), runtimes.get(iter));
            final Runtime selectedRuntime = runtimes.get(iter);
        selectedRuntime.getAssets().forEach(
            asset-> {
                if(asset.getType().equals("DAF")){
                    this.assetMapping.put(asset.getName(), selectedRuntime.getRuntimeAlias());
                }else if(asset.getType().equals("flow")){
                    // This key and the REST key below must match FlowAsset.getAssetId and
                    // RESTAsset.getAssetId, or lookups through containsAsset and
                    // getRuntimeAliasFromAssetId miss them.
                    this.assetMapping.put(((FlowAsset) asset).getName() + ((FlowAsset) asset).getStepId(), selectedRuntime.getRuntimeAlias());
                }else if(asset.getType().equals("REST")){
                    this.assetMapping.put(((RESTAsset) asset).getName() + ((RESTAsset) asset).getPath() + ((RESTAsset) asset).getAction(), selectedRuntime.getRuntimeAlias());
                }else{
                    // Any type other than DAF, flow or REST is cast to WorkflowAsset. Another
                    // Asset subclass reaching this branch throws ClassCastException.
                    this.assetMapping.put(((WorkflowAsset) asset).getUid() + ((WorkflowAsset) asset).getStepId(), selectedRuntime.getRuntimeAlias());
                }
            }
        );
        }
    }

    public static ProjectMappingModel create(String version, String projectName, List<Runtime> runtimes) { return new ProjectMappingModel(version, projectName, runtimes); }

    public static ProjectMappingModel create(String projectName) {
        return new ProjectMappingModel(projectName);
    }

    /**
     * Parses the stream into plain maps and builds the objects by hand. The projectName argument
     * is used only when the document is empty and load yields null. Otherwise the projectName from
     * the YAML wins, even when it is absent and therefore null.
     */
    public static ProjectMappingModel load(InputStream projectMappingModel, String projectName) {
        Map<String, Object> yamlMap = yaml.load(projectMappingModel);
        ProjectMappingModel result = createProjectMappingModel(yamlMap, projectName);
        return result;
    }

    public static ProjectMappingModel load(String projectMappingModel) {
        // Relies on SnakeYAML binding the text straight onto this class through the no-argument
        // constructor. There is no fallback project name and no hand-built asset parsing.
        ProjectMappingModel result = yaml.loadAs(projectMappingModel, ProjectMappingModel.class);
        return result;
    }

    public String getVersion() { return version; }

    public void setVersion(String version) { this.version = version; }

    public String getProjectName() { return projectName; }

    public void setProjectName(String projectName) { this.projectName = projectName; }

    public Map<String, Runtime> getRuntimeDetails() { return runtimes; }

    /**
     * Returns the live key set of runtimes, so it reflects later additions and removals.
     */
    public Set<String> getRuntimes() { return runtimes.keySet(); }

    /**
     * Adds index entries for every asset in the new runtimes but never clears assetMapping. Ids
     * from runtimes set earlier therefore stay in the index.
     */
    public void setRuntimes(Map<String, Runtime> runtimes) {
        this.runtimes = runtimes;
        for(final Runtime selectedRuntime : runtimes.values()) {
        selectedRuntime.getAssets().forEach(
            asset-> {
                if(asset.getType().equals("DAF")){
                    this.assetMapping.put(asset.getName(), selectedRuntime.getRuntimeAlias());
                }else if(asset.getType().equals("flow")){
                    this.assetMapping.put(((FlowAsset) asset).getName() + ((FlowAsset) asset).getStepId(), selectedRuntime.getRuntimeAlias());
                }else if(asset.getType().equals("REST")){
                    this.assetMapping.put(((RESTAsset) asset).getName() + ((RESTAsset) asset).getPath() + ((RESTAsset) asset).getAction(), selectedRuntime.getRuntimeAlias());
                }else{
                    this.assetMapping.put(((WorkflowAsset) asset).getUid() + ((WorkflowAsset) asset).getStepId(), selectedRuntime.getRuntimeAlias());
                }
            }
            );
        }    
    }

    public String dump () {
        // Dumps the bean itself under the plain map tag in block style. dumpYaml instead
        // serialises the getAsMap view.
        String data = yaml.dumpAs(this , Tag.MAP , DumperOptions.FlowStyle.BLOCK);
        return data;
    
    }

    /**
     * Replaces any runtime already stored under the same alias, then maps each of the new
     * runtime's asset ids to that alias.
     */
    public void addRuntime(Runtime runtime) {
        this.runtimes.put(runtime.getRuntimeAlias(), runtime);
        final Runtime runtimeFinal = runtime;
        runtime.getAssets().forEach(
            asset-> {
                if(asset.getType().equals("DAF")){
                    this.assetMapping.put(asset.getName(), runtimeFinal.getRuntimeAlias());
                }else if(asset.getType().equals("flow")){
                    this.assetMapping.put(((FlowAsset) asset).getName() + ((FlowAsset) asset).getStepId(), runtimeFinal.getRuntimeAlias());
                }else if(asset.getType().equals("REST")){
                    this.assetMapping.put(((RESTAsset) asset).getName() + ((RESTAsset) asset).getPath() + ((RESTAsset) asset).getAction(), runtimeFinal.getRuntimeAlias());
                }else{
                    this.assetMapping.put(((WorkflowAsset) asset).getUid() + ((WorkflowAsset) asset).getStepId(), runtimeFinal.getRuntimeAlias());
                }
            }
            );
    }

    /**
     * Touches only runtimes. Callers drop the matching assetMapping entries themselves.
     */
    private void removeRuntime(String runtimeAlias) {
        this.runtimes.remove(runtimeAlias);
    }

    private void removeRuntimes(Set<String> runtimes) {
        for(String runtimeAlias : runtimes) {
        this.runtimes.remove(runtimeAlias);
        }
    }

    /**
     * Returns null for an unknown alias, exactly like a plain get.
     */
    public Runtime getRuntime(String runtimeAlias) { return this.runtimes.getOrDefault(runtimeAlias, null); }

    public String getRuntimeAliasFromAssetId(String assetId) { return this.assetMapping.get(assetId); }

    /**
     * Precondition: runtimeAlias must already be in runtimes, otherwise this throws
     * NullPointerException. The index key comes from the asset's own getAssetId.
     */
    public void addAsset(String runtimeAlias, Asset asset){
        // Add the asset to the asset list
        this.runtimes.get(runtimeAlias).addAsset(asset);
        String id = asset.getAssetId();
        
        //Add the asset to the asset mapping
        this.assetMapping.put(id, runtimeAlias);
    }

    /**
     * Finds the holding runtime through the reverse index. An id that is not indexed gives a null
     * alias, and getRuntime(null) then returns null and fails. A runtime left with no assets is
     * dropped before the id is unmapped.
     */
    public void removeAssetReferences(Asset asset){
        String id = asset.getAssetId();
        String runtimeAlias =  this.assetMapping.get(id);
        this.getRuntime(runtimeAlias).removeAsset(asset);

        if(this.getRuntime(runtimeAlias).getAssets().size() == 0){
            this.removeRuntime(runtimeAlias);
        }

        this.assetMapping.remove(id);
    }

    /**
     * Removes every variant of the asset from all runtimes, for example all steps of one flow
     * name, using Runtime.removeWholeAsset. Empty runtimes are then dropped, and the whole index
     * is rebuilt from what remains, because the individual ids that were removed are not known
     * here.
     */
    public void removeWholeAssetReferences(Asset queryAsset){
        Set<String> runtimesList =  this.getRuntimes();
        Set<String> removeRuntimes =  new HashSet<>();
        for(String runtime : runtimesList) {
            this.runtimes.get(runtime).removeWholeAsset(queryAsset);
        }
        // Empty runtimes are only collected in this pass. Removing them while iterating the live
        // key set from getRuntimes would throw ConcurrentModificationException.
        for(String runtime : runtimesList) {
            if(this.runtimes.get(runtime).getAssets().size() == 0){
                removeRuntimes.add(runtime);
            }
        }
        this.removeRuntimes(removeRuntimes);
        // A fresh map discards stale ids. The loop below re-adds every surviving asset with the
        // same key rules as the constructor.
        this.assetMapping = new HashMap<>();
        final ProjectMappingModel outerProjectMapping = this;
        this.runtimes.values().forEach(
            selectedRuntime -> selectedRuntime.getAssets().forEach(
            asset-> {
                if(asset.getType().equals("DAF")){
                    outerProjectMapping.assetMapping.put(asset.getName(), selectedRuntime.getRuntimeAlias());
                }else if(asset.getType().equals("flow")){
                    outerProjectMapping.assetMapping.put(((FlowAsset) asset).getName() + ((FlowAsset) asset).getStepId(), selectedRuntime.getRuntimeAlias());
                }else if(asset.getType().equals("REST")){
                    outerProjectMapping.assetMapping.put(((RESTAsset) asset).getName() + ((RESTAsset) asset).getPath() + ((RESTAsset) asset).getAction(), selectedRuntime.getRuntimeAlias());
                }else{
                    outerProjectMapping.assetMapping.put(((WorkflowAsset) asset).getUid() + ((WorkflowAsset) asset).getStepId(), selectedRuntime.getRuntimeAlias());
                }
            }
            )
        );
    }

    /**
     * Version and projectName are trimmed and left out when null. Runtimes follow HashMap
     * iteration order, so their order in the output is not their insertion order.
     */
    public Map<String, Object> getAsMap(){
        Map<String, Object> map = new LinkedHashMap<>();
        if (this.version!=null){
            map.put("version", this.version.trim());
        }
        if (this.projectName!=null){
            map.put("projectName", this.projectName.trim());
        }
        List<Map<String, Object>> runtimesList =  new ArrayList<>();
        this.runtimes.values().forEach(runtimeSet->{          
            runtimesList.add(runtimeSet.getAsMap());
        });
        map.put("runtimes", runtimesList);
        return map;
    }

    /**
     * Emits only the runtimes; version and projectName are not included.
     */
    public IData[] getAsIDataArray(){
        List<IData> runtimesList =  new ArrayList<>();
        this.runtimes.values().forEach(runtimeSet->{          
            runtimesList.add(runtimeSet.getAsIDataMap().getIData());
        });
        return runtimesList.toArray(IData[]::new);
    }

    /**
     * Checks the reverse index, so id must be built the same way getAssetId builds it.
     */
    public Boolean containsAsset(String id){
        return this.assetMapping.containsKey(id);
    }

    /**
     * These three checks scan every runtime rather than the index, because they match a broader
     * key: workflows by uid across all steps, flows by name across all steps, and REST resources
     * by name across any path and action.
     */
    public Boolean containsWorkflow(String id){
        return this.runtimes.values().stream().anyMatch(runtime -> runtime.getAssets().stream().anyMatch(asset -> asset.getType().equals("workflow") && ((WorkflowAsset)asset).getUid().equals(id)));
    }

    public Boolean containsFlow(String id){
        return this.runtimes.values().stream().anyMatch(runtime -> runtime.getAssets().stream().anyMatch(asset -> asset.getType().equals("flow") && ((FlowAsset)asset).getName().equals(id)));
    }

    public Boolean containsRESTResource(String id){
        return this.runtimes.values().stream().anyMatch(runtime -> runtime.getAssets().stream().anyMatch(asset -> asset.getType().equals("REST") && ((RESTAsset)asset).getName().equals(id)));
    }
    
    /**
     * Serialises the getAsMap view through the swagger Jackson YAML mapper, not the SnakeYAML
     * instance used by dump.
     */
    public String dumpYaml() throws IOException {
        return io.swagger.v3.core.util.Yaml.pretty().writeValueAsString(this.getAsMap());
    }

    public String dumpJson() throws IOException {
        return Json.pretty().writeValueAsString(this.getAsMap());
    }

    private static Runtime createRuntimeFromMap(Map<String, Object> runtimeMap){
        // A runtime with no "assets" key becomes a Runtime with an empty, mutable list.
        List<Map<String, String>> assets = (List<Map<String, String>>)runtimeMap.getOrDefault("assets", new ArrayList<>());
        List<Asset> assetObjs = new ArrayList<>();
        assets.forEach(asset->{
            assetObjs.add(createAssetfromMap(asset));
        });

        return new Runtime((String)runtimeMap.get("runtimeAlias"), assetObjs);
    }

    /**
     * The subclass is chosen from which keys are present, checked in order uid, stepId, path; any
     * "type" key is ignored. For example, a map with both uid and stepId becomes a WorkflowAsset,
     * and a map with only name becomes a DAFAsset.
     */
    private static Asset createAssetfromMap(Map<String, String> assetMap){
       if(assetMap.containsKey("uid")){
            return new WorkflowAsset(assetMap.get("name"), assetMap.get("uid"), assetMap.get("stepId"), assetMap.get("reference"));
        }else if(assetMap.containsKey("stepId")){
            return new FlowAsset(assetMap.get("name"), assetMap.get("stepId"), assetMap.get("reference"));
        }else if(assetMap.containsKey("path")){
            return new RESTAsset(assetMap.get("name"), assetMap.get("path"), assetMap.get("action"), assetMap.get("reference"));
        }else{
            return new DAFAsset(assetMap.get("name"));
        }
    }

    private static ProjectMappingModel createProjectMappingModel(Map<String, Object> inputMap, String projectName){
        // A null map comes from an empty YAML document and yields an empty model named after the
        // caller's projectName.
        if(inputMap != null){
            String version = (String)inputMap.getOrDefault("version", "1.0");
            String inputProjectName = (String)inputMap.get("projectName");
            List<Runtime> runtimesObjects = new ArrayList<>();
            List<Map<String, Object>> runtimesMapped = (List<Map<String, Object>>)inputMap.getOrDefault("runtimes", new ArrayList<>());
            runtimesMapped.forEach(runtime->{
                runtimesObjects.add(createRuntimeFromMap(runtime));
            });
            return new ProjectMappingModel(version, inputProjectName, runtimesObjects);
        }else{
            return ProjectMappingModel.create(projectName);
        }
    }

    /**
     * Writes only the index and leaves runtimes unchanged.
     */
    public void addToAssetMapping(String id, String runtimeAlias) {this.assetMapping.put(id, runtimeAlias);}

    /**
     * Precondition: the asset's id must already be indexed. If it is not, prevRuntimeAlias is null
     * and runtimes.get(null) fails. The old entry is matched by Runtime.removeAsset on key fields
     * only, so an asset whose reference changed still replaces its stored copy.
     */
    public void updateRuntimeAssetMapping(Asset asset, String runtimeAlias) {
        final String id = asset.getAssetId();
        final String prevRuntimeAlias = this.getRuntimeAliasFromAssetId(id);

        // Same runtime: the stored object is removed and then re-added, which swaps in the new
        // instance, and the runtime is never left empty and deleted.
        if(runtimeAlias.equals(prevRuntimeAlias)){
            this.runtimes.get(prevRuntimeAlias).removeAsset(asset);
            this.assetMapping.remove(id);
            this.addAsset(runtimeAlias, asset);
            return;
        }

        // Move case: the asset is taken out of its previous runtime and index entry before being
        // placed under the new alias, which is created if missing.
        this.runtimes.get(prevRuntimeAlias).removeAsset(asset);
        this.assetMapping.remove(id);

        if(this.runtimes.containsKey(runtimeAlias)){
            this.addAsset(runtimeAlias, asset);
        }else{
            Runtime newRuntime =  new Runtime(runtimeAlias);
            newRuntime.addAsset(asset);
            this.addRuntime(newRuntime);   
            this.addToAssetMapping(id, runtimeAlias);
        }

        // The previous runtime is dropped only after the move, once it holds no assets.
        if(this.runtimes.get(prevRuntimeAlias).getAssets().size() == 0){
            this.removeRuntime(prevRuntimeAlias);
        }
    }

    /**
     * Mutates and returns the same instance. Example: id "svcA1" is not indexed and alias "rt2" is
     * unknown, so a Runtime "rt2" holding the asset is created and "svcA1" is mapped to "rt2".
     */
    public static ProjectMappingModel addOrUpdateAsset(ProjectMappingModel projectMapping, Asset asset, String runtimeAlias){
        String id = asset.getAssetId();
        if(projectMapping.containsAsset(id)){
            projectMapping.updateRuntimeAssetMapping(asset, runtimeAlias);
        }else{
            if(projectMapping.getRuntimes().contains(runtimeAlias)){
                projectMapping.addAsset(runtimeAlias, asset);
            }else{
                Runtime newRuntime =  new Runtime(runtimeAlias);
                newRuntime.addAsset(asset);
                projectMapping.addRuntime(newRuntime);
                projectMapping.addToAssetMapping(id, runtimeAlias);
            }
        }

        return projectMapping;
    }

}
