/*
 * Migrates configuration files by choice: Individual takes the paths listed in configs, All walks
 * the source config directory, and any other choice copies nothing. Each file is copied to the
 * same relative path under the destination, and one event is recorded per file. monitor.cnf is
 * passed through MonitorConfWorker before and after its copy. Finally the chosen values from
 * migrateCfgPropVals are added to the destination server.cnf.
 */
package com.wm.app.b2b.server.migrate;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Copies the configuration files of the source server (all, none or the chosen ones) into the
 * destination, then sets the server properties whose defaults changed as the user chose. The
 * password manager's files stay out: PassManMigrator moves their contents.
 */
public class ConfigMigrator extends MigrationBase {

    /**
     * Matched by file name alone, at any depth below the config directory.
     */
    private static final List<String> PASSMAN_FILES = Arrays.asList("passman.cnf", "configPassman.cnf",
            "txnPassStore.dat", "ae256mpwd.dat", "empw.dat");

    /**
     * The files below the source config directory that are migrated, leaving out the password
     * manager's files and those that already are the destination's own (a migration in place).
     */
    public static List<File> getListOfConfigFiles(File srcDir, File destDir) throws IOException {
        List<File> files = new ArrayList<File>();
        File destConfig = DirectoryProvider.getConfigDir(destDir).getCanonicalFile();
        File srcConfig = DirectoryProvider.getConfigDir(srcDir);
        // Canonical paths are compared so that links or relative parts cannot hide that both
        // servers share one config directory. In that case nothing is listed, since each file
        // would be copied onto itself.
        if (!srcConfig.getCanonicalFile().equals(destConfig)) {
            addFiles(srcConfig, files);
        }
        return files;
    }

    private static void addFiles(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        // Sorting makes the copy and event order the same on every run.
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                addFiles(child, files);
            } else if (!PASSMAN_FILES.contains(child.getName())) {
                files.add(child);
            }
        }
    }

    public void migrate(IData input) throws Exception {
        InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
        File srcDir = new File(installationData.getSrcDir());
        File destDir = new File(installationData.getDestDir());
        IDataMap inputMap = new IDataMap(input);
        String choice = inputMap.getAsString("migrateConfigs");
        List<File> files = new ArrayList<File>();
        if (MigrationUtil.isIndividual(choice)) {
            IData configs = inputMap.getAsIData("configs");
            if (configs != null) {
                IDataCursor cursor = configs.getCursor();
                while (cursor.next()) {
                    // Each value is a path relative to the source server directory; the keys are
                    // not used.
                    files.add(new File(srcDir, String.valueOf(cursor.getValue())));
                }
                cursor.destroy();
            }
        } else if (MigrationUtil.isAll(choice)) {
            files = getListOfConfigFiles(srcDir, destDir);
        }
        for (File srcFile : files) {
            // The relative path keeps the layout. For example, an entry config/ports.cnf is copied
            // to config/ports.cnf under the destination.
            String name = MigrationUtil.getRelativeFileName(srcDir, srcFile);
            File destFile = new File(destDir, name);
            IWorker worker = "monitor.cnf".equals(srcFile.getName()) ? new MonitorConfWorker() : null;
            if (worker != null) {
                // preProcess sees the source file and the whole input before anything is written;
                // postProcess then gets the copy.
                worker.preProcess(srcFile, input);
            }
            // Parent folders are created because the destination may not have the nested directory
            // yet.
            destFile.getParentFile().mkdirs();
            Files.copy(srcFile, destFile);
            if (worker != null) {
                worker.postProcess(destFile);
            }
            MigrationApp.addMigrationEvent(new MigrationEvent(migratorBean.getName(), name,
                    MigrationUtil.formatMessage("cfgMigrationFileMigrated", name)));
        }
        // Runs after the copies, so the properties land in the server.cnf just copied from the
        // source when that file was chosen.
        IData propertyValues = inputMap.getAsIData("migrateCfgPropVals");
        if (propertyValues != null) {
            setServerProperties(new File(DirectoryProvider.getConfigDir(destDir), "server.cnf"), propertyValues);
        }
    }

    /**
     * Adds the chosen values to the destination server.cnf; a property it already holds stays.
     */
    private void setServerProperties(File serverCnf, IData values) throws IOException {
        Properties props = MigrationUtil.loadWattProperties(serverCnf);
        IDataCursor cursor = values.getCursor();
        while (cursor.next()) {
            // Null values are skipped. A key already present, whether from the source copy or the
            // destination's own file, is kept as it is.
            if (cursor.getValue() != null && !props.containsKey(cursor.getKey())) {
                props.setProperty(cursor.getKey(), cursor.getValue().toString());
            }
        }
        cursor.destroy();
        serverCnf.getParentFile().mkdirs();
        // store rewrites the whole file from the loaded properties plus the additions.
        try (OutputStream os = new FileOutputStream(serverCnf)) {
            props.store(os, null);
        }
        MigrationApp.addMigrationEvent(new MigrationEvent(migratorBean.getName(), "server.cnf",
                "cfgMigrationPropertiesSet"));
    }
}
