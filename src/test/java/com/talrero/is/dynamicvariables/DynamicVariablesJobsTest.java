/*
 * Covers the configuration-variable jobs that need no full template run: a start refused for a
 * template without a licence, the asset services, group name parsing, the lookup maps the
 * processors fill, saving and rereading project mappings, and fetching an OpenAPI document over
 * HTTP. Before each test, a fresh copy of the shipped home is made with
 * DynamicVariablesTest.copyHome, and a Resources object over that copy is installed with
 * Server.setResources. That setting is static, so each test depends on this reset. Tests that
 * start a real server through StartedServer stop it in a finally block.
 */
package com.talrero.is.dynamicvariables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.talrero.is.dynamicvariables.processors.AuditLoggersDynamicVariablesProcessor;
import com.talrero.is.dynamicvariables.processors.CertificateUserMappingDynamicVariableProcessor;
import com.talrero.is.dynamicvariables.processors.RESTConnectorProcessorImpl;
import com.talrero.is.dynamicvariables.processors.RestrictedServicesDynamicVariablesProcessor;
import com.talrero.is.oauth.StartedServer;
import com.talrero.is.projectmapping.model.FlowAsset;
import com.talrero.is.projectmapping.model.ProjectMappingModel;
import com.talrero.is.projectmapping.utils.MappingUtils;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.Main;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.cds.CDSGroup;
import com.wm.data.IData;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wm.client.scaffolding.assets;

/**
 * The other jobs of the configuration variables: the start refused for a template without a
 * licence, asset administration through its services, group names, the runtime lookups the
 * template fills, project mappings, and OpenAPI documents read over HTTP.
 */
public class DynamicVariablesJobsTest {

    @TempDir
    Path tmp;

    private File home;
    private Resources resources;

    @BeforeEach
    void home() throws Exception {
        // The copy lives in the JUnit temporary directory, so files the tests write never reach
        // the shipped home.
        home = DynamicVariablesTest.copyHome(tmp).toFile();
        resources = new Resources(home, true);
        // The processors and asset services look up the server's resources statically, so this
        // must run before any of them.
        Server.setResources(resources);
    }

    @Test
    void startWithTemplateAndNoLicenceIsRefused() throws Exception {
        // A single globalVariable line is enough to make a template exist; without a licence the
        // start must refuse it.
        Files.writeString(home.toPath().resolve("application.properties"), "globalVariable.dvVar.value=hello\n");
        int port = StartedServer.freePort();
        // This is set before Main runs, because the refused start is expected to end the thread
        // and not the test JVM.
        System.setProperty("watt.server.exitOnShutdown", "false");
        String[] argv = { "-home", home.getPath(), "-port", String.valueOf(port) };
        // Main.main runs on its own thread so the wait can be capped at 120000 ms; a start that
        // hung would otherwise block the test forever.
        Thread main = new Thread(() -> Main.main(argv), "main");
        main.start();
        main.join(120000);
        // Both checks are needed: the thread ended within the limit, and no server was left
        // running.
        assertFalse(main.isAlive());
        assertFalse(Server.isRunning());
    }

    @Test
    void assetServicesOfAStartWithoutALicenceApplyNoTemplate() throws Exception {
        // as in a new process: a start without a licence and a template sets up no configuration variables
        DynamicVariablesManagerHolder.setDynamicVariablesManager(null);
        StartedServer.start(home.toPath());
        try {
            Path store = tmp.resolve("dv.p12");
            StartedServer.keyPair(store, "srv", "CN=dv");
            // The template is written after the start has run, so the asset services that read it
            // later must refuse rather than apply it.
            Files.writeString(home.toPath().resolve("application.properties"), "keystore.dvKs.ksLocation=" + store
                    + "\nkeystore.dvKs.ksType=PKCS12\nkeystore.dvKs.ksPassword=changeit\nkeystore.dvKs.keyAlias.srv.keyAliasPassword=changeit\n"
                    + "truststore.dvTs.ksLocation=" + store + "\ntruststore.dvTs.ksType=PKCS12\ntruststore.dvTs.ksPassword=changeit\n");
            StartedServer.asAdministrator();
            ServiceException refused = assertThrows(ServiceException.class,
                    () -> StartedServer.invoke("wm.client.scaffolding.assets:listAssets", "type", "user"));
            // The expected text is taken from getMessage(119, null), so the check follows that
            // message source instead of a copied string.
            assertEquals(DynamicVariablesHelper.getMessage(119, null), refused.getMessage());
            // listFiles returns null when the keystore directory does not exist, which is counted
            // as no store files.
            File[] stores = home.toPath().resolve("config/security/keystore").toFile().listFiles((d, n) -> n.endsWith("_config.xml"));
            assertTrue(stores == null || stores.length == 0, Arrays.toString(stores));
        } finally {
            StartedServer.stop();
        }
    }

