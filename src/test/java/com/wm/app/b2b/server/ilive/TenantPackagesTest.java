/*
 * Starts one tenant server that every test shares, after building everything it needs: a git
 * repository holding the tenant package and a flow service, an HTTP server answering tenant
 * properties, a SAML key store, an in-memory H2 tenant database with its JDBC driver, pool and
 * function files, and server.cnf settings pointing at all of these. The tests then check the
 * server's package updater, connector installation, metering, secure global variables and listener
 * lookup against that running server. Only the restart test carries @Order, with the highest
 * value; the unannotated tests get the lower default order and run first, on the server as
 * started.
 */
package com.wm.app.b2b.server.ilive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.is.oauth.StartedServer;
import com.talrero.is.scaffolding.cloud.ControlPlaneStandIn;
import com.talrero.is.util.IDataMap;
import com.talrero.metering.agent.UsageMeasurement;
import com.talrero.wmio.commons.WmCloudConstants;
import com.talrero.wmio.commons.server.TenantPkgUpdaterThread;
import com.talrero.wmio.commons.util.PackageListenerDBUtils;
import com.talrero.wmio.metering.WMIOMeteringService;
import com.talrero.wmio.metering.WMIOMeteringUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.security.OutboundPasswordStore;
import com.wm.util.Config;
import com.wm.util.GlobalVariables;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Integration Live with a paid tenant (t1): at start the tenant package pkg_t1_stage00 is cloned
 * from its git repository on disk and loaded after the other packages; the tenant package updater
 * then brings it up to a new commit of its repository. The tenant's services are metered with the
 * tenant properties the control plane (a stand-in on loopback) gives, asked with a SAML assertion.
 * The connector packages of the tenant database (pool WMIC, an H2 database in memory) install and
 * load at start, whether the tenant package requires them or not, with the connector state the
 * database gives.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TenantPackagesTest {

    /**
     * Created by start; holds the repositories, the server home IntegrationServer, the SAML key
     * file and the working clones made by commit.
     */
    static Path tmp;
    /**
     * Records every request it receives in calls, which the metering test inspects; stopped after
     * all tests.
     */
    static ControlPlaneStandIn controlPlane;

    /** Commits the files (path, content) to the tenant package's repository. */
    static void commit(Map<String, String> files) throws Exception {
        // A fresh clone in a new directory on every call, so each commit builds on the latest
        // pushed head.
        Path work = Files.createTempDirectory(tmp, "work");
        try (Git git = Git.cloneRepository().setURI(tmp.resolve("repos/pkg_t1_stage00.git").toUri().toString())
                .setDirectory(work.toFile()).call()) {
            for (Map.Entry<String, String> f : files.entrySet()) {
                // Parent directories are made first, since paths such as ns/t1/hello are nested.
                Files.createDirectories(work.resolve(f.getKey()).getParent());
                Files.writeString(work.resolve(f.getKey()), f.getValue());
            }
            // The pattern "." stages every file written, including ones that overwrite earlier
            // content.
            git.add().addFilepattern(".").call();
            git.commit().setMessage("change").setAuthor("dev", "dev@example.com").call();
            // Pushed to the repository under repos, the directory the server reads its tenant
            // packages from through watt.server.ilive.git.host.
            git.push().call();
        }
    }

    /** A zipped package: its manifest.v3 (requiring the package required, if any) and a connector c1. */
    static byte[] packageZip(String required) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("manifest.v3"));
            // Version 1.0, enabled; the requires record is added only when required is non-null,
            // accepting any version of that package.
            out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\"><value name=\"enabled\">yes</value>"
                    + "<value name=\"version\">1.0</value>" + (required == null ? "" : "<record name=\"requires\" javaclass="
                    + "\"com.wm.util.Values\"><value name=\"" + required + "\">*.*</value></record>") + "</Values>\n").getBytes());
            out.putNextEntry(new ZipEntry("connectors/c1/manifest.cpd"));
            // The connector is zipped as Disabled, so the Enabled state checked later can only
            // come from the database row.
            out.write("Manifest-Version: 1.0\nConnector-State: Disabled\n".getBytes());
        }
        // Returned as bytes to fill the BLOB columns.
        return zip.toByteArray();
    }

    /**
     * The tenant database: the connector provider package the tenant package requires, its
     * connector c1 to be enabled; a provider with its extension package that it does not; and a
     * provider that requires a package the database does not hold.
     * The tenant package has listeners; t1 is an active trial tenant.
     */
    static void tenantDatabase(String url) throws Exception {
        try (Connection c = DriverManager.getConnection(url)) {
            // EXTVERSION is never filled; the extension columns are used only by the c2 row.
            c.createStatement().execute("CREATE TABLE INTEGRATION_CONNECTORS (CONNECTORID VARCHAR(64), PACKAGENAME VARCHAR(64),"
                    + " PKGVERSION VARCHAR(16), EXTVERSION VARCHAR(16), PACKAGEBLOB BLOB, EXTENSIONBLOB BLOB,"
                    + " EXTENSIONNAME VARCHAR(64), ENABLECONNECTOR INT)");
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO INTEGRATION_CONNECTORS"
                    + " (CONNECTORID, PACKAGENAME, PKGVERSION, PACKAGEBLOB, ENABLECONNECTOR) VALUES ('c1', ?, '1.0', ?, 1)")) {
                // Two c1 rows, both enabled: WmTestProvider requires nothing, WmNeedsAbsent
                // requires WmAbsent, which no row holds.
                for (String[] row : new String[][] {{"WmTestProvider", null}, {"WmNeedsAbsent", "WmAbsent"}}) {
                    ps.setString(1, row[0]);
                    ps.setBytes(2, packageZip(row[1]));
                    ps.executeUpdate();
                }
            }
            // The c2 row carries an extension package WmMailProviderExt that requires its own
            // provider WmMailProvider.
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO INTEGRATION_CONNECTORS (CONNECTORID, PACKAGENAME, PKGVERSION,"
                    + " PACKAGEBLOB, EXTENSIONBLOB, EXTENSIONNAME, ENABLECONNECTOR) VALUES ('c2', 'WmMailProvider', '1.0', ?, ?, 'WmMailProviderExt', 1)")) {
                ps.setBytes(1, packageZip(null));
                ps.setBytes(2, packageZip("WmMailProvider"));
                ps.executeUpdate();
            }
            // Several statements run in one execute: pkg_t1_stage00 is listed as having listeners,
            // t1 gets one WMIO_TENANT row, and FFE_TENANT_DETAILS is left empty.
            c.createStatement().execute("CREATE TABLE LISTENER_DATA (PKG_NAME VARCHAR(64));"
                    + " INSERT INTO LISTENER_DATA VALUES ('pkg_t1_stage00'); CREATE SCHEMA relationals;"
                    + " CREATE TABLE relationals.WMIO_TENANT (tenant_id VARCHAR(16), is_active INT, type INT);"
                    + " INSERT INTO relationals.WMIO_TENANT VALUES ('t1', 1, 1);"
                    + " CREATE TABLE FFE_TENANT_DETAILS (TENANT_ID VARCHAR(16), TENANT_STATE INT)");
        }
    }

    /**
     * Writes one JDBC alias file as an IData XML record; the config/jdbc directory named by dir is
     * not created here and must already exist in the home.
     */
    static void jdbcFile(Path home, String dir, String alias, String values) throws Exception {
        Files.writeString(home.resolve("config/jdbc/" + dir + "/" + alias + ".xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<IDataXMLCoder version=\"1.0\"><record javaclass=\"com.wm.data.ISMemDataImpl\"><value name=\"alias\">" + alias
                + "</value>" + values + "</record></IDataXMLCoder>\n");
    }

    @BeforeAll
    static void start() throws Exception {
        // A plain temporary directory rather than @TempDir, because the static setup needs it
        // before any test runs.
        tmp = Files.createTempDirectory("tenant");
        // The repository must exist before commit can clone it.
        ControlPlaneStandIn.projectRepository(tmp.resolve("repos"), "pkg_t1_stage00.git", "master");
        // First commit: version 1.0 requiring WmTestProvider, plus the flow service t1:hello that
        // the metering test invokes.
        commit(Map.of("manifest.v3", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\"><value name=\"enabled\">yes</value>"
                + "<value name=\"version\">1.0</value><record name=\"requires\" javaclass=\"com.wm.util.Values\">"
                + "<value name=\"WmTestProvider\">*.*</value></record></Values>\n", "ns/t1/hello/node.ndf", "<Values version=\"2.0\"><value name=\"node_type\">service</value>"
                + "<value name=\"svc_type\">flow</value><value name=\"svc_subtype\">default</value></Values>\n",
                "ns/t1/hello/flow.xml", "<FLOW VERSION=\"3.0\" CLEANUP=\"true\"></FLOW>\n"));
        controlPlane = new ControlPlaneStandIn();
        // Answers the tenant properties request for t1 with a realm name, a metering transaction
        // time limit of 5 and a realm URL list, the values the metering test later reads back.
        controlPlane.route("/integration/rest/admin/tenant/properties", b -> "{\"integration\":{\"serviceData\":{\"t1\":"
                + "{\"SagCloudRealmName\":\"realm-t1\",\"meteringTransactionTimeLimit\":5,\"internalRealmUrls\":\"nsp://127.0.0.1:9000\"}}}}");
        Path ks = tmp.resolve("saml.p12");
        // One PKCS12 file under alias saml serves as both the SAML key store and trust store.
        StartedServer.keyPair(ks, "saml", "CN=is");
        StringBuilder saml = new StringBuilder();
        // Builds location, type and password lines for both stores; they are appended to
        // server.cnf below.
        for (String store : new String[] {"keystore", "truststore"}) {
            saml.append("watt.security.saml.").append(store).append(".location=").append(ks).append("\nwatt.security.saml.")
                    .append(store).append(".type=PKCS12\nwatt.security.saml.").append(store).append(".password=changeit\n");
        }
        Path home = StartedServer.copyHome(tmp, false);
        // DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive after tenantDatabase closes its
        // connection; without it the tables would be gone before the server opens its pool.
        String wmic = "jdbc:h2:mem:wmic;DB_CLOSE_DELAY=-1";
        tenantDatabase(wmic);
        // The three files chain by name: the WMIC function uses WMIC Pool, which uses driver H2;
        // each name must match across files, and the pool allows at most 2 connections.
        jdbcFile(home, "driver", "H2", "<value name=\"jdbcDriver\">org.h2.Driver</value>");
        jdbcFile(home, "pool", "WMIC Pool", "<value name=\"dbURL\">" + wmic + "</value><value name=\"driverAlias\">H2</value>"
                + "<number name=\"maxConns\" type=\"java.lang.Integer\">2</number>");
        jdbcFile(home, "function", "WMIC", "<value name=\"connPoolAlias\">WMIC Pool</value>");
        Files.writeString(home.resolve("config/server.cnf"), "watt.server.iLive=true\n"
                + "watt.wmic.downloadCSPackagesClass=com.talrero.wmio.commons.PackageDownloaderImpl\n"
                + "watt.server.ilive.git.host=" + tmp.resolve("repos").toUri() + "\n"
                + "watt.server.ilive.updateSeconds=1\n"
                + "watt.wmic.is.nginx.external.hostport=" + controlPlane.url().substring("http://".length()) + "\n" + saml
                + "watt.security.saml.privateKey.keyalias=saml\nwatt.security.saml.privateKey.password=changeit\n"
                + "watt.security.saml.truststore.keyalias=saml\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        // Set before start, naming t1 as this server's tenant.
        System.setProperty("TENANT_ID", "t1");
        StartedServer.start(home);
    }

    @AfterAll
    static void stop() throws Exception {
        controlPlane.stop();
    }

    @Test
    void tenantPackageIsClonedAtStartAndKeptUpToDate() throws Exception {
        // Version 1.0 comes from the first commit, cloned at start.
        assertEquals("1.0", PackageManager.getPackage("pkg_t1_stage00").getManifest().getVersion());

        // Second commit: the manifest is replaced by version 2.0 without requires, while the
        // service files stay.
        commit(Map.of("manifest.v3", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<Values version=\"2.0\"><value name=\"enabled\">yes</value><value name=\"version\">2.0</value></Values>\n"));
        // a package being reloaded is in the namespace before its manifest is read
        StartedServer.waitUntil(() -> {
            com.wm.app.b2b.server.Package p = PackageManager.getPackage("pkg_t1_stage00");
            // Polled until the manifest reads 2.0, for at most 20000 milliseconds.
            return p != null && p.getManifest() != null && "2.0".equals(p.getManifest().getVersion());
        }, 20000);
        assertEquals("2.0", PackageManager.getPackage("pkg_t1_stage00").getManifest().getVersion());
    }

    @Test
    void connectorPackageOfTheTenantDatabaseIsInstalledAtStartWithItsConnectorState() throws Exception {
        assertNotNull(PackageManager.getPackage("WmTestProvider"));
        assertNotNull(PackageManager.getPackage("WmMailProvider"), "an enabled connector package no tenant package requires");
        assertNotNull(PackageManager.getPackage("WmMailProviderExt"));
        // The row's ENABLECONNECTOR value of 1 has replaced the Disabled state written in the
        // zipped manifest.
        assertTrue(Files.readString(PackageManager.getPackageDir().toPath().resolve("WmTestProvider/connectors/c1/manifest.cpd"))
                .contains("Connector-State: Enabled"));
    }

    @Test
    void connectorPackageWhoseRequiredPackageIsMissingIsNotLoadedAndTheMissingOneIsNotMade() throws Exception {
        // WmNeedsAbsent is registered but not enabled, while WmAbsent is neither registered nor
        // created on disk; the reason shows in the server log.
        assertFalse(PackageManager.getPackage("WmNeedsAbsent").isEnabled());
        assertNull(PackageManager.getPackage("WmAbsent"));
        assertFalse(Files.exists(PackageManager.getPackageDir().toPath().resolve("WmAbsent")));
        assertTrue(Files.readString(tmp.resolve("IntegrationServer/logs/server.log")).contains("This package requires WmAbsent package"));
    }

    @Test
    void tenantServicesAreMeteredWithTheTenantPropertiesOfTheControlPlane() throws Exception {
        // A fresh invoke state with Administrator on this thread, so the service runs with a user.
        InvokeState.setCurrentState(new InvokeState());
        InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
        List<String> measured = new CopyOnWriteArrayList<>();
        Logger agent = (Logger) LogManager.getLogger(UsageMeasurement.class);
        // Collects the formatted message of each event logged by the UsageMeasurement logger; the
        // logger is set to DEBUG so its entries pass, and the appender is removed right after the
        // invoke.
        AbstractAppender appender = new AbstractAppender("metering", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                measured.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        agent.addAppender(appender);
        agent.setLevel(Level.DEBUG);
        Service.doInvoke(NSName.create("t1:hello"), IDataFactory.create());
        agent.removeAppender(appender);
        // the transaction time of the metered service counts one transaction at least
        assertTrue(measured.stream().anyMatch(m -> m.endsWith(",realm-t1,WMIOTransactionMeasure,1")), measured.toString());

        // The properties must have been fetched with a GET on that path carrying a Basic
        // authorization header.
        assertTrue(controlPlane.calls.stream().anyMatch(c -> c.startsWith("GET /integration/rest/admin/tenant/properties Basic ")), controlPlane.calls.toString());
        // The realm name, time limit of 5 seconds and realm URL list all match the JSON answered
        // by the control plane.
        assertEquals("realm-t1", WMIOMeteringUtil.getSAGCloudRealmNameForTenantId("t1"));
        assertEquals(5L, WMIOMeteringService.getWMIOTransactionMeasure().getTransactionPeriodInSecondsForTenant("t1"));
        assertEquals("nsp://127.0.0.1:9000", Config.getProperty("watt.wmic.hybrid.um.realmUrls"));
    }

    @Test
    void secureGlobalVariableIsStoredEditedAndRemovedOnTheTenantRuntime() throws Exception {
        StartedServer.asAdministrator();
        // Adds the secure variable with s1, then edits it to s2; each call must report Success,
        // and its message is shown if it does not.
        for (String svc : new String[] {"addGlobalVariable", "editGlobalVariable"}) {
            IDataMap out = StartedServer.invoke("wm.server.globalvariables:" + svc, "key", "tsec",
                    "value", svc.startsWith("add") ? "s1" : "s2", "isSecure", "true");
            assertEquals("Success", out.getAsString("status"), out.getAsString("message"));
        }
        assertEquals("s2", GlobalVariables.getInstance().getDecryptedValue("tsec"));
        // The stored value of a secure variable is a handle into the outbound password store, not
        // the clear value.
        String handle = GlobalVariables.getInstance().get("tsec").getValue();
        StartedServer.invoke("wm.server.globalvariables:removeGlobalVariable", "key", "tsec");
        // Removing the variable releases its handle in the password store.
        assertFalse(OutboundPasswordStore.getStore().handleInUse(handle));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void withUpdatingOffTheTenantPackageUpdaterIsNotStarted() throws Exception {
        // Stops the shared server, which is why this test runs last; the restart uses the same
        // home with an updateSeconds of -1 appended to server.cnf.
        StartedServer.stop();
        Files.writeString(tmp.resolve("IntegrationServer/config/server.cnf"), "watt.server.ilive.updateSeconds=-1\n", StandardOpenOption.APPEND);
        StartedServer.start(tmp.resolve("IntegrationServer"));
        assertFalse(TenantPkgUpdaterThread.isStarted());
    }

    @Test
    void listenerPackagesCountUnderTheirOwnTenantWhenTheInvokeStateHasNone() throws Exception {
        // the start of a shared tenant asks for them so, its invoke state with no tenant
        InvokeState.setCurrentState(new InvokeState());
        // Asked with the administrator tenant ID, yet the tenant's own listener package from
        // LISTENER_DATA comes back.
        assertEquals(List.of("pkg_t1_stage00"), PackageListenerDBUtils.getPackagesWithListeners(WmCloudConstants.ADMIN_TENANT_ID));
        // The lookup does not leave a tenant ID on the caller's invoke state.
        assertNull(InvokeState.getCurrentState().getTenantID());
    }
}
