// Stand-in for the maker's platform-migration library: the base of its migrators.
package com.talrero.platform.migration.migrators;

import com.wm.app.b2b.server.migrate.AbstractISMigrator;
import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;

import java.io.File;

/**
 * A migrator of the platform: it migrates the profile of the installation. It works on its own
 * copy of the installation directories of the running migration, whose destination is the
 * destination server's profile folder, &lt;install&gt;/profiles/IS (IS_&lt;instance&gt; for an
 * instance); the source stays the source server folder, from which the server's migrators find
 * the source profile.
 */
public class AbstractMigrator {

    private InstallationData installationData;

    public InstallationData getInstallationData() {
        if (installationData == null) {
            installationData = new InstallationData(MigrationApp.getUserFeedbackProvider().getInstallationData());
            File dest = new File(installationData.getDestDir());
            String profile = DirectoryProvider.isMultiInstanceLayout(dest) ? "IS_" + dest.getName() : "IS";
            installationData.setDestDir(new File(DirectoryProvider.getInstallRootDir(dest), AbstractISMigrator.PROFILES_FOLDER
                    + Constants.FILE_SEPARATOR + profile).getAbsolutePath());
        }
        return installationData;
    }
}
