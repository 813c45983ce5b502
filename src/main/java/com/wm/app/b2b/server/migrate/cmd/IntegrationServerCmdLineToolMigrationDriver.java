/*
 * Builds the server's migrator list and runs it from main. The fixed MIGRATORS always run in their
 * order, and PROFILE_MIGRATORS are appended when the destination installation has a profiles
 * folder. Each bean's name is the key of its input in an import or export file, and main turns the
 * outcome into the exit code.
 */
package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.AbstractISMigrator;
import com.wm.app.b2b.server.migrate.ConfigMigrator;
import com.wm.app.b2b.server.migrate.CustomJarMigrator;
import com.wm.app.b2b.server.migrate.ISCustomWrapperMigrator;
import com.wm.app.b2b.server.migrate.InstanceMigrator;
import com.wm.app.b2b.server.migrate.JAASConfigMigrator;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.app.b2b.server.migrate.MigratorBean;
import com.wm.app.b2b.server.migrate.SFTPClientMigrator;
import com.wm.app.b2b.server.migrate.passman.PassManMigrator;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The migration tool of the server: migrates the configuration of an older server directory into
 * this one. Exit code 0 when every migrator succeeded, 1 otherwise.
 */
public class IntegrationServerCmdLineToolMigrationDriver extends CmdLineToolMigrationDriver {

    /** The migrators of the server in the order they run. */
    public static final List<MigratorBean> MIGRATORS = Arrays.asList(
            new MigratorBean("instance", InstanceMigrator.class.getName(), null),
            new MigratorBean("config", ConfigMigrator.class.getName(), CmdConfigMigratorClient.class.getName()),
            new MigratorBean("passman", PassManMigrator.class.getName(), CmdPassmanMigratorClient.class.getName()),
            new MigratorBean("customJar", CustomJarMigrator.class.getName(), CmdCustomJarMigratorClient.class.getName()),
            new MigratorBean("sftpclient", SFTPClientMigrator.class.getName(), null));

    /** The migrators of the profile (<install>/profiles), run when the destination has one. */
    public static final List<MigratorBean> PROFILE_MIGRATORS = Arrays.asList(
            new MigratorBean("jaas", JAASConfigMigrator.class.getName(), null),
            new MigratorBean("customWrapper", ISCustomWrapperMigrator.class.getName(), null));

    /**
     * The parent constructor checks the arguments. The product-name property is set only when it
     * is not already given, because getProperty with a default returns an existing value
     * unchanged.
     */
    public IntegrationServerCmdLineToolMigrationDriver(String[] args) throws MigrationException {
        super(args);
        // the product the configuration questions name
        System.setProperty("watt.migrate.product.name", System.getProperty("watt.migrate.product.name", "Integration Server"));
    }

    public List<MigratorBean> getMigrators() {
        // Copies the fixed-size Arrays.asList list so that addAll works and the shared constant is
        // never altered.
        List<MigratorBean> migrators = new ArrayList<MigratorBean>(MIGRATORS);
        // For example, a destination of /inst/IntegrationServer/instances/default resolves to
        // /inst, so the folder checked is PROFILES_FOLDER under /inst.
        File installDir = DirectoryProvider.getInstallRootDir(new File(getInstallationData().getDestDir()));
        if (new File(installDir, AbstractISMigrator.PROFILES_FOLDER).isDirectory()) {
            migrators.addAll(PROFILE_MIGRATORS);
        }
        return migrators;
    }

    /**
     * The same check as in DirectoryProvider, taking a path string.
     */
    public static boolean isMultiInstanceLayout(String serverDir) {
        return DirectoryProvider.isMultiInstanceLayout(new File(serverDir));
    }

    public static void main(String[] args) {
        try {
            IntegrationServerCmdLineToolMigrationDriver driver = new IntegrationServerCmdLineToolMigrationDriver(args);
            // A MigrationException from the constructor (such as a bad -srcDir) or from migrate
            // ends in the same catch, and both paths exit with 1.
            boolean ok = driver.migrate(driver.getMigrators());
            MigrationUtil.recordMessage(ok ? "migrationDriverSuccess" : "migrationDriverFailure");
            // The exit code is 0 only when migrate returned true.
            System.exit(ok ? 0 : 1);
        } catch (MigrationException e) {
            MigrationUtil.recordError("migrationDriverFailure", null, e);
            System.exit(1);
        }
    }
}
