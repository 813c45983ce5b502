/*
 * Holds the vault connection, alias and package name that the password-manager proxies share.
 * setPackage must run before setAlias, because setAlias reads the package only when it runs, to
 * pick which vaults.json to load. setAlias then keeps the first enabled connection with a matching
 * alias. Subclasses read the state through guarded accessors that throw a ServiceException while
 * it is unset.
 */
package com.talrero.is.vault.passman;

import com.talrero.is.vault.logging.VaultExceptionMessageBundle;
import com.talrero.is.vault.logging.VaultLogUtil;
import com.talrero.is.vault.spi.VaultConnection;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.util.Strings;

import java.io.File;
import java.util.Arrays;
import java.util.Optional;

public abstract class AbstractProxy {

    private VaultConnection connection;
    private String alias;
    private String pkg;

    /**
     * A null package makes setAlias read the server-wide configuration file, and makes CacheUtil
     * omit the package prefix from cache names.
     */
    public final void setPackage(String pkg) {

        VaultLogUtil.trace("AbstractProxy: setPackage called with arg: " + pkg);
        this.pkg = pkg;
    }

    public final void setAlias(String alias) throws Exception {

        VaultLogUtil.trace("AbstractProxy: setAlias called with arg: " + alias);
        // read vaults.json
        File configFile;
        if (pkg != null) {
            // use package to find vault
            var pkgConfDir = Server.getResources().getPackageConfigDir(pkg);
            configFile = new File(pkgConfDir, "vaults.json");
        } else {
            configFile = Server.getResources().getConfigFile("vaults.json");
        }
        var connections = VaultConnection.read(configFile);
        // Only enabled connections are candidates, and with repeated aliases the first one in file
        // order wins; a null alias matches nothing, so the call throws.
        var optional = Arrays.stream(connections).filter(c -> c.enabled() && c.alias().equals(alias)).findFirst();
        if (optional.isEmpty()) {
            VaultLogUtil.critical("AbstractProxy: Vault connection with alias '" + alias + "' does not exist.");
            throw new ServiceException(VaultExceptionMessageBundle.class, "5", "", alias);
        }
        // Both fields are assigned only after a match, so a failed call leaves any earlier alias
        // and connection in place.
        this.alias = alias;
        this.connection = optional.get();
    }

    protected final VaultConnection connection() throws Exception {

        // The connection stays null until a call to setAlias succeeds.
        if (connection == null) {
            VaultLogUtil.critical("AbstractProxy: Invalid connection for alias: " + alias);
            throw new ServiceException(VaultExceptionMessageBundle.class, "15", "", alias);
        }
        return connection;
    }

    protected final String alias() throws Exception {

        if (Strings.isEmpty(alias)) {
            VaultLogUtil.critical("AbstractProxy: Missing required parameter: alias");
            throw new ServiceException(VaultExceptionMessageBundle.class, "1", "", "alias");
        }
        return alias;
    }

    protected final String pkg() throws Exception {

        // Unlike the other accessors this does not check its value and may return null.
        return pkg;
    }
}
