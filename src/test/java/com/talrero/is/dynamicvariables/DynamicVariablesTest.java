/*
 * Tests the configuration variables manager directly, without starting a server. Before each test
 * a fresh copy of the shipped IntegrationServer home, plus an empty package DvPkg, becomes the
 * global Resources. A test writes an application.properties template, calls delayedInit,
 * processDynamicVariables or processVaultDynamicVariables, and then reads back the configuration
 * files, password stores or vault files the call wrote. delayedInit applies a template without the
 * licence check; processDynamicVariables is the path that enforces it. The final tests use the
 * encryptor and the placeholder substitution helper on their own.
 */
package com.talrero.is.dynamicvariables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.is.util.IDataMap;
import com.talrero.is.vault.spi.VaultOperations;
import com.talrero.sc.WmSecureString;
import com.talrero.vault.file.FileVaultConnection;
import com.wm.app.b2b.server.ACLGroup;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.streaming.admin.EventSource;
import com.wm.data.IData;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.coder.XMLCoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Configuration variables of a template applied to a copy of the shipped server home: each asset
 * type rewrites its subsystem's file; the licence check guards the start; secrets go to the
 * password store; the configuration is exported with secrets masked.
 */
public class DynamicVariablesTest {

    /**
     * An instance field, so each test gets its own directory and home copy.
     */
    @TempDir
    Path tmp;

    private File home;
    private Resources resources;

