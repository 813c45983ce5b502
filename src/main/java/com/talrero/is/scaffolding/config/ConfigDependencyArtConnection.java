/*
 * Parses an artConnection property key and its enabled flag into package, interface and connection
 * names, then compares that deployed flag with the connection's runtime state. The constructor
 * splits the key. The getters rebuild a namespace name, a display name and a status key from the
 * parts, and getStatusValue looks the connection up in the current namespace.
 */
package com.talrero.is.scaffolding.config;

import com.talrero.is.metadata.assets.ns.AdapterConnectionAsset;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConfigDependencyArtConnection {

    public static final String KEY_CONNECTION_STATUS = "connectionStatus";

    private final String packageName;
    private final String interfaceName;
    private final String connectionName;
    private final boolean isEnabled;

    public ConfigDependencyArtConnection(String configProperty, String isEnabled) {
        // Example: artConnection.MyPkg.a.b.MyConn.connectionEnabled drops the prefix and must
        // still have at least 4 parts. It then yields package MyPkg, interface a.b and connection
        // MyConn.
        List<String> parts = new ArrayList<>(Arrays.asList(configProperty.split("[.]")));
        if ("artConnection".equals(parts.get(0))) {
            parts.remove(0);
        }
        if (parts.size() < 4) {
            throw new IllegalArgumentException(
                    "Property name of type 'artConnection' needs to consist of at least 4 parts.");
        }
        String keyEnabled = parts.remove(parts.size() - 1);
        if (!"connectionEnabled".equals(keyEnabled)) {
            throw new IllegalArgumentException(
                    String.format("Last part of property is '%s' instead of expected '%s'.", keyEnabled,
                            "connectionEnabled"));
        }
        this.packageName = parts.remove(0);
        this.connectionName = parts.remove(parts.size() - 1);
        // All the middle parts are rejoined with dots, so the interface may span several segments.
        this.interfaceName = String.join(".", parts);

        // Only a case-insensitive true enables it; null or any other text means disabled.
        this.isEnabled = Boolean.parseBoolean(isEnabled);
    }

    public String getPackageName() {
        return this.packageName;
    }

    public String getFullyQualifiedName() {
        return String.format("%s:%s", this.interfaceName, this.connectionName);
    }

    public String getDisplayName() {
        return String.format("%s.%s", this.interfaceName, this.connectionName);
    }

    public boolean isEnabled() {
        return this.isEnabled;
    }

    public String getStatusKey() {
        // For the example above this gives MyPkg.a.b.MyConn.connectionStatus.
        return String.format("%s.%s.%s", this.packageName, getDisplayName(), KEY_CONNECTION_STATUS);
    }

    public String getStatusValue() {
        // The node is looked up as interface:connection. When it is absent, the package stays
        // null, and both values are passed to the asset unchanged.
        NSNode node = Namespace.current().getNode(NSName.create(getFullyQualifiedName()));
        com.wm.app.b2b.server.Package pkg = null;
        if (node != null) {
            pkg = (com.wm.app.b2b.server.Package) node.getPackage();
        }
        AdapterConnectionAsset asset = new AdapterConnectionAsset(node, pkg);
        if (asset.isEnabled() == isEnabled()) {
            return "Deployed status and runtime status are identical.";
        } else {
            return String.format("Deployed status is '%s' while runtime status is '%s'.", toStatus(this.isEnabled),
                    toStatus(asset.isEnabled()));
        }
    }

    private String toStatus(boolean isEnabled) {
        return isEnabled ? "enabled" : "disabled";
    }

}
