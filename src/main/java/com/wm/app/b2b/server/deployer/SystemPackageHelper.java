/*
 * Loads a bundled XML resource that lists system packages and their assets into two maps keyed by
 * package name. The maps then answer which packages may be extracted and with which asset keys.
 * Separately, isSystemPackage classifies a package as a system package by its Wm prefix, excluding
 * CloudStreams packages and those depending on it. Each instance decodes the resource again in its
 * constructor.
 */
package com.wm.app.b2b.server.deployer;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ImplementationConfig;
import com.wm.app.b2b.server.deployer.processors.DeployerProcessor;
import com.wm.data.IData;
import com.wm.util.coder.IDataXMLCoder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SystemPackageHelper {

    private static final String CLOUD_STREAMS_NAME = "WmCloudStreams";

    /**
     * One ComponentConfig per asset, carrying an optional implementation type and display name.
     */
    private HashMap<String, List<ComponentConfig>> configuredPackages = new HashMap<>();

    /**
     * Asset keys per package, in the same order as the components in configuredPackages.
     */
    private HashMap<String, List<String>> configuredPackageAssets = new HashMap<>();

    public SystemPackageHelper() {
        InputStream inStream = DeployerProcessor.class
                .getResourceAsStream("/com/wm/app/b2b/server/deployer/systempackages/systemPackageAssets.cnf");
        IDataXMLCoder coder = new IDataXMLCoder();
        coder.setUseOIDs(false);
        IData data = null;
        try {
            data = coder.decode(inStream);
        } catch (IOException e) {
            // data stays null if the resource can't be decoded
        }
        IDataMap dm = new IDataMap(data);
        // Without a systemPackages entry both maps stay empty, so no package is extractable.
        if (dm.get("systemPackages") != null) {
            IDataMap packages = new IDataMap((IData)dm.get("systemPackages"));
            packages.keySet().stream().forEach((String packageKey) -> {
                IDataMap assets = new IDataMap((IData) packages.get(packageKey));
                assets.keySet().stream().forEach((String assetKey) -> {
                    IDataMap asset = new IDataMap((IData)assets.get(assetKey));
                    ComponentConfig component = new ComponentConfig(assetKey);
                    if (asset.get("type") != null) {
                        component.setImplementation(new ImplementationConfig((String)asset.get("type")));
                    }
                    if (asset.get("displayName") != null) {
                        component.setDisplayName((String)asset.get("displayName"));
                    }
                    // Groups components by package, creating each list on first use.
                    configuredPackages.computeIfAbsent(packageKey, key -> new ArrayList<>()).add(component);
                    configuredPackageAssets.computeIfAbsent(packageKey, key -> new ArrayList<>()).add(assetKey);
                });
            });
        }
    }

    public boolean canExtractPackage(String packageName) {
        return configuredPackages.keySet().contains(packageName);
    }

    public boolean isSystemPackage(com.wm.app.b2b.server.Package packageObj) {
        if (packageObj != null && packageObj.getName() != null) {
            // A null package or name counts as non-system; for example, WmFoo is a system package
            // unless it is or requires WmCloudStreams.
            return packageObj.getName().startsWith("Wm") && !isCloudStreamsPackage(packageObj);
        }
        return false;
    }

    public boolean isCloudStreamsPackage(com.wm.app.b2b.server.Package packageObj) {
        // Matches WmCloudStreams itself or any package whose nested required packages include it.
        return CLOUD_STREAMS_NAME.equals(packageObj.getName())
                || (packageObj.getNestedRequiredPackageNames() != null
                && Arrays.asList(packageObj.getNestedRequiredPackageNames()).contains(CLOUD_STREAMS_NAME));
    }

    public List<String> packageAssets(String packageName) {
        // Returns null for a package not in the list; SolutionAssembler calls this only after
        // canExtractPackage has returned true.
        return configuredPackageAssets.get(packageName);
    }
}
