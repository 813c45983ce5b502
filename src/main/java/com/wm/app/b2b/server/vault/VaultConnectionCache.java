/*
 * Holds the server-wide vault connections read from vaults.json in the server config directory,
 * and answers lookups by primary flag or by alias. Package-level connections are read straight
 * from the package's own vaults.json on each call and are never cached.
 */
package com.wm.app.b2b.server.vault;

import com.talrero.is.vault.logging.VaultLogUtil;
import com.talrero.is.vault.spi.VaultConnection;
import com.wm.app.b2b.server.Server;

import java.io.File;
import java.util.Arrays;
import java.util.Optional;

public class VaultConnectionCache {

    private static String CONFIG_FILE = "vaults.json";

    /**
     * Empty until refresh runs, so every lookup finds nothing before then. refresh replaces the
     * whole array at once.
     */
    private static VaultConnection[] CONNECTIONS = new VaultConnection[0];

    public static void refresh() throws Exception {
        VaultLogUtil.info("VaultConnectionCache: Refreshing cache...");
        File configFile = new File(Server.getResources().getConfigDir(), CONFIG_FILE);
        CONNECTIONS = VaultConnection.read(configFile);
    }

    public static VaultConnection[] get() {
        return CONNECTIONS;
    }

    /**
     * Returns the first connection that is both enabled and primary.
     */
    public static Optional<VaultConnection> getPrimary() {
        return Arrays.stream(CONNECTIONS)
                .filter(c -> c.enabled() && c.primary())
                .findFirst();
    }

    /**
     * Does not check the enabled flag; VaultDelegateImpl makes that check itself.
     */
    public static Optional<VaultConnection> get(String alias) {
        return Arrays.stream(CONNECTIONS)
                .filter(c -> c.alias().equals(alias))
                .findFirst();
    }

    public static Optional<VaultConnection> get(String pkg, String alias) {
        try {
            File packageConfigDir = Server.getResources().getPackageConfigDir(pkg);
            // A missing package config directory, a read error and an unmatched alias all give an
            // empty Optional; errors are only logged.
            if (packageConfigDir.exists()) {
                File configFile = new File(packageConfigDir, CONFIG_FILE);
                VaultConnection[] connections = VaultConnection.read(configFile);
                return Arrays.stream(connections)
                        .filter(c -> c.alias().equals(alias))
                        .findFirst();
            }
        } catch (Exception e) {
            VaultLogUtil.error("VaultConnectionCache: Retrieval failed - " + e.getMessage());
            e.printStackTrace();
        }
        return Optional.empty();
    }
}