    /** Copies the shipped home, without its logs, to tmp/IntegrationServer. */
    static Path copyHome(Path tmp) throws Exception {
        // Resolved against the working directory, so the tests have to run where the shipped
        // IntegrationServer folder lies.
        Path from = Paths.get("IntegrationServer");
        Path to = tmp.resolve("IntegrationServer");
        try (Stream<Path> s = Files.walk(from)) {
            // The cast lets the stream be used in a for-each loop; Files.walk yields each
            // directory before its contents, so directories exist before their files are copied.
            for (Path p : (Iterable<Path>) s::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(t);
                } else if (!p.toString().contains("/logs/")) {
                    Files.copy(p, t);
                }
            }
        }
        return to;
    }

    @BeforeEach
    void home() throws Exception {
        Path to = copyHome(tmp);
        home = to.toFile();
        // DvPkg gives package-scoped keys such as http.DvPkg... and streamingAlias.DvPkg... a
        // package to write into.
        Files.createDirectories(to.resolve("packages/DvPkg/config"));
        Files.writeString(to.resolve("packages/DvPkg/manifest.v3"), "<Values version=\"2.0\"></Values>\n");
        resources = new Resources(home, true);
        // The manager and the managers it calls read this global Resources, so each test points
        // them at its own copy.
        Server.setResources(resources);
    }

    private void template(String... lines) throws Exception {
        // Each argument becomes one line of application.properties, the file the manager reads as
        // its template.
        Files.write(home.toPath().resolve("application.properties"), Arrays.asList(lines));
    }

    private static Properties properties(File f) throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        }
        return p;
    }

    @Test
    void templateRewritesEachSubsystemsFile() throws Exception {
        // The pool password is given encrypted; the manager has to decrypt it before storing it.
        String encrypted = DynamicVariablesEncryptor.instance().encryptData("pool-secret");
        // The first segment of each key picks the subsystem; the rest names the item and its
        // field.
        template("user.dvuser.password=Secret-123",
                "group.DvGroup.users=dvuser",
                "acl.DvAcl.allow=DvGroup",
                "globalVariable.dvVar.value=hello",
                "settings.watt.server.dv.test=on",
                "settings.watt.server.dv.path=$env{PATH}",
                "http.DvPkg.dvPort.port=15555",
                "jdbc.dvPool.dbURL=jdbc:derby:memory:dv;create=true",
                "jdbc.dvPool.password=" + encrypted,
                "jndi.dvJndi.providerURL=file:/tmp/dv",
                "keystore.dvks.ksType=PKCS12",
                "logger.Security.RESULT=Failure",
                "healthindicators.Memory.enabled=false",
                "streamingAlias.DvPkg.dvStream.host=localhost:9092");

        DynamicVariablesManager.delayedInit(resources);

        Values users = new XMLCoder().readFromFile(resources.getConfigFile("users.cnf"));
        assertNotNull(users.getValues("users").get("dvuser"));
        assertNotNull(users.getValues("groups").get("DvGroup"));
        Values acls = new XMLCoder().readFromFile(resources.getConfigFile("acls.cnf"));
        assertNotNull(acls.getValues("groups").get("DvAcl"));

        IData vars = new IDataXMLCoder().readFromFile(resources.getConfigFile("globalVariables.cnf"));
        assertEquals("hello", IDataMap.of(IDataMap.of(vars).getAsIDataArray("globalVariables")[0]).getAsString("value"));

        Properties serverCnf = properties(resources.getConfigFile("server.cnf"));
        assertEquals("on", serverCnf.getProperty("watt.server.dv.test"));
        assertEquals(System.getenv("PATH"), serverCnf.getProperty("watt.server.dv.path"));

        Values listeners = new XMLCoder().readFromFile(new File(home, "packages/DvPkg/config/listeners.cnf"));
        // The listener entry is keyed by type and port, so port 15555 yields HTTPListener@15555.
        Values port = listeners.getValues("listeners").getValues("HTTPListener@15555");
        assertEquals("dvPort", port.getString("portAlias"));

        IDataMap pool = IDataMap.of(new IDataXMLCoder().readFromFile(new File(resources.getJdbcPoolDir(), "dvPool.xml")));
        assertEquals("jdbc:derby:memory:dv;create=true", pool.getAsString("dbURL"));
        // The pool file keeps only a handle; the secret itself is read back from the outbound
        // password store.
        assertEquals("pool-secret", OutboundPasswordManager.retrievePassword(pool.getAsString("pswdHandle")).toString());
        // The plain secret must not appear anywhere in the pool file.
        assertFalse(Files.readString(new File(resources.getJdbcPoolDir(), "dvPool.xml").toPath()).contains("pool-secret"));

        assertEquals("file:/tmp/dv", properties(new File(home, "config/jndi/jndi_dvJndi.properties")).getProperty("java.naming.provider.url"));

        Values ks = new XMLCoder().readFromFile(new File(resources.getSecurityDir(), "keystore/dvks_ks_config.xml"));
        assertTrue(ks.getString("securityConfigParams").contains("type=\"PKCS12\""));

        assertEquals("Failure", properties(resources.getConfigFile("secAudit.cnf")).getProperty("RESULT"));

        IData indicators = new IDataXMLCoder().readFromFile(new File(home, "config/healthindicators/healthindicators.cnf"));
        assertEquals("false", IDataMap.of(IDataMap.of(indicators).getAsIData("Memory")).getAsString("enabled"));

        IData streaming = new IDataXMLCoder().readFromFile(new File(home, "packages/DvPkg/config/streaming.cnf"));
        assertEquals("localhost:9092", IDataMap.of(IDataMap.of(streaming).getAsIDataArray("StreamingConfiguration")[0]).getAsString("host"));
    }

    @Test
    void listenersOfEachPackageAreUpdated() throws Exception {
        Files.createDirectories(home.toPath().resolve("packages/DvPkg2/config"));
        // Each package gets its own listeners.cnf with one email listener whose host starts as
        // old.
        for (String[] pkg : new String[][] { { "DvPkg", "mailA" }, { "DvPkg2", "mailB" } }) {
            Files.writeString(home.toPath().resolve("packages/" + pkg[0] + "/config/listeners.cnf"), "<Values version=\"2.0\">"
                    + "<record name=\"listeners\" javaclass=\"com.wm.util.Values\"><record name=\"EmailListener@" + pkg[1] + "\" javaclass=\"com.wm.util.Values\">"
                    + "<value name=\"portAlias\">" + pkg[1] + "</value><value name=\"host\">old</value></record></record></Values>");
        }
        template("email.DvPkg.mailA.host=hostA", "email.DvPkg2.mailB.host=hostB");

        DynamicVariablesManager.delayedInit(resources);

        for (String[] pkg : new String[][] { { "DvPkg", "mailA", "hostA" }, { "DvPkg2", "mailB", "hostB" } }) {
            Values listeners = new XMLCoder().readFromFile(new File(home, "packages/" + pkg[0] + "/config/listeners.cnf"));
            // Each package's listener takes its own host, so updating one package leaves the
            // other's file alone.
            assertEquals(pkg[2], listeners.getValues("listeners").getValues("EmailListener@" + pkg[1]).getString("host"));
        }
    }

    @Test
    void aGroupNamingAnUnknownAclIsStillMadeWithItsKnownAcls() throws Exception {
        // NoSuchAcl names no ACL; the group has to be made anyway and linked to DvAcl.
        template("acl.DvAcl.allow=Administrators", "group.DvGroup.allowACLs=NoSuchAcl,DvAcl");

        DynamicVariablesManager.delayedInit(resources);

        Values users = new XMLCoder().readFromFile(resources.getConfigFile("users.cnf"));
        assertNotNull(users.getValues("groups").get("DvGroup"));
        ACLGroup acl = (ACLGroup) new XMLCoder().readFromFile(resources.getConfigFile("acls.cnf")).getValues("groups").get("DvAcl");
        // The ACL's allow list names the group with the local/ prefix.
        assertTrue(Collections.list(acl.getAllowList()).contains("local/DvGroup"));
    }

    @Test
    void aNewGroupIsSavedBeforeAnExistingGroupThatTheRunLeavesAsItIs() throws Exception {
        // One new group and one existing group are set in the same run; the new one must still
        // reach users.cnf.
        template("group.AaGroup.users=Administrator", "group.Administrators.description=admins");

        DynamicVariablesManager.delayedInit(resources);

        assertNotNull(new XMLCoder().readFromFile(resources.getConfigFile("users.cnf")).getValues("groups").get("AaGroup"));
    }

    @Test
    void newEventSpecificationIsAddedBesideTheUpdatedOne() throws Exception {
        // The existing streaming alias has one subject with referenceId old and topic t1.
        Files.writeString(home.toPath().resolve("packages/DvPkg/config/streaming.cnf"), "<Values version=\"2.0\"><array name=\"StreamingConfiguration\" type=\"record\" depth=\"1\">"
                + "<record><value name=\"name\">dvStream</value><value name=\"type\">Mock</value><value name=\"package\">DvPkg</value><array name=\"subjects\" type=\"record\" depth=\"1\">"
                + "<record><value name=\"referenceId\">old</value><value name=\"topicName\">t1</value></record></array></record></array></Values>");
        // The key after the alias name is a referenceId: old updates the existing subject and
        // fresh adds a new one.
        template("streamingAliasSpec.DvPkg.dvStream.old.topicName=t2", "streamingAliasSpec.DvPkg.dvStream.fresh.topicName=t3",
                "streamingAliasSpec.DvPkg.dvStream.fresh.keyCoder_type=STRING", "streamingAliasSpec.DvPkg.dvStream.fresh.valueCoder_type=JSON",
                "streamingAliasSpec.DvPkg.dvStream.fresh.valueCoderNVP=charsetName=UTF-16");

        DynamicVariablesManager.delayedInit(resources);

        IData streaming = new IDataXMLCoder().readFromFile(new File(home, "packages/DvPkg/config/streaming.cnf"));
        IData[] subjects = IDataMap.of(IDataMap.of(streaming).getAsIDataArray("StreamingConfiguration")[0]).getAsIDataArray("subjects");
        // The existing subject keeps index 0 and the added one comes after it at index 1.
        assertEquals("t2", new EventSource(subjects[0]).getTopicName());
        EventSource fresh = new EventSource(subjects[1]);
        assertEquals("fresh", fresh.getReferenceId());
        assertEquals("t3", fresh.getTopicName());
        // valueCoderNVP holds name=value pairs; here it sets charsetName to UTF-16.
        assertEquals("UTF-16", IDataMap.of(fresh.getValueCoder().getAsData()).getAsString("charsetName"));
    }

    @Test
    void exportedTemplateMasksSecrets() throws Exception {
        // Here the password is given in plain text rather than encrypted.
        template("jdbc.dvPool.dbURL=jdbc:derby:memory:dv;create=true", "jdbc.dvPool.password=pool-secret");
        DynamicVariablesManager.delayedInit(resources);

        Properties exported = DynamicVariablesManager.instance().getTemplateProperties();
        assertEquals("jdbc:derby:memory:dv;create=true", exported.getProperty("jdbc.dvPool.dbURL"));
        // No exported value may equal the secret, whatever key it sits under.
        assertFalse(exported.containsValue("pool-secret"));
    }

    @Test
    void serverLogLevelReachesLoggersCnfAndIsExported() throws Exception {
        // The key names the logger as Server, facility IS.PackageManager and code 0028.
        template("logger.Server.IS.PackageManager.0028=Debug");
        DynamicVariablesManager.delayedInit(resources);

        // In loggers.cnf the same level is stored under SERVER.ISS followed by the facility code,
        // here SERVER.ISS.0028.
        assertEquals("Debug", properties(resources.getConfigFile("loggers.cnf")).getProperty("SERVER.ISS.0028"));
        // The export for origin turns the loggers.cnf entry back into the template's key form.
        assertEquals("Debug", DynamicVariablesManager.instance().getTemplatePropertiesForOrigin().getProperty("logger.Server.IS.PackageManager.0028"));
    }

    @Test
    void levelsOfTheFacilitiesTheServerLogsUnderReachLoggersCnfAndAreExported() throws Exception {
        // Two facilities with their own codes check that the mapping to SERVER.ISS.<code> works
        // for more than one facility.
        template("logger.Server.IS.Scheduler.0137=Debug", "logger.Server.IS.ESAPIEncoder.0072=Trace");
        DynamicVariablesManager.delayedInit(resources);

        Properties loggers = properties(resources.getConfigFile("loggers.cnf"));
        assertEquals("Debug", loggers.getProperty("SERVER.ISS.0137"));
        assertEquals("Trace", loggers.getProperty("SERVER.ISS.0072"));
        Properties exported = DynamicVariablesManager.instance().getTemplatePropertiesForOrigin();
        assertEquals("Debug", exported.getProperty("logger.Server.IS.Scheduler.0137"));
        assertEquals("Trace", exported.getProperty("logger.Server.IS.ESAPIEncoder.0072"));
    }

    @Test
    void templateWithoutLicenceStopsTheStart() throws Exception {
        template("globalVariable.dvVar.value=hello");
        // processDynamicVariables checks the licence when a template exists; the copied home has
        // none, so it throws.
        DynamicVariablesCriticalException e = assertThrows(DynamicVariablesCriticalException.class,
                () -> DynamicVariablesManager.processDynamicVariables(resources));
        assertNotNull(e.getMessage());
        File vars = resources.getConfigFile("globalVariables.cnf");
        // Either the file is absent or it lacks dvVar, so nothing of the template was applied.
        assertFalse(vars.exists() && Files.readString(vars.toPath()).contains("dvVar"));
    }

    @Test
    void noTemplateWithoutLicenceSkipsProcessing() throws Exception {
        // Without a template the missing licence is not an error, and the call returns normally.
        DynamicVariablesManager.processDynamicVariables(resources);
        assertFalse(new File(home, "application.properties").exists());
    }

    @Test
    void vaultDefinitionsWriteVaultsJson() throws Exception {
        File store = tmp.resolve("vault.json").toFile();
        template("vault.dvVault.type=com.talrero.vault.file.FileVaultConnection",
                "vault.dvVault.enabled=true",
                "vault.dvVault.primary=true",
                "vault.dvVault.properties.path=" + store.getPath());

        // Vault definitions have their own entry point, separate from the other variables.
        DynamicVariablesManager.processVaultDynamicVariables(resources);

        String json = Files.readString(resources.getConfigFile("vaults.json").toPath());
        assertTrue(json.contains("\"dvVault\""));
        // Backslashes are doubled because JSON escapes them, for example in Windows paths.
        assertTrue(json.contains(store.getPath().replace("\\", "\\\\")));
        // a second primary vault is merged with the file's and refused; the log says so with its text
        template("vault.v2.type=com.talrero.vault.file.FileVaultConnection", "vault.v2.enabled=true", "vault.v2.primary=true",
                "vault.v2.properties.path=" + tmp.resolve("b.json"));
        // System.out is captured to read the log line the refusal writes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream was = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            assertThrows(DynamicVariablesCriticalException.class, () -> DynamicVariablesManager.processVaultDynamicVariables(resources));
        } finally {
            // The original stream is restored even if the assertion fails, so later tests log
            // normally.
            System.setOut(was);
        }
        // The log names the reason with its message code.
        assertTrue(out.toString().contains("[DV.128] The vault file holds vault definitions already"), out.toString());
    }

    @Test
    void packageSecretsMoveIntoThePackagesPrimaryVault() throws Exception {
        // The package password store is used under an invoke state, as during the start.
        InvokeState.setCurrentState(new InvokeState()); // as the start runs the configuration variables
        // The secret starts in DvPkg's own password store, before any vault exists.
        OutboundPasswordAdministrator.getPkgPassMan("DvPkg").storePassword("dv.secret", new WmSecureString("s3cret"));
        // A vault key with a package segment defines that package's vault.
        template("vault.DvPkg.dvVault.type=com.talrero.vault.file.FileVaultConnection", "vault.DvPkg.dvVault.enabled=true",
                "vault.DvPkg.dvVault.primary=true", "vault.DvPkg.dvVault.properties.path=" + tmp.resolve("pkgvault.json"));

        DynamicVariablesManager.processVaultDynamicVariables(resources);

        // The vault file is opened directly to prove the secret was written there.
        VaultOperations vault = new FileVaultConnection("dvVault",
                Map.of("path", tmp.resolve("pkgvault.json").toString())).operations();
        assertEquals("s3cret", vault.decrypt(vault.getSecretSubkey("dv.secret")));
        // the package's password store now reads the secret from the vault
        OutboundPasswordAdministrator.removePkgPassMan("DvPkg");
        assertEquals("s3cret", OutboundPasswordAdministrator.getPkgPassMan("DvPkg").retrievePassword("dv.secret").toString());
    }

    @Test
    void secondPrimaryVaultIsRefused() throws Exception {
        template("vault.v1.type=com.talrero.vault.file.FileVaultConnection", "vault.v1.enabled=true", "vault.v1.primary=true",
                "vault.v1.properties.path=" + tmp.resolve("a.json"),
                "vault.v2.type=com.talrero.vault.file.FileVaultConnection", "vault.v2.enabled=true", "vault.v2.primary=true",
                "vault.v2.properties.path=" + tmp.resolve("b.json"));
        // Two primary vaults in one template are refused with a critical exception.
        assertThrows(DynamicVariablesCriticalException.class, () -> DynamicVariablesManager.processVaultDynamicVariables(resources));
    }

    @Test
    void encryptedValuesAreDecryptedAndUnencryptedKeptAsTheyAre() throws Exception {
        DynamicVariablesEncryptor encryptor = DynamicVariablesEncryptor.instance();
        String encrypted = encryptor.encryptData("s3cret");
        // Encrypted values carry the {AES} prefix, which isEncrypted checks.
        assertTrue(encrypted.startsWith("{AES}"));
        assertTrue(encryptor.isEncrypted(encrypted));
        assertEquals("s3cret", encryptor.decryptData(encrypted));
        assertFalse(encryptor.isEncrypted("plain"));
        // A value without the prefix is returned unchanged.
        assertEquals("plain", DynamicVariablesUtils.decrypt("plain"));
    }

    @Test
    void requiredValuesFillPlaceholdersOfKeysAndValues() {
        Values template = new Values();
        Values listeners = new Values();
        // Placeholders written as %name% may appear both in keys and in values.
        listeners.put("HTTPListener@%port%", new Values(new Object[][] { { "port", "%port%" }, { "alias", "%portAlias%" } }));
        template.put("listeners", listeners);
        Properties p = new Properties();
        p.setProperty("port", "7777");
        DynamicVariablesHelper.substituteRequiredValues(template, p);
        // The key HTTPListener@%port% was renamed to HTTPListener@7777, its port value filled in
        // the same way.
        Values entry = template.getValues("listeners").getValues("HTTPListener@7777");
        assertEquals("7777", entry.getString("port"));
        // A placeholder with no matching property, %portAlias%, stays as it is.
        assertEquals("%portAlias%", entry.getString("alias"));
        // The old placeholder key is removed, not kept beside the renamed entry.
        assertNull(template.getValues("listeners").get("HTTPListener@%port%"));
    }
}
