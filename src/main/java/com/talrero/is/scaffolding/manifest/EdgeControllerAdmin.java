/*
 * Administers an edge agent that is already installed, working over the file system passed in at
 * construction. Scaffold and manifest creation are passed on to an AdminController. The other
 * methods share the inherited configurationVariables: processManifestConfigurations fills it from
 * the manifest, then preProcessConfigVariables and postProcessConfigVariables read it, so it must
 * be filled before they run. Preprocessing groups the variables by asset type and gives each group
 * to ARTAssetHandlerMock. Postprocessing sends each matching deployed asset to the
 * syncAssetWithManifest service.
 */
package com.talrero.is.scaffolding.manifest;

import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.talrero.is.dynamicvariables.DynamicVariablesManager;
import com.talrero.is.dynamicvariables.assets.AssetConstants;
import com.talrero.is.dynamicvariables.assets.IAsset;
import com.talrero.is.scaffolding.AgentException;
import com.talrero.is.scaffolding.AgentFileSystem;
import com.talrero.is.scaffolding.config.ConfigDependency;
import com.talrero.is.scaffolding.config.PackageDependency;
import com.talrero.is.scaffolding.config.SecurityConfig;
import com.talrero.is.scaffolding.model.GitAcountDetails;
import com.talrero.is.scaffolding.model.ManifestModel;
import com.talrero.is.scaffolding.util.ARTAssetHandlerMock;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * EdgeControllerAdmin is responsible for administrating an edge agent that is
 * already installed and configured.
 *
 */
public class EdgeControllerAdmin extends EdgeControllerBase implements OperationAdminEdge {

    /**
     * Built over the same file system as the base class; every scaffold and manifest creation call
     * goes through it.
     */
    final AdminController adminController;

    /**
     * Creates the controller.
     *
     * @param offline <code>true</code> means we aren't connected to the cloud
     * @param fileSystem the fileSystem to be used
     */
    public EdgeControllerAdmin(boolean offline, AgentFileSystem fileSystem) {
        super(offline, fileSystem);
        this.adminController = new AdminController(fileSystem);
    }

    @Override
    public void createScaffold(String packageName, List<String> services, List<PackageDependency> packageDependencies
            , Set<SecurityConfig> securityConfigs, boolean forceRecreate, GitAcountDetails gitAcountDetails) throws IOException {
        adminController.createScaffold(packageName, services, packageDependencies, securityConfigs, forceRecreate, gitAcountDetails);
    }

    @Override
    public ManifestModel createAgentManifest(String agentId, String[] tags, Set<String> packageNames, GitAcountDetails gitAcountDetails) throws IOException {
        return adminController.createAgentManifest(agentId, tags, packageNames, gitAcountDetails);
    }

    @Override
    void processManifestConfigurations(ManifestModel manifestModel) {
        // Each ConfigDependency's properties are merged with putAll, so a later dependency
        // overwrites an earlier one's value for the same key; nothing is cleared first, so keys
        // from earlier calls stay.
        long startTime = System.currentTimeMillis();

        List<ConfigDependency> configurations = manifestModel.getConfigurations();
        configurations.stream().map(ConfigDependency::getProperties).forEach(configurationVariables::putAll);

        logDebugTime("parsing configuration variables", startTime);
    }

    @Override
    void preProcessConfigVariables(boolean enableConnections, Set<String> connectionsToEnable, Set<String> connectionsToDisable) {
        long startTime = System.currentTimeMillis();

        // Regroups the flat configuration variables into one Properties per asset type, keyed by
        // type.
        Map<String, Properties> assetProperties = DynamicVariablesHelper.groupProperties(configurationVariables);
        Set<String> assetTypes = assetProperties.keySet();
        ARTAssetHandlerMock artAssetHandlerMock = new ARTAssetHandlerMock();
        for (String assetType : assetTypes) {
            final Properties assetProps;
            // Only artConnection properties have their connectionEnabled keys rewritten; every
            // other type goes to the handler unchanged.
            if ("artConnection".equals(assetType)) {
                assetProps = recodeConnectionEnabled(assetProperties.get(assetType), enableConnections, connectionsToEnable, connectionsToDisable);
            } else {
                assetProps = assetProperties.get(assetType);
            }
            artAssetHandlerMock.preProcessProperties(assetProps, assetType);
        }

        logDebugTime("preprocessing config variables", startTime);
    }

