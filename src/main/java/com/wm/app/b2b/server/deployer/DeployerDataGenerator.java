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
        return createPackageCompositeConfig(packageName, new java.util.ArrayList<>());
    }

    private static com.wm.app.b2b.server.deployer.config.CompositeConfig createPackageCompositeConfig(String packageName,
            java.util.List<com.talrero.deployer.common.acdl.AcdlReportMessage> messages) throws DeployerException {
        com.wm.app.b2b.server.deployer.config.CompositeConfig composite = new com.wm.app.b2b.server.deployer.config.CompositeConfig(packageName);
        com.wm.app.b2b.server.deployer.repository.FileHandler files = new com.wm.app.b2b.server.deployer.repository.FileHandler(
                new java.io.File(com.wm.app.b2b.server.PackageManager.getPackageDir(), packageName));
        for (com.wm.app.b2b.server.deployer.handlers.AssetHandlerHolder holder
                : com.wm.app.b2b.server.deployer.handlers.AssetHandlerManager.instance().getAssetHandlerHolders()) {
            holder.getAssetHandler().extractNonNs(files, messages).forEach(composite::addComponent);
        }
        return composite;
    }

    /**
     * The composite of a system package: one "isfile" component for each of its configured asset
     * files (the path in the package is the component's name and display name), with the export's
     * common properties.
     */
    public static com.wm.app.b2b.server.deployer.config.CompositeConfig createSystemPackageCompositeConfig(
            String packageName, Map<String, String> commonProperties,
            java.util.List<com.talrero.deployer.common.acdl.AcdlReportMessage> messages,
            com.wm.util.Values manifestEntries, java.util.List<String> assets) {
        com.wm.app.b2b.server.deployer.config.CompositeConfig composite = new com.wm.app.b2b.server.deployer.config.CompositeConfig(packageName);
        addProperties(composite, commonProperties);
        for (String asset : assets == null ? java.util.Collections.<String>emptyList() : assets) {
            com.wm.app.b2b.server.deployer.config.ComponentConfig c = com.wm.app.b2b.server.deployer.config.ComponentConfigFactory
                    .createComponentConfig(asset, "isfile");
            c.setDisplayName(asset);
            composite.addComponent(c);
        }
        return composite;
    }

    /** The composite descriptor of a package with the export's common properties, as a stream. */
    public static com.wm.util.FileUtil.TemporaryOutputStream createPackageACDLAsStream(String packageName,
            Map<String, String> commonProperties, java.util.List<com.talrero.deployer.common.acdl.AcdlReportMessage> messages,
            com.wm.util.Values manifestEntries) throws DeployerException {
        com.wm.app.b2b.server.deployer.config.CompositeConfig composite = createPackageCompositeConfig(packageName, messages);
        addProperties(composite, commonProperties);
        return composite.getXMLAsStream();
    }

    private static void addProperties(com.wm.app.b2b.server.deployer.config.CompositeConfig composite,
            Map<String, String> properties) {
        for (Map.Entry<String, String> p : properties.entrySet()) {
            composite.addProperty(new com.wm.app.b2b.server.deployer.config.PropertyConfig(p.getKey(), p.getValue()));
        }
    }
}
