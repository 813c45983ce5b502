/*
 * Serves login-context entries from one JAAS file through a single lazily created instance. The
 * file is loaded at construction, again on refresh, and on the first lookup after a failed or
 * missing load. The parsed Configuration sits in a volatile field, so readers see a fully loaded
 * value without locking.
 */
package com.wm.app.b2b.server.auth.jaas;

import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.Server;
import com.wm.util.JournalLogger;

import java.io.File;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import java.security.URIParameter;

/**
 * The server's JAAS configuration: the login contexts of config/is_jaas.cnf, in the standard
 * JAAS login configuration syntax. refresh() reads the file again.
 */
public class ISJAASConfiguration extends Configuration {

    private static ISJAASConfiguration instance;

    private volatile Configuration loaded;

    public static synchronized ISJAASConfiguration getInstance() {
        if (instance == null) {
            instance = new ISJAASConfiguration();
        }
        return instance;
    }

    private ISJAASConfiguration() {
        load();
    }

    private void load() {
        File file = getConfigFile();
        try {
            // A missing file leaves no configuration; a read or parse failure is logged and does
            // the same.
            loaded = file.exists()
                    ? Configuration.getInstance("JavaLoginConfig", new URIParameter(file.toURI()))
                    : null;
        } catch (Exception e) {
            JournalLogger.logCritical(14, 12, new String[] {file.toString(), e.getLocalizedMessage()});
            loaded = null;
        }
    }

    private static File getConfigFile() {
        if (Server.getResources() != null) {
            return Server.getResources().getConfigFile(AuthenticationManager.IS_JAAS_CNF);
        }
        // Without server resources, the standard JAAS system property names the file; failing
        // that, the file is looked up under config relative to the working directory.
        return new File(System.getProperty("java.security.auth.login.config",
                "config" + File.separator + AuthenticationManager.IS_JAAS_CNF));
    }

    /** The entries of a login context; a file not read yet (no server home then) is read now. */
    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        // Double-checked on the volatile field, so only one thread reloads and later lookups take
        // no lock.
        if (loaded == null) {
            synchronized (this) {
                if (loaded == null) load();
            }
        }
        Configuration c = loaded;
        // Null when nothing was loaded, the same answer as for an unknown context name.
        return c == null ? null : c.getAppConfigurationEntry(name);
    }

    @Override
    public synchronized void refresh() {
        load();
    }
}
