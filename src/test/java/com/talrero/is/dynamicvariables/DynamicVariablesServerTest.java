/*
 * Starts one server for the whole class from a copied home, applying a configuration variables
 * template before the start, and then checks the asset administration services against the
 * server's managers and the files saved under that home. Most tests call services in process
 * through StartedServer.invoke; one posts JSON over HTTP to the invoke URL. A loopback HTTP proxy
 * writes back the Proxy-Authorization header it receives, so a test can see the credentials that
 * the template's proxy alias sends. The fields home, port and proxy are static and shared by every
 * test. Some tests stop and start the server again and reassign port, so anything that reaches the
 * server over HTTP has to read port after such a restart.
 */
package com.talrero.is.dynamicvariables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.talrero.is.oauth.StartedServer.invoke;

import com.sun.net.httpserver.HttpServer;
import com.talrero.is.oauth.StartedServer;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.StartJobsTest;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.StateManager;
import com.wm.data.IData;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.lang.websvc.WSEndpointManager;
import com.wm.net.HttpContext;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.Values;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.subethamail.smtp.server.SMTPServer;

/**
 * Asset administration through the wm.client.scaffolding.assets services of a started server,
 * a web service endpoint alias made through them over HTTP, kept for the next start, and JNDI
 * aliases of the configuration variables template and of wm.server.jndi.
 */
public class DynamicVariablesServerTest {

    /**
     * Static, so one directory serves the whole class; JUnit deletes it after the last test.
     */
    @TempDir
    static Path tmp;

    /**
     * Server home copied into tmp; restarts reuse it, so whatever a test saves is still there at
     * the next start.
     */
    static Path home;
    /**
     * HTTP port returned by StartedServer.start; it is assigned again after each restart.
     */
    static int port;
    /**
     * Loopback proxy whose address is written into the template as the pxauth proxy alias.
     */
    static HttpServer proxy;

