/*
 * Looks up a package's manifest through PackageManager and reads its product_name property.
 */
package com.talrero.is.util;

import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.PackageManager;

/**
 * The product name a package shows under (its manifest's product_name), for packages that have one.
 */
public class ProductNameMapper {
    private ProductNameMapper() {
    }

    /**
     * True only when a non-blank product_name is found, so an existing package without one also
     * gives false.
     */
    public static boolean doesPackageNameExist(String packageName) {
        return getProductName(packageName) != null;
    }

    public static String getProductName(String packageName) {
        Manifest m = PackageManager.getManifest(packageName);
        if (m == null || m.getProperties() == null) {
            return null;
        }
        Object name = m.getProperties().get("product_name");
        // A blank value such as "  " becomes null; any other value is returned untrimmed.
        return name == null || name.toString().trim().length() == 0 ? null : name.toString();
    }
}
