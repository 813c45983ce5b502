// Stand-in for the maker's platform-migration library: the base of its migrators.
package com.talrero.platform.migration.migrators;

import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationApp;

/**
 * A migrator of the platform. It works on its own copy of the installation directories of the
 * running migration, so a migrator that rewrites them leaves the others' untouched.
 */
public abstract class AbstractMigrator {

    private InstallationData installationData;

    public InstallationData getInstallationData() {
        if (installationData == null) {
            installationData = new InstallationData(MigrationApp.getUserFeedbackProvider().getInstallationData());
        }
        return installationData;
    }
}
