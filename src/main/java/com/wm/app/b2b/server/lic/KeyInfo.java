/*
 * Holds one shared instance of each licence key component and fills them all from the key file the
 * first time any getter runs. Every getter calls load, which takes the class lock and runs reload
 * only once. reload reads every component again and may be called later to pick up a changed key.
 * Callers get the same objects each time, so a reload changes what earlier callers see.
 */
package com.wm.app.b2b.server.lic;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * The components of the licence key (config/licenseKey.xml), read on first use and again by
 * reload().
 */
public class KeyInfo {

    private static final ProductComponentInfo product = new ProductComponentInfo();
    private static final LicenseComponentInfo license = new LicenseComponentInfo();
    private static final SalesComponentInfo sales = new SalesComponentInfo();
    private static final TNComponentInfo tn = new TNComponentInfo();
    private static final ISComponentInfo is = new ISComponentInfo();
    private static final ApiGatewayComponentInfo apiGateway = new ApiGatewayComponentInfo();
    /**
     * Components are read and merged for display in this order.
     */
    private static final ComponentInfo[] all = {product, license, sales, tn, is, apiGateway};
    private static boolean loaded = false;

    private KeyInfo() {
    }

    /**
     * Read the licence key again.
     */
    public static synchronized void reload() {
        for (ComponentInfo c : all) {
            c.setComponentInfo();
        }
        // Set only after every component is read, and under the same lock load takes, so a getter
        // never returns components from a half-read key.
        loaded = true;
    }

    private static synchronized void load() {
        if (!loaded) {
            reload();
        }
    }

    public static ProductComponentInfo getProductComponentInfo() {
        load();
        return product;
    }

    public static LicenseComponentInfo getLicenseComponentInfo() {
        load();
        return license;
    }

    public static ISComponentInfo getISComponentInfo() {
        load();
        return is;
    }

    public static ApiGatewayComponentInfo getApiGatewayComponentInfo() {
        load();
        return apiGateway;
    }

    /**
     * The number of concurrent sessions licensed.
     */
    public static int getLicenses() {
        load();
        return is.getSessions();
    }

    public static String getISProductCode() {
        load();
        return product.getProductCode();
    }

    /**
     * Every component of the key, for display.
     */
    public static IData getLicenseDetails() {
        load();
        IData out = IDataFactory.create();
        for (ComponentInfo c : all) {
            // Components missing from the key are left out of the result.
            if (c.isComponentPresent()) {
                IDataUtil.merge(c.getComponentInfo(), out);
            }
        }
        return out;
    }
}