    @BeforeAll
    static void start() throws Exception {
        // The server runs from this copy, so its writes stay inside the temporary directory.
        home = StartedServer.copyHome(tmp, false);
        // One PKCS12 file is named as both dvKs and dvTs below, so the same srv entry can be
        // checked as a private key and as a trusted certificate.
        Path store = tmp.resolve("dv.p12");
        StartedServer.keyPair(store, "srv", "CN=dv");
        // a loopback proxy that answers with the Proxy-Authorization it was sent
        proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path is answered by the same handler, whatever URL the client asks the proxy for.
        proxy.createContext("/", x -> {
            // String.valueOf turns a missing header into the text "null", so a request without
            // credentials still gets a readable body.
            byte[] b = String.valueOf(x.getRequestHeaders().getFirst("Proxy-Authorization")).getBytes(StandardCharsets.UTF_8);
            // The content length is the exact byte count, so the client reads the body without
            // chunking.
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        // Port 0 lets the system pick a free port; the template reads it back through
        // getAddress().getPort().
        proxy.start();
        // a JNDI alias, a key store, a trust store and a proxy server alias (through that proxy) made from the template
        // (applied before the start: at the start a template needs a licence)
        Path template = Files.writeString(home.resolve("application.properties"),
                "jndi.dvJndi.initialContextFactory=dv.Factory\njndi.dvJndi.providerURL=file:/tmp/dv\n"
                + "keystore.dvKs.ksLocation=" + store + "\nkeystore.dvKs.ksType=PKCS12\nkeystore.dvKs.ksPassword=changeit\n"
                + "keystore.dvKs.keyAlias.srv.keyAliasPassword=changeit\n"
                + "truststore.dvTs.ksLocation=" + store + "\ntruststore.dvTs.ksType=PKCS12\ntruststore.dvTs.ksPassword=changeit\n"
                + "proxyserver.pxauth.host=127.0.0.1\nproxyserver.pxauth.port=" + proxy.getAddress().getPort()
                + "\nproxyserver.pxauth.username=pu\nproxyserver.pxauth.password=ppw\nproxyserver.pxauth.isDefault=Y\n");
        // delayedInit writes into the home that Resources points at, so Resources has to be set
        // first.
        Server.setResources(new Resources(home.toFile(), true));
        DynamicVariablesManager.delayedInit(Server.getResources());
        // With the template deleted, the start finds no template, so the licence check is skipped
        // while the files the template produced stay in place.
        Files.delete(template);
        // The port the server actually listens on is kept for the HTTP test.
        port = StartedServer.start(home);
    }

    @AfterAll
    static void stop() throws Exception {
        // The server goes down before the proxy, so nothing routed through the proxy is still
        // running when the proxy stops.
        StartedServer.stop();
        proxy.stop(0);
    }

    @Test
    void usersAreListedDescribedAndEnabledThroughTheServices() throws Exception {
        // The in-process invocations that follow run as the Administrator user.
        StartedServer.asAdministrator();
        IData[] users = invoke("wm.client.scaffolding.assets:listAssets", "type", "user").getAsIDataArray("assets");
        // The listing only has to contain Administrator; other users may be listed too.
        assertTrue(Arrays.stream(users).anyMatch(u -> "Administrator".equals(IDataMap.of(u).getAsString("assetId"))));

        IData asset = invoke("wm.client.scaffolding.assets:describeAsset", "type", "user", "assetId", "Administrator").getAsIData("asset");
        IData[] groups = IDataMap.of(asset).getAsIDataArray("propertyGroups");
        assertNotNull(groups);
        IData[] properties = IDataMap.of(groups[0]).getAsIDataArray("properties");
        // No property named password may carry a value, so describeAsset never reveals a stored
        // password.
        assertTrue(Arrays.stream(properties).noneMatch(p -> "password".equals(IDataMap.of(p).getAsString("name"))
                && IDataMap.of(p).getAsString("value") != null));

        // the SFTP connector's template offers the key exchange algorithms of the client
        String sftp = Arrays.deepToString((Object[]) invoke("wm.client.scaffolding.assets:describeAssetProperties", "type", "sftpconnector").get("assets"));
        assertTrue(sftp.contains("diffie-hellman-group14-sha1"), sftp);

        // Disabling the user first means enableAsset has to change the state, rather than
        // confirming a user that was already enabled.
        UserManager.getUser("Default").setEnabled(false);
        // The result comes back as the string "true", not as a boolean.
        assertEquals("true", invoke("wm.client.scaffolding.assets:enableAsset", "type", "user", "assetId", "Default").getAsString("result"));
        assertTrue(UserManager.getUser("Default").isEnabled());
    }

    @Test
    void endpointAliasMadeOverHttpIsLoadedAtTheNextStart() throws Exception {
        String alias = "webserviceendpoint.consumer.HTTP.partner";
        // Each property key is prefixed by the full asset id, for example
        // webserviceendpoint.consumer.HTTP.partner.description.
        String body = "{\"type\":\"webserviceendpoint\",\"assetId\":\"" + alias + "\",\"assetProperties\":{\"" + alias
                + ".description\":\"a partner\",\"" + alias + ".transportInfo.host\":\"127.0.0.1\",\"" + alias + ".transportInfo.port\":\"8080\"}}";
        // The request sends both a session cookie and Basic credentials for Administrator, so the
        // invoke URL accepts it as that user.
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + port + "/invoke/wm.client.scaffolding.assets/updateAsset"))
                .header("Cookie", "ssnid=" + StateManager.createContext("http", UserManager.getUser("Administrator")).getSessionID())
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("Administrator:manage".getBytes()))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
        // Status and body are checked together, so a failure message shows both.
        assertTrue(r.statusCode() == 200 && r.body().contains("\"updated\":\"true\""), r.statusCode() + r.body());

