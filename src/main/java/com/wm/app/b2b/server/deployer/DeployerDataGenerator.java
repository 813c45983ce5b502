/*
 * Builds the deployment descriptor of a package. The result is a composite named after the
 * package. Its components come from every registered asset handler scanning the package's folder
 * under the server's package directory, and its properties are the export's common properties. The
 * composite is either returned as is or serialized to a temporary stream by
 * createPackageACDLAsStream. A system package skips the handlers and gets one file component per
 * listed asset path. The static commonProperties map is process-wide state that export steps read
 * and write between calls.
 */
package com.wm.app.b2b.server.deployer;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.handlers.AssetHandlerHolder;
import com.wm.app.b2b.server.deployer.handlers.AssetHandlerManager;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.util.FileUtil;
import com.wm.util.Values;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds the data of deployment exports; keeps the properties the export steps share
 * (e.g. "createAclPkgCnfFile").
 */
public class DeployerDataGenerator {

    /**
     * Shared by every caller and every thread; ConcurrentHashMap rejects null keys and values, so
     * a property with no value cannot be stored here.
     */
    private static final Map<String, String> commonProperties = new ConcurrentHashMap<String, String>();

    /**
     * Returns the live map, not a copy: writes through it change the properties of every later
     * export.
     */
    public static Map<String, String> getCommonProperties() {
        return commonProperties;
    }

    /**
     * The composite of a package: the assets that each registered asset handler finds in the
     * package's folder, as components.
     */
    public static CompositeConfig createPackageCompositeConfig(String packageName)
            throws DeployerException {
        // Report messages the handlers add go to a list that is dropped, so callers of this
        // overload see only the components.
        return createPackageCompositeConfig(packageName, new ArrayList<>());
    }

    private static CompositeConfig createPackageCompositeConfig(String packageName,
            List<AcdlReportMessage> messages) throws DeployerException {
        CompositeConfig composite = new CompositeConfig(packageName);
        FileHandler files = new FileHandler(
                new File(PackageManager.getPackageDir(), packageName));
        // Handlers run in registration order and their components are added handler by handler;
        // getting the holders can throw when the default handler fails to load.
        for (AssetHandlerHolder holder
                : AssetHandlerManager.instance().getAssetHandlerHolders()) {
            holder.getAssetHandler().extractNonNs(files, messages).forEach(composite::addComponent);
        }
        return composite;
    }

    /**
     * The composite of a system package: one "isfile" component for each of its configured asset
     * files (the path in the package is the component's name and display name), with the export's
     * common properties.
     */
    public static CompositeConfig createSystemPackageCompositeConfig(
            String packageName, Map<String, String> commonProperties,
            List<AcdlReportMessage> messages,
            Values manifestEntries, List<String> assets) {
        CompositeConfig composite = new CompositeConfig(packageName);
        addProperties(composite, commonProperties);
        // A null asset list yields a composite with only the properties; for asset "config/a.cnf"
        // the component is named and displayed "config/a.cnf" with type "isfile".
        for (String asset : assets == null ? Collections.<String>emptyList() : assets) {
            ComponentConfig c = ComponentConfigFactory
                    .createComponentConfig(asset, "isfile");
            c.setDisplayName(asset);
            composite.addComponent(c);
        }
        return composite;
    }

    /** The composite descriptor of a package with the export's common properties, as a stream. */
    public static FileUtil.TemporaryOutputStream createPackageACDLAsStream(String packageName,
            Map<String, String> commonProperties, List<AcdlReportMessage> messages,
            Values manifestEntries) throws DeployerException {
        CompositeConfig composite = createPackageCompositeConfig(packageName, messages);
        // Properties are added after all components are extracted; a property equal by name and
        // value to one already present is skipped.
        addProperties(composite, commonProperties);
        return composite.getXMLAsStream();
    }

    private static void addProperties(CompositeConfig composite,
            Map<String, String> properties) {
        // The map must not be null; properties are added in its iteration order, which for the
        // shared concurrent map is unspecified.
        for (Map.Entry<String, String> p : properties.entrySet()) {
            composite.addProperty(new PropertyConfig(p.getKey(), p.getValue()));
        }
    }
}
