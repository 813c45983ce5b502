package com.wm.app.b2b.server.deployer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds the data of deployment exports; keeps the properties the export steps share
 * (e.g. "createAclPkgCnfFile").
 */
public class DeployerDataGenerator {

    private static final Map<String, String> commonProperties = new ConcurrentHashMap<String, String>();

    public static Map<String, String> getCommonProperties() {
        return commonProperties;
    }

    /**
     * The composite of a package: the assets that each registered asset handler finds in the
     * package's folder, as components.
     */
    public static com.wm.app.b2b.server.deployer.config.CompositeConfig createPackageCompositeConfig(String packageName)
            throws DeployerException {
        com.wm.app.b2b.server.deployer.config.CompositeConfig composite = new com.wm.app.b2b.server.deployer.config.CompositeConfig(packageName);
        com.wm.app.b2b.server.deployer.repository.FileHandler files = new com.wm.app.b2b.server.deployer.repository.FileHandler(
                new java.io.File(com.wm.app.b2b.server.PackageManager.getPackageDir(), packageName));
        java.util.List<com.talrero.deployer.common.acdl.AcdlReportMessage> messages = new java.util.ArrayList<>();
        for (com.wm.app.b2b.server.deployer.handlers.AssetHandlerHolder holder
                : com.wm.app.b2b.server.deployer.handlers.AssetHandlerManager.instance().getAssetHandlerHolders()) {
            holder.getAssetHandler().extractNonNs(files, messages).forEach(composite::addComponent);
        }
        return composite;
    }
}
