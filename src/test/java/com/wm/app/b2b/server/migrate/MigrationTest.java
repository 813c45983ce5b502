/*
 * Each test builds an old and a new server directory in a fresh temp directory, runs the
 * command-line migration driver with -srcDir and -destDir, and then checks the destination files.
 * Choices come from an import file given with -importFile, or from the console when it is left
 * out. Server resources and the outbound password administrator are global, so restore closes the
 * password store and puts the original resources back after every test. The profile tests place
 * the profile configuration under the destination's parent directory, where the profile migrators
 * work on it.
 */
package com.wm.app.b2b.server.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.migrate.cmd.IntegrationServerCmdLineToolMigrationDriver;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.security.WmSecureString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The migration tool moves an older server directory's configuration files and outbound
 * passwords into a new one, with the choices read from an import file (a silent run) or answered
 * on the console.
 */
class MigrationTest {

    @TempDir
    Path tmp;

    /**
     * Captured when JUnit creates the instance for each test, before the test swaps in its own
     * resources.
     */
    Resources resources = Server.getResources();

    @AfterEach
    void restore() {
        // The password store opened against a test directory is closed before the original
        // resources come back.
        OutboundPasswordAdministrator.shutdown();
        Server.setResources(resources);
    }

    @Test
    void configFilesAndPasswordsMoveToTheNewServer() throws Exception {
        File src = tmp.resolve("old/IntegrationServer").toFile();
        File dest = tmp.resolve("new/IntegrationServer").toFile();
        File srcConf = new File(src, "config");
        new File(srcConf, "jdbc").mkdirs();
        new File(dest, "config").mkdirs();
        // The source runs on port 5599, which must survive the import file's offer of 5555.
        Files.write(new File(srcConf, "server.cnf").toPath(),
                "watt.server.port=5599\n".getBytes(StandardCharsets.UTF_8));
        // A nested file, so the check shows that subdirectories of config are copied.
        Files.write(new File(srcConf, "jdbc/pool.cnf").toPath(), "<IDataXMLCoder/>".getBytes(StandardCharsets.UTF_8));
        File jar = new File(src, "lib/jars/custom/own.jar");
        jar.getParentFile().mkdirs();
        // Only the file's presence is checked after migration, not its content.
        Files.write(jar.toPath(), new byte[] {'P', 'K'});
        // Resources point at the source so the password store below is created under the source
        // config.
        Server.setResources(new Resources(src, true));
        OutboundPasswordAdministrator.init(srcConf);
        assertTrue(OutboundPasswordManager.storePassword("wm.old.db", new WmSecureString("old-secret")));
        // Closed so the stored password is on disk before migration and the destination store is
        // opened fresh later.
        OutboundPasswordAdministrator.shutdown();

        File choices = tmp.resolve("choices.xml").toFile();
        // Takes all config files, offers port 5555 and checkWhitelist true as property values,
        // takes all passwords and the lib/jars/custom folder; checkWhitelist is absent from the
        // source, so it is the value added.
        new IDataXMLCoder().writeToFile(choices, IDataMap.of(
                "config", IDataMap.of("migrateConfigs", "All",
                        "migrateCfgPropVals", IDataMap.of("watt.server.port", "5555",
                                "watt.server.checkWhitelist", "true").getIData()).getIData(),
                "passman", IDataMap.of("migratePassman", "All").getIData(),
                "customJar", IDataMap.of("migrationChoice", "All", "files", new String[] {"lib/jars/custom"}).getIData()).getIData());
        IntegrationServerCmdLineToolMigrationDriver driver = new IntegrationServerCmdLineToolMigrationDriver(
                new String[] {"-srcDir", src.getPath(), "-destDir", dest.getPath(), "-importFile", choices.getPath()});
        // On failure the message lists the migration events recorded by MigrationApp.
        assertTrue(driver.migrate(driver.getMigrators()), String.valueOf(MigrationApp.getMigrationEvents()));

        // the source's settings win; a changed default is added as chosen
        String serverCnf = new String(Files.readAllBytes(new File(dest, "config/server.cnf").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(serverCnf.contains("watt.server.port=5599"), serverCnf);
        assertTrue(serverCnf.contains("watt.server.checkWhitelist=true"), serverCnf);
        assertTrue(new File(dest, "config/jdbc/pool.cnf").isFile());
        assertTrue(new File(dest, "lib/jars/custom/own.jar").isFile());

        // Reopened on the destination config to read the migrated store; restore closes it again.
        OutboundPasswordAdministrator.init(new File(dest, "config"));
        assertEquals("old-secret", OutboundPasswordManager.retrievePassword("wm.old.db").toString());
    }

    @Test
    void theProfileMigratorsWorkOnTheDestinationProfile() throws Exception {
        File src = tmp.resolve("old/IntegrationServer").toFile();
        File dest = tmp.resolve("new/IntegrationServer").toFile();
        new File(src, "config").mkdirs();
        File jaas = new File(dest, "config/is_jaas.cnf");
        jaas.getParentFile().mkdirs();
        // The profile's JAAS configuration, expected to be kept as a .bak copy once migration
        // runs.
        Files.write(jaas.toPath(), "IS_Transport {};\n".getBytes(StandardCharsets.UTF_8));
        File conf = tmp.resolve("new/profiles/IS/configuration").toFile();
        conf.mkdirs();
        // config.ini points at the JAAS file by absolute path, which is how the profile migrator
        // finds it.
        Files.write(new File(conf, "config.ini").toPath(), ("java.security.auth.login.config=" + jaas.getPath() + "\n")
                .getBytes(StandardCharsets.UTF_8));
        File wrapper = new File(conf, "custom_wrapper.conf");
        // The first entry is the old log4j setting that must go; the second is the override entry
        // that ISCustomWrapperMigrator looks for.
        Files.write(wrapper.toPath(), ("wrapper.java.additional.1=-Dlog4j.configuration=file:old.properties\n"
                + "wrapper.java.additional.2=" + ISCustomWrapperMigrator.WEBM_OVERRIDE_JAVA_SECURITY + "\n")
                .getBytes(StandardCharsets.UTF_8));
        File choices = tmp.resolve("choices.xml").toFile();
        // An empty import file gives no choices; the assertions look only at the profile files.
        new IDataXMLCoder().writeToFile(choices, IDataMap.of().getIData());

        IntegrationServerCmdLineToolMigrationDriver driver = new IntegrationServerCmdLineToolMigrationDriver(
                new String[] {"-srcDir", src.getPath(), "-destDir", dest.getPath(), "-importFile", choices.getPath()});
        assertTrue(driver.migrate(driver.getMigrators()), String.valueOf(MigrationApp.getMigrationEvents()));
        // the profile's JAAS configuration is kept before migration, its wrapper loses the old log4j entry
        assertTrue(new File(jaas.getPath() + ".bak").isFile());
        assertTrue(!new String(Files.readAllBytes(wrapper.toPath()), StandardCharsets.UTF_8).contains("log4j.configuration="));
    }

    @Test
    void aWrapperWithoutTheJavaSecurityEntryIsStillCleaned() throws Exception {
        File src = tmp.resolve("old/IntegrationServer").toFile();
        File dest = tmp.resolve("new/IntegrationServer").toFile();
        new File(src, "config").mkdirs();
        new File(dest, "config").mkdirs();
        File conf = tmp.resolve("new/profiles/IS/configuration").toFile();
        conf.mkdirs();
        File wrapper = new File(conf, "custom_wrapper.conf");
        Files.write(wrapper.toPath(), "wrapper.java.additional.1=-Dlog4j.configuration=file:old.properties\n"
                .getBytes(StandardCharsets.UTF_8));
        File choices = tmp.resolve("choices.xml").toFile();
        new IDataXMLCoder().writeToFile(choices, IDataMap.of().getIData());

        IntegrationServerCmdLineToolMigrationDriver driver = new IntegrationServerCmdLineToolMigrationDriver(
                new String[] {"-srcDir", src.getPath(), "-destDir", dest.getPath(), "-importFile", choices.getPath()});
        // the wrapper's migrator alone: the profile has no JAAS configuration
        assertTrue(driver.migrate(IntegrationServerCmdLineToolMigrationDriver.PROFILE_MIGRATORS.subList(1, 2)),
                String.valueOf(MigrationApp.getMigrationEvents()));
        assertTrue(!new String(Files.readAllBytes(wrapper.toPath()), StandardCharsets.UTF_8).contains("log4j.configuration="));
    }

    @Test
    void theConsoleAsksAboutTheConfigurationFilesOfTheProduct() throws Exception {
        File src = tmp.resolve("old/IntegrationServer").toFile();
        new File(src, "config").mkdirs();
        // Captures the prompts the driver prints through MigrationUtil.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MigrationUtil.setOutput(new PrintStream(out, true));
        // Two None answers for the first two console prompts, read in place of a user's input.
        System.setIn(new ByteArrayInputStream("None\nNone\n".getBytes(StandardCharsets.UTF_8)));
        try {
            IntegrationServerCmdLineToolMigrationDriver driver = new IntegrationServerCmdLineToolMigrationDriver(
                    new String[] {"-srcDir", src.getPath(), "-destDir", tmp.resolve("new").toString()});
            driver.migrate(driver.getMigrators());
        } finally {
            // Put back in finally so a failing migrate does not leave output redirected for later
            // tests.
            MigrationUtil.setOutput(System.out);
        }
        assertTrue(out.toString().contains("Migrate the Integration Server configuration files? [All, None, Individual]"),
                out.toString());
    }
}
