/*
 * Runs a console migration. The constructor checks the source directory and fixes both directories
 * as absolute paths. migrate registers this driver as the feedback provider and takes each
 * migrator's input from an import file or from its console client. It can write those inputs to an
 * export file, then hands the migrators and inputs to MigrationApp.
 */
package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.app.b2b.server.migrate.MigratorBean;
import com.wm.app.b2b.server.migrate.UserFeedbackProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a migration from the command line:
 * -srcDir <source server directory> -destDir <destination server directory>
 * [-importFile <choices>] [-exportFile <choices>] [-silent] [-skipPlatformCompatCheck].
 * The choices of each migrator are asked on the console through its client, or read from the
 * import file (a silent run); -exportFile keeps the answers for a later silent run.
 */
public class CmdLineToolMigrationDriver implements UserFeedbackProvider {

    private final CmdLineProcessor cmdLineProcessor;
    private final InstallationData installationData;

    public CmdLineToolMigrationDriver(String[] args) throws MigrationException {
        cmdLineProcessor = new CmdLineProcessor(args);
        String srcDir = cmdLineProcessor.getValue("-srcDir");
        // A missing -srcDir, or one that names no existing directory, stops the run before any
        // migrator is built.
        if (srcDir == null || !new File(srcDir).isDirectory()) {
            throw new MigrationException(MigrationUtil.formatMessage("migrationDriverNoSourceDir", srcDir));
        }
        String destDir = cmdLineProcessor.getValue("-destDir");
        // Without -destDir the destination is the JVM's working directory (user.dir).
        if (destDir == null) {
            destDir = System.getProperty("user.dir");
        }
        installationData = new InstallationData(new File(srcDir).getAbsolutePath(), new File(destDir).getAbsolutePath());
    }

    public InstallationData getInstallationData() {
        return installationData;
    }

    public boolean isSilent() {
        // An import file implies silent mode even without -silent, because its choices replace the
        // prompts.
        return cmdLineProcessor.hasFlag("-silent") || cmdLineProcessor.getValue("-importFile") != null;
    }

    /**
     * Gathers the choices of the migrators and runs them.
     *
     * @return true when every migrator succeeded
     */
    public boolean migrate(List<MigratorBean> migrators) throws MigrationException {
        // Registered first, so it is in place before any client is created or any migrator runs.
        MigrationApp.setUserFeedbackProvider(this);
        Map<String, IData> inputs = new HashMap<String, IData>();
        IDataXMLCoder coder = new IDataXMLCoder();
        try {
            String importFile = cmdLineProcessor.getValue("-importFile");
            if (importFile != null) {
                IDataCursor cursor = coder.readFromFile(new File(importFile)).getCursor();
                while (cursor.next()) {
                    // Only entries whose value is itself an IData are kept, under their key, which
                    // must match a migrator name. Other top-level entries are ignored.
                    if (cursor.getValue() instanceof IData) {
                        inputs.put(cursor.getKey(), (IData) cursor.getValue());
                    }
                }
                cursor.destroy();
            } else if (!isSilent()) {
                for (MigratorBean bean : migrators) {
                    // A migrator without a client class gets no console input.
                    if (bean.getClientClassName() == null) {
                        continue;
                    }
                    CmdAbstractMigratorClient client = (CmdAbstractMigratorClient) Class
                            .forName(bean.getClientClassName()).getDeclaredConstructor().newInstance();
                    client.gatherData();
                    client.confirmData();
                    // An unselected migrator gets no entry in inputs.
                    if (client.isSelected()) {
                        inputs.put(bean.getName(), client.getIData());
                    }
                }
            }
            // The export is written after all input is gathered but before any migrator runs, so
            // the file exists even if migration later fails. With an import file, it rewrites the
            // imported entries.
            String exportFile = cmdLineProcessor.getValue("-exportFile");
            if (exportFile != null) {
                IData choices = IDataFactory.create();
                IDataCursor cursor = choices.getCursor();
                for (Map.Entry<String, IData> input : inputs.entrySet()) {
                    IDataUtil.put(cursor, input.getKey(), input.getValue());
                }
                cursor.destroy();
                coder.writeToFile(new File(exportFile), choices);
            }
        } catch (IOException | ReflectiveOperationException e) {
            // Reflection errors from a client class and file errors from the import or export both
            // reach the caller as MigrationException.
            throw new MigrationException(e);
        }
        return MigrationApp.migrate(migrators, inputs);
    }
}