        // The restart proves that the alias was written to disk and is read back, not only held in
        // memory.
        StartedServer.stop();
        port = StartedServer.start(home);
        WSEndpoint partner = WSEndpointManager.current().getEndpoint("partner", WSEndpoint.CONSUMER, WSEndpoint.TransportInfo.HTTP);
        assertEquals("a partner", partner.getDescription());
        assertEquals("127.0.0.1", IDataMap.of(partner.getTransportInfo().getSettingsAsData()).getAsString("host"));
    }

    @Test
    void endpointAliasesAreListedDescribedAndUpdated() throws Exception {
        StartedServer.asAdministrator();
        String alias = "webserviceendpoint.consumer.HTTP.listed";
        // the first updateAsset makes the alias, the second updates it
        for (String port : new String[] {"8080", "8081"}) {
            // The first pass, with 8080, creates the alias; the second, with 8081, must take the
            // update path.
            assertEquals("true", invoke("wm.client.scaffolding.assets:updateAsset", "type", "webserviceendpoint", "assetId", alias,
                    "assetProperties", new IDataMap(alias + ".transportInfo.host", "127.0.0.1", alias + ".transportInfo.port", port).getIData())
                    .getAsString("updated"));
        }
        IData[] assets = invoke("wm.client.scaffolding.assets:listAssets", "type", "webserviceendpoint").getAsIDataArray("assets");
        assertTrue(Arrays.stream(assets).anyMatch(a -> alias.equals(IDataMap.of(a).getAsString("assetId"))));
        assertNotNull(invoke("wm.client.scaffolding.assets:describeAsset", "type", "webserviceendpoint", "assetId", alias).getAsIData("asset"));
        // After both updates the endpoint holds the port of the last one, 8081.
        assertEquals("8081", IDataMap.of(WSEndpointManager.current().getEndpoint("listed", WSEndpoint.CONSUMER,
                WSEndpoint.TransportInfo.HTTP).getTransportInfo().getSettingsAsData()).getAsString("port"));
        // an alias needs a name
        assertThrows(ServiceException.class, () -> invoke("wm.server.ws:addEndpoint", "aliasType", "CONSUMER",
                "transportInfo", new IDataMap("transportType", "HTTP", "host", "127.0.0.1").getIData()));
    }

    @Test
    void responseMapAddressAsDescribedIsUpdated() throws Exception {
        StartedServer.asAdministrator();
        // The reply alias dvReply has to exist before the provider endpoint's responseToMap can
        // name it.
        invoke("wm.server.ws:addMessageAddressingEndpoint", "alias", "dvReply", "transportInfo", new IDataMap("transportType", "HTTP").getIData());
        invoke("wm.server.ws:addEndpoint", "aliasType", "PROVIDER", "alias", "dvProv", "transportInfo",
                new IDataMap("transportType", "HTTP", "host", "127.0.0.1", "port", "8080").getIData(), "messageAddressingProperties",
                new IDataMap("responseToMap", new IData[] {new IDataMap("address", "http://127.0.0.1/replies", "messageAddressingEndpointAlias",
                        "dvReply", "transportType", "HTTP").getIData()}).getIData());
        String alias = "webserviceendpoint.provider.HTTP.dvProv";
        IData asset = invoke("wm.client.scaffolding.assets:describeAsset", "type", "webserviceendpoint", "assetId", alias).getAsIData("asset");
        IDataMap update = new IDataMap();
        // Keys are taken from what describeAsset returns, so the update uses exactly the property
        // names the service generates.
        for (IData group : IDataMap.of(asset).getAsIDataArray("propertyGroups")) {
            for (IData property : IDataMap.of(group).getAsIDataArray("properties")) {
                String key = IDataMap.of(property).getAsString("propertyKey");
                if (key.contains("responseToMap")) { // its address and alias, as describe names them
                    // The key containing "Addr" gets the new address; the other responseToMap key,
                    // the alias, keeps its described default value.
                    update.put(key, key.contains("Addr") ? "http://127.0.0.1/replies2" : IDataMap.of(property).getAsString("defaultValue"));
                }
            }
        }
        // Exactly two keys, the address and the alias, show that describe exposed both.
        assertEquals(2, update.size());
        assertEquals("true", invoke("wm.client.scaffolding.assets:updateAsset", "type", "webserviceendpoint", "assetId", alias,
                "assetProperties", update.getIData()).getAsString("updated"));
        // responseToMap is keyed by address, so a key set holding only the new address shows that
        // the old entry was replaced rather than joined by a second one.
        assertEquals("[http://127.0.0.1/replies2]", WSEndpointManager.current().getEndpoint("dvProv", WSEndpoint.PROVIDER,
                WSEndpoint.TransportInfo.HTTP).getMessageAddressingProperties().getResponseToMap().keySet().toString());
    }

    @Test
    void storeAliasesOfTheTemplateOpenWithTheirPasswords() throws Exception {
        // These aliases came from the template applied before the start and must open with the
        // passwords it gave.
        ISKeyStoreManager ks = ISKeyStoreManager.getInstance();
        assertNotNull(ks.getPrivateKeyEntry("dvKs", "srv"));
        assertNotNull(ks.getTrustStore("dvTs").getCertificate("srv"));
        assertTrue(Arrays.asList(ks.listKeyStoreNames()).contains("dvKs"));
    }

    /**
     * The proxy server alias of the template is the start's default proxy (its user and password
     * set as HAUTH), and a request through it carries the user's Proxy-Authorization.
     */
    @Test
    void proxyAliasOfTheTemplateIsReadWithItsUserAndPassword() throws Exception {
        // The default proxy's user and password are exposed as the HAUTH system property, in the
        // form user:password.
        assertEquals("pu:ppw", System.getProperty("HAUTH"));
        HttpContext ctx = new HttpContext();
        // The connection context names the pxauth alias, so the request goes through the proxy.
        ctx.setConnectionContext(new Values(new Object[][] {{"proxyAlias", "pxauth"}}));
        assertEquals("Basic " + Base64.getEncoder().encodeToString("pu:ppw".getBytes()),
                new String(ctx.get("http://127.0.0.1:1/").readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    void jndiAliasesWithoutDescriptionAreKept() throws Exception {
        StartedServer.asAdministrator();
        // the template's alias outlived its first reading at the start
        assertTrue(Files.exists(home.resolve("config/jndi/jndi_dvJndi.properties")));
        assertEquals("file:/tmp/dv", invoke("wm.server.jndi:getJNDIAliasData", "jndiAliasName", "dvJndi").getAsString("providerURL"));

        invoke("wm.server.jndi:setJNDIAliasData", "jndiAliasName", "plain", "initialContextFactory", "dv.Factory",
                "providerURL", "file:/tmp/plain");
        // An alias saved without a description reads back as an empty string, not as null.
        assertEquals("", invoke("wm.server.jndi:getJNDIAliasData", "jndiAliasName", "plain").getAsString("description"));
    }

    @Test
    void smtpAccountUpdatedWithoutItsPackageIsSavedInIt() throws Exception {
        StartedServer.asAdministrator();
        // The package exists first so that createAsset can save the account into it.
        invoke("wm.server.packages:packageCreate", "package", "DvMail");
        // Port 0 picks a free port; the handler discards any message, since only a reachable mail
        // host is needed.
        SMTPServer smtp = SMTPServer.port(0)
                .bindAddress(InetAddress.getLoopbackAddress()).messageHandler((context, from, to, data) -> { }).build();
        smtp.start();
        String id;
        try {
            id = invoke("wm.client.scaffolding.assets:createAsset", "type", "smtpconnector",
                    "assetMetadata", new IDataMap("packageName", "DvMail", "projectName", "dv").getIData(),
                    "assetProperties", new IDataMap("connectionName", "desk", "accountName", "desk", "mailhost", "127.0.0.1",
                            "mailhostPort", String.valueOf(smtp.getPortAllocated()), "from", "a@example.com", "authType", "none").getIData())
                    .getAsString("assetId");
            // The update names neither the package nor the project, yet it must be saved into
            // DvMail where the account was created.
            assertEquals("true", invoke("wm.client.scaffolding.assets:updateAsset", "type", "smtpconnector", "assetId", id,
                    "assetProperties", new IDataMap("connectionName", id, "description", "the desk", "from", "b@example.com").getIData())
                    .getAsString("updated"));
        } finally {
            // The SMTP server is stopped even when an assertion fails, so it doesn't outlive the
            // test.
            smtp.stop();
        }
        // Dots and the colon of the asset id become directories under the package's ns folder, so
        // an id a.b:c maps to ns/a/b/c/node.ndf.
        Path ndf = home.resolve("packages/DvMail/ns/" + id.replace('.', '/').replace(':', '/') + "/node.ndf");
        String saved = Files.readString(ndf);
        assertTrue(saved.contains("b@example.com") && saved.contains("the desk"), saved);
        IData asset = invoke("wm.client.scaffolding.assets:describeAsset", "type", "smtpconnector", "assetId", id).getAsIData("asset");
        // Every property of every group is searched, since the from field may sit in any group.
        assertTrue(Arrays.stream(IDataMap.of(asset).getAsIDataArray("propertyGroups"))
                .flatMap(g -> Arrays.stream(IDataMap.of(g).getAsIDataArray("properties")))
                .anyMatch(p -> "from".equals(IDataMap.of(p).getAsString("name")) && "b@example.com".equals(IDataMap.of(p).getAsString("value"))));
        invoke("wm.client.scaffolding.assets:removeAsset", "type", "smtpconnector", "assetId", id);
        // Removing the asset also deletes its node file.
        assertTrue(Files.notExists(ndf));
    }

    /** The FTP and SFTP accounts made through the assets are updated: tested with their details merged, and saved. */
    @Test
    void ftpAndSftpAccountsAreUpdatedWithTheirDetails() throws Exception {
        StartedServer.asAdministrator();
        invoke("wm.server.packages:packageCreate", "package", "DvFiles");
        String ftpId;
        // try-with-resources closes the FTP server socket once the update is done.
        try (ServerSocket ftp = StartJobsTest.ftpServer()) {
            ftpId = invoke("wm.client.scaffolding.assets:createAsset", "type", "ftpconnector",
                    "assetMetadata", new IDataMap("packageName", "DvFiles", "projectName", "dv").getIData(),
                    "assetProperties", new IDataMap("connectionName", "drop", "accountName", "drop", "host", "127.0.0.1",
                            "port", String.valueOf(ftp.getLocalPort()), "user", "u", "password", "p").getIData()).getAsString("assetId");
            // the stored password is masked, so the update gives it again
            assertEquals("true", invoke("wm.client.scaffolding.assets:updateAsset", "type", "ftpconnector", "assetId", ftpId,
                    "assetProperties", new IDataMap("ftpconnector." + ftpId + ".description", "the drop", "ftpconnector." + ftpId + ".password", "p")
                            .getIData()).getAsString("updated"));
        }
        // The saved node keeps the created host beside the new description, so the update was
        // merged with the existing details.
        String saved = Files.readString(home.resolve("packages/DvFiles/ns/" + ftpId.replace('.', '/').replace(':', '/') + "/node.ndf"));
        assertTrue(saved.contains("the drop") && saved.contains("127.0.0.1"), saved);

        // The SSH server is stopped in the finally block below, even if an assertion fails.
        SshServer sshd = StartedServer.sftpServer(tmp);
        String sftpId;
        try {
            sftpId = invoke("wm.client.scaffolding.assets:createAsset", "type", "sftpconnector",
                    "assetMetadata", new IDataMap("packageName", "DvFiles", "projectName", "dv", "connectorType", "sftp").getIData(),
                    "assetProperties", new IDataMap("connectionName", "box", "sftpServerHost", "127.0.0.1", "sftpServerPort",
                            String.valueOf(sshd.getPort()), "sftpUserName", "bob", "password", "pw").getIData()).getAsString("assetId");
            // Here the package name is passed as a prefixed property of the update, next to the
            // new description.
            assertEquals("true", invoke("wm.client.scaffolding.assets:updateAsset", "type", "sftpconnector", "assetId", sftpId,
                    "assetProperties", new IDataMap("sftpconnector." + sftpId + ".packageName", "DvFiles", "sftpconnector." + sftpId + ".description", "the box")
                            .getIData()).getAsString("updated"));
        } finally {
            sshd.stop();
        }
        // As with FTP, the SFTP node must hold both the untouched host and the new description.
        saved = Files.readString(home.resolve("packages/DvFiles/ns/" + sftpId.replace('.', '/').replace(':', '/') + "/node.ndf"));
        assertTrue(saved.contains("the box") && saved.contains("127.0.0.1"), saved);
    }

    @Test
    void aFailedSftpUpdateAnswersItsReason() throws Exception {
        StartedServer.asAdministrator();
        // The asset id names no existing account, so the update has to fail with a
        // ServiceException.
        ServiceException e = assertThrows(ServiceException.class, () -> invoke("wm.client.scaffolding.assets:updateAsset", "type", "sftpconnector",
                "assetId", "project.dv.sftp.connections:none", "assetProperties", new IDataMap().getIData()));
        // The exception message has to carry the service's reason, not a generic failure.
        assertTrue(e.getMessage().contains("Account Node is not found"), e.getMessage());
    }

    /** The JMS connection aliases the first start makes are described, also from a jms.cnf that keeps transactionType as a number. */
    @Test
    void defaultJmsAliasesAreDescribed() throws Exception {
        StartedServer.asAdministrator();
        assertNotNull(invoke("wm.client.scaffolding.assets:describeAsset", "type", "jms", "assetId", "DEFAULT_IS_JMS_CONNECTION").getAsIData("asset"));
        // The server is stopped before jms.cnf is edited, so the next start reads the edited file.
        StartedServer.stop();
        Path cnf = home.resolve("config/jms.cnf");
        // The string value of transactionType is swapped for an Integer number element of the same
        // value.
        String older = Files.readString(cnf).replace("<value name=\"transactionType\">0</value>",
                "<number name=\"transactionType\" type=\"java.lang.Integer\">0</number>");
        // Checking that the replacement happened keeps the test from passing when the file holds
        // no such value.
        assertTrue(older.contains("java.lang.Integer"), older);
        Files.writeString(cnf, older);
        // The restart reads the number form, and describeAsset must still work with it.
        port = StartedServer.start(home);
        StartedServer.asAdministrator();
        assertNotNull(invoke("wm.client.scaffolding.assets:describeAsset", "type", "jms", "assetId", "DEFAULT_IS_JMS_CONNECTION").getAsIData("asset"));
    }
}