    @Test
    void assetServicesListDescribeAndUpdate() throws Exception {
        // Each asset service reads its inputs from the IData it is given and writes its outputs
        // into the same object, which is why list and describe are read again after the calls.
        IData list = IDataMap.of("type", "xmlparsing").getIData();
        assets.listAssets(list);
        assertTrue(IDataMap.of(list).getAsIDataArray("assets").length > 0);

        IData describe = IDataMap.of("type", "xmlparsing", "assetId", "xmlstore").getIData();
        assets.describeAsset(describe);
        assertEquals("xmlstore", IDataMap.of(IDataMap.of(describe).getAsIData("asset")).getAsString("assetId"));

        // assetProperties is an array of records, each with propertyKey and value. The key has the
        // form type.assetId.property.
        IData update = IDataMap.of("type", "xmlparsing", "assetId", "xmlstore", "assetProperties",
                new IData[] { IDataMap.of("propertyKey", "xmlparsing.xmlstore.defaultPartitionBytes", "value", "30M").getIData() }).getIData();
        assets.updateAsset(update);
        // The new value must reach parsing.cnf on disk, not only the server's memory.
        assertTrue(Files.readString(resources.getConfigFile("parsing.cnf").toPath()).contains("30M"));

        // An unknown type makes the service throw rather than return an empty list.
        assertThrows(ServiceException.class, () -> assets.listAssets(IDataMap.of("type", "nosuchtype").getIData()));
    }

    @Test
    void groupNamesPickTheirDirectory() {
        List<Group> groups = new ArrayList<>();
        // As the assertions show, a "cds/" prefix makes a CDSGroup and "local/" a plain group,
        // both named without the prefix. A bare name is kept as it is, and an empty name adds
        // nothing, so four calls give three groups.
        DynamicVariablesUtils.addGroup("cds/Sales", groups::add);
        DynamicVariablesUtils.addGroup("local/Developers", groups::add);
        DynamicVariablesUtils.addGroup("Testers", groups::add);
        DynamicVariablesUtils.addGroup("", groups::add);
        assertEquals(3, groups.size());
        assertTrue(groups.get(0) instanceof CDSGroup);
        assertEquals("Sales", groups.get(0).getName());
        assertEquals("Developers", groups.get(1).getName());
        assertEquals("Testers", groups.get(2).getName());
    }

    @Test
    void templateFillsTheRuntimeLookups() throws Exception {
        // Each key feeds a different processor: the certificate user map, the allowed service list
        // and the audit loggers.
        Files.writeString(home.toPath().resolve("application.properties"),
                "certificateusermapping.1234ABCD.user=Administrator\n"
                        + "restrictedServices.allow=pub.flow:debugLog,wm.server:ping\n"
                        + "logger.Service.isEnabled=true\n");
        // delayedInit applies the template outside a server start and fills the processors' static
        // lookups read below.
        DynamicVariablesManager.delayedInit(resources);
        assertEquals("Administrator", CertificateUserMappingDynamicVariableProcessor.instance().getCertUserMap().get("1234ABCD"));
        // The allow value is a comma-separated list; wm.server:ping is its second entry.
        assertTrue(RestrictedServicesDynamicVariablesProcessor.getDynamicVarAllowedServices().contains("wm.server:ping"));
        // The single logger.Service key sets isEnabled on both "Service Logger" and "ServiceAssoc
        // Logger".
        assertEquals("true", AuditLoggersDynamicVariablesProcessor.instance().getAuditLoggersDynamicVarsMap().get("Service Logger").getProperty("isEnabled"));
        assertEquals("true", AuditLoggersDynamicVariablesProcessor.instance().getAuditLoggersDynamicVarsMap().get("ServiceAssoc Logger").getProperty("isEnabled"));
    }

    @Test
    void projectMappingIsSavedAndReadBack() throws Exception {
        // The package's config directory must exist before the mapping is saved into it.
        Files.createDirectories(home.toPath().resolve("packages/DvProject/config"));
        ProjectMappingModel model = MappingUtils.getProjectMappingModel("DvProject");
        ProjectMappingModel.addOrUpdateAsset(model, new FlowAsset("flow1", "step1", "folder:flow1"), "runtime1");
        MappingUtils.saveProjectMapping(model, null);

        assertTrue(MappingUtils.getProjectMappingFile("DvProject").toFile().isFile());
        ProjectMappingModel read = MappingUtils.getProjectMappingModel("DvProject");
        // contains compares with equals, so this passes only if a FlowAsset built from the same
        // three values equals the one read back.
        assertTrue(read.getRuntime("runtime1").getAssets().contains(new FlowAsset("flow1", "step1", "folder:flow1")));
    }

    @Test
    void openApiDocumentIsReadOverHttp() throws Exception {
        String doc = "openapi: 3.0.1\ninfo:\n  title: Orders\n  version: '1'\npaths:\n  /orders:\n    get:\n      responses:\n        '200':\n          description: ok\n";
        // Port 0 lets the system pick a free loopback port, which is read back with
        // getAddress().getPort() when the URL is built.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/orders.yaml", ex -> {
            byte[] body = doc.getBytes(StandardCharsets.UTF_8);
            // The length given here is the exact byte count of the body, so the client reads
            // exactly the document.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        try {
            String yaml = RESTConnectorProcessorImpl.getOpenAPIContentAsString("http://127.0.0.1:" + http.getAddress().getPort() + "/orders.yaml");
            assertTrue(yaml.contains("title:") && yaml.contains("Orders"));
            assertTrue(yaml.contains("/orders"));
        } finally {
            // stop(0) closes the server at once, and it runs in finally so that a failed assertion
            // does not leave the port open.
            http.stop(0);
        }
    }
}