    @Override
    void postProcessConfigVariables(List<String> packageFilters) {
        long startTime = System.currentTimeMillis();
        Map<String, Properties> assetProperties = DynamicVariablesHelper.groupProperties(configurationVariables);
        Set<String> assetTypes = assetProperties.keySet();
        try {
            for (String assetType : assetTypes) {
                // Lists every asset of the type, because all three filter arguments are null.
                List<IAsset> assets = DynamicVariablesManager.instance().listAssets(assetType, null, null, null);
                for (IAsset asset : assets) {
                    IDataMap input = new IDataMap();
                    String assetId = asset.getAssetId();
                    // This is a substring test: a filter "Orders" also matches the id
                    // "OrdersArchive". With an empty filter list, no asset is synced.
                    boolean assetBelongsToReqPackage = packageFilters.stream()
                                                .anyMatch(pkg -> assetId.contains(pkg));
                    if(assetBelongsToReqPackage && assetExistInConfigurations(configurationVariables, assetId)){
                        String stateProperty = DynamicVariablesManager.instance().getAssetStateProperty(assetType, assetId);
                        input.put(AssetConstants.TYPE_KEY, assetType);
                        input.put(AssetConstants.ASSET_ID_KEY, assetId);
                        if (!Strings.isEmpty(stateProperty)) {
                            // Builds the key from type, id and state property; for example type
                            // "jdbc", id "a1" and state property "enabled" give "jdbc.a1.enabled".
                            // If that key is absent, String.valueOf yields the text "null".
                            String propertyKey = assetType + "." + assetId + "." + stateProperty;
                            String connectionEnabled = String.valueOf(configurationVariables.get(propertyKey));
                            input.put(AssetConstants.ENABLE_CONNECTION_KEY, connectionEnabled);
                        }
                        // For artConnection the flag is replaced by Boolean true, whatever the
                        // state property gave.
                        if ("artConnection".equals(assetType)) {
                            input.put(AssetConstants.ENABLE_CONNECTION_KEY, true);
                        }
                        // A failed sync is logged against the asset id, and the loop goes on to
                        // the next asset.
                        try {
                            Service.doInvoke("wm.client.scaffolding.assets", "syncAssetWithManifest", input.getIData());
                        } catch (Exception e) {
                            JournalLogger.logError(35, 178, assetId, e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure outside the per-asset try, such as in listAssets, ends the remaining types
            // and assets.
            JournalLogger.logError(35, 178, "", e);
        }

        logDebugTime("postprocessing config variables", startTime);
    }
    
    /**
     * Matches when any configuration key contains the asset id as a substring, not only as a whole
     * segment.
     */
    private boolean assetExistInConfigurations(Properties configVariabls, String assetId) {
    	return configVariabls.keySet().stream()
		             .anyMatch(key -> key.toString().contains(assetId));
    }

    @Override
    ManifestModel loadDefaultAgentManifest(String agentId) throws IOException {
        // The base may return null. That case is turned into error 53, which carries the cloud
        // URL.
        ManifestModel manifestModel = super.loadDefaultAgentManifest(agentId);
        if (manifestModel == null) {
            throw AgentException.illegalArgument(53, fileSystem.getCloudProperties().getCloudUrl());
        }
        return manifestModel;
    }

    /**
     * Changes the given Properties in place and returns the same object. Each key containing
     * "connectionEnabled" is replaced by one containing "artdeploymentstate", with the value
     * "enable" or "disable".
     */
    private static Properties recodeConnectionEnabled(Properties assetProps, boolean enableConnections, Set<String> connectionsToEnable, Set<String> connectionsToDisable) {
        // The keys are collected into a list first, so removing and adding entries does not change
        // the key set while it is being streamed.
        List<String> connectionEnabledProperties = assetProps.keySet().stream()
                .map(Object::toString)
                .filter(key -> key.contains("connectionEnabled"))
                .toList();
        connectionEnabledProperties.forEach(prop -> {
            assetProps.remove(prop);
            String connectionName = ARTAssetHandlerMock.getConnectionName(prop);
            // Takes the text after the last dot, or the whole name when it has no dot, since
            // lastIndexOf gives -1 and the start is then 0.
            String connectionKey = connectionName.substring(connectionName.lastIndexOf('.') + 1);
            String newStatus = "disable";
            // The disable set wins: a key in both connectionsToEnable and connectionsToDisable, or
            // enableConnections true with the key in connectionsToDisable, still gives "disable".
            if ((enableConnections || connectionsToEnable.contains(connectionKey)) && !connectionsToDisable.contains(connectionKey)) {
                newStatus = "enable";
            }
            assetProps.put(prop.replace("connectionEnabled", "artdeploymentstate"), newStatus);
        });
        return assetProps;
    }
}
