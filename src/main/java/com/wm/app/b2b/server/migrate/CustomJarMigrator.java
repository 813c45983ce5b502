/*
 * Copies each listed entry from the source server directory to the same path under the
 * destination. It descends into folders and records one event per file copied. A None choice or a
 * missing list copies nothing; any other choice copies exactly the entries listed.
 */
package com.wm.app.b2b.server.migrate;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.migrate.cmd.CmdCustomJarMigratorClient;
import com.wm.data.IData;
import com.wm.util.Files;

import java.io.File;
import java.io.IOException;

/**
 * Copies the custom jars the user chose (all, none or the chosen ones) of the source server's
 * custom jar folder, and of the common one of a multi-instance layout, to the same place in the
 * destination. Each entry of "files" is a jar or a folder, relative to the source server.
 */
public class CustomJarMigrator extends MigrationBase {

    public void migrate(IData input) throws Exception {
        InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
        File srcDir = new File(installationData.getSrcDir());
        File destDir = new File(installationData.getDestDir());
        IDataMap inputMap = new IDataMap(input);
        String[] files = inputMap.getAsStringArray("files");
        if (MigrationUtil.isNone(inputMap.getAsString(CmdCustomJarMigratorClient.MIGRATION_CHOICE)) || files == null) {
            return;
        }
        for (String name : files) {
            copy(new File(srcDir, name), new File(destDir, name), name);
        }
    }

    private void copy(File src, File dest, String name) throws IOException {
        if (src.isDirectory()) {
            String[] children = src.list();
            // A folder that cannot be listed counts as empty. Child names are joined with / so
            // each event shows the path below the listed entry, for example lib/jars/a.jar.
            for (String child : children == null ? new String[0] : children) {
                copy(new File(src, child), new File(dest, child), name + "/" + child);
            }
        } else if (src.isFile()) {
            dest.getParentFile().mkdirs();
            Files.copy(src, dest);
            MigrationApp.addMigrationEvent(new MigrationEvent(migratorBean.getName(), name,
                    MigrationUtil.formatMessage("cfgMigrationFileMigrated", name)));
        }
    }
}
