package com.talrero.is.scaffolding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.talrero.is.oauth.StartedServer.invoke;

import com.sun.net.httpserver.HttpServer;
import com.talrero.is.util.IDataMap;
import com.talrero.is.wpm.api.IResponse;
import com.talrero.is.wpm.api.Status;
import com.talrero.sc.WmSecureString;
import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.talrero.is.oauth.StartedServer;
import com.talrero.is.scaffolding.cloud.ControlPlaneStandIn;
import com.talrero.is.scaffolding.config.GitConfig;
import com.talrero.is.scaffolding.config.KeystoreConfig;
import com.talrero.is.scaffolding.config.KeystoreType;
import com.talrero.is.scaffolding.config.PackageDependency;
import com.talrero.is.scaffolding.config.WpmConfig;
import com.talrero.is.scaffolding.model.Model;
import com.talrero.is.scaffolding.model.ScaffoldingData;
import com.talrero.is.scaffolding.model.ScaffoldingModel;
import com.talrero.is.scaffolding.util.CloudUtils;
import com.talrero.is.scaffolding.util.ScaffoldingKeystoreUtils;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.CipherUtil;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The scaffolding part on a running server (a copy of the shipped home with the test packages and
 * a project package "Orders" cloned from a repository on disk): the startup log, the scaffolding
 * and agent manifest services, and the git services on the project.
 */
class ScaffoldingServerTest {

    static Path tmp;
    static Path home;
    static Path remote;
    static Path repos;

    @BeforeAll
    static void start() throws Exception {
        tmp = Files.createTempDirectory("scaffolding");
        home = StartedServer.copyHome(tmp, false);
        StartedServer.copy(Paths.get("src/test/resources/svctest/packages"), home.resolve("packages"));
        repos = tmp.resolve("repos");
        remote = repos.resolve("Orders");
        Git.cloneRepository().setURI(ControlPlaneStandIn.projectRepository(repos, "Orders").replace(".git", ""))
                .setDirectory(home.resolve("packages/Orders").toFile()).call().close();
        Git.cloneRepository().setURI(ControlPlaneStandIn.projectRepository(repos, "Billing").replace(".git", ""))
                .setDirectory(home.resolve("packages/Billing").toFile()).call().close();
        StartedServer.start(home);
    }

    @AfterAll
    static void stop() throws Exception {
        StartedServer.stop();
    }

    @BeforeEach
    void asAdministrator() {
        StartedServer.asAdministrator();
    }

    @Test
    void startupLogIsWritten() throws Exception {
        // the configuration variables processing logs here before the server log opens, and the server log takes its lines at start
        assertTrue(Files.readString(home.resolve("logs/serverstartup.log")).contains("[DV.9999] Validating License file"));
        assertTrue(Files.readString(home.resolve("logs/server.log")).contains("[DV.9999] Validating License file"));
    }

    @Test
    void scaffoldingAndAgentManifestServices() throws Exception {
        String yaml = (String) invoke("wm.client.scaffolding.scaffolding:createScaffolding", "packageName", "SvcTestDep",
                "services", new String[] {"svctest.flows:greet"}).get("scaffolding");
        assertTrue(yaml.contains("svctest.flows:greet"), yaml);
        assertTrue(home.resolve("packages/SvcTestDep/config/scaffolding/SvcTestDep.yml").toFile().isFile());
        assertTrue(((String) invoke("wm.client.scaffolding.scaffolding:getScaffolding", "projectPackageName", "SvcTestDep")
                .get("scaffolding")).contains("svctest.flows:greet"));

        String manifest = (String) invoke("wm.client.scaffolding.scaffolding:createAgentManifest", "agentId", "agent1",
                "packages", new String[] {"SvcTestDep"}).get("agentManifest");
        assertTrue(manifest.contains("SvcTestDep"), manifest);
        assertTrue(((String) invoke("wm.client.scaffolding.scaffolding:getAgentManifest", "agentId", "agent1")
                .get("agentManifest")).contains("SvcTestDep"));
        assertTrue(home.resolve("config/integrationlive/scaffolding/agent1.yml").toFile().isFile());
        invoke("wm.client.scaffolding.scaffolding:removeAgentManifest", "agentId", "agent1");
        assertFalse(home.resolve("config/integrationlive/scaffolding/agent1.yml").toFile().exists());
        assertFalse(String.valueOf(invoke("wm.client.scaffolding.scaffolding:getAgentManifest", "agentId", "agent1")
                .get("agentManifest")).contains("SvcTestDep"));
    }

    @Test
    void gitServicesSavePushListAndReset() throws Exception {
        Files.writeString(home.resolve("packages/Orders/readme.txt"), "orders\n");
        IDataMap out = invoke("wm.client.scaffolding.git:save", "projectName", "Orders", "gitUsername", "dev",
                "gitToken", "t", "message", "add readme", "files", new IData[] {IDataMap.of("relativePath", "readme.txt").getIData()});
        assertEquals("Success", out.get("result"));
        try (Git bare = Git.open(remote.toFile())) {
            RevCommit head = bare.log().call().iterator().next();
            assertEquals("add readme", head.getShortMessage());
        }
        IData[] commits = (IData[]) invoke("wm.client.scaffolding.git:listCommits", "projectName", "Orders",
                "gitUsername", "dev", "gitToken", "t").get("messages");
        assertEquals(2, commits.length);
        String first = ((String) IDataMap.of(commits[1]).get("message")).split(" ")[0];

        Files.writeString(home.resolve("packages/Orders/manifest.v3"), "changed");
        assertEquals(1, ((String[]) invoke("wm.client.scaffolding.git:listLocalChanges", "projectName", "Orders")
                .get("modified")).length);
        assertEquals("Success", invoke("wm.client.scaffolding.git:reset", "projectName", "Orders", "gitUsername", "dev",
                "gitToken", "t", "commitHash", first).get("result"));
        assertFalse(home.resolve("packages/Orders/readme.txt").toFile().exists());
        assertTrue(Files.readString(home.resolve("packages/Orders/manifest.v3")).contains("<Values"));
        assertEquals(0, ((String[]) invoke("wm.client.scaffolding.git:listLocalChanges", "projectName", "Orders")
                .get("modified")).length);

        // a git user without its token is refused
        assertThrows(ServiceException.class,
                () -> invoke("wm.client.scaffolding.git:pull", "projectName", "Orders", "gitUsername", "dev"));
    }

    @Test
    void scaffoldingSavesAreCommittedWithTheGitAccount() throws Exception {
        String yaml = (String) invoke("wm.client.scaffolding.scaffolding:createScaffolding", "packageName", "Billing").get("scaffolding");
        invoke("wm.client.scaffolding.scaffolding:createScaffolding", "packageName", "Billing", "gitUsername", "dev", "gitToken", "t");
        invoke("wm.client.scaffolding.scaffolding:saveScaffolding", "packageName", "Billing", "scaffolding", yaml,
                "gitUsername", "dev", "gitToken", "t");
        try (Git bare = Git.open(repos.resolve("Billing").toFile())) {
            int n = 0;
            for (RevCommit c : bare.log().call()) {
                n += c.getFullMessage().contains("Scaffolding Updated") ? 1 : 0;
            }
            assertEquals(2, n);
        }
    }

    @Test
    void keystoreIsProvisionedAndExported() throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(null, null);
        ByteArrayOutputStream bin = new ByteArrayOutputStream();
        ks.store(bin, "changeit".toCharArray());
        Path store = tmp.resolve("orders.jks");
        Values cfg = new Values();
        cfg.put("securityConfigParams", "<securityConfig><keyStore name=\"orders_ks\" type=\"JKS\" provider=\"SUN\" location=\""
                + store + "\"/></securityConfig>");
        ByteArrayOutputStream cfgText = new ByteArrayOutputStream();
        new XMLCoder(true).encode(cfgText, cfg);
        Base64.Encoder b64 = Base64.getEncoder();

        KeystoreConfig config = new KeystoreConfig();
        config.setAlias("orders_ks");
        config.setType("keystore");
        config.setPath(store.toString());
        config.setPassword("changeit");
        config.setContents(b64.encodeToString(bin.toByteArray()));
        config.setConfigContents(b64.encodeToString(cfgText.toByteArray()));
        ScaffoldingKeystoreUtils.saveAndLoadStore(config);

        assertTrue(store.toFile().isFile());
        assertEquals(0, ISKeyStoreManager.getInstance().getKeyStore("orders_ks").size());
        KeystoreConfig exported = ScaffoldingKeystoreUtils
                .loadKeystoreConfig("orders_ks", KeystoreType.KEYSTORE);
        assertEquals(store.toString(), exported.getPath());
        assertTrue(CipherUtil.isEncrypted(exported.getContents()), "exported secrets are encrypted");
        assertTrue(CipherUtil.isEncrypted(exported.getPassword()));
    }

    @Test
    void masterPasswordChangeReencryptsTheModels() throws Exception {
        PackageDependency dep =
                new PackageDependency("Orders", "1.0");
        dep.setGitToken(CipherUtil.encrypt("git-token"));
        ScaffoldingModel model = Model.createScaffoldingModel(
                "1.0", new HashSet<>(), new ArrayList<>(), new ArrayList<>(List.of(dep)),
                new Properties(), new HashSet<>());
        AgentFileSystem fs = AgentFileSystem.defaultAgentFilesystem();
        fs.saveScaffolding(new ScaffoldingData("SvcTest", model));

        WmSecureString secret = new WmSecureString("0123456789abcdef");
        // the master password change of a cloud registration (from the default one)
        OutboundPasswordAdministrator.updateMasterPassword(
                new WmSecureString("manage"), secret, true);

        assertEquals(CipherUtil.encrypt("git-token", CipherUtil.constructSecretKeySpec(secret.toByteArray())),
                fs.loadScaffolding("SvcTest").getPackages().get(0).getGitToken());
    }

    @Test
    void packageIsProvisionedFromGitAndRemoved() throws Exception {
        ControlPlaneStandIn.projectRepository(repos, "Catalog");
        PackageDependency dep = new PackageDependency("Catalog", null,
                new GitConfig("local", repos.toUri().toString(), "dev", "t", null, null, null),
                new WpmConfig());
        IResponse r = CloudUtils.provisionPackage("SvcTestDep", dep, true, true, null, null);
        assertEquals(Status.SUCCESS, r.getStatus(), CloudUtils.getErrorMessages(r));
        assertTrue(home.resolve("packages/Catalog/.git").toFile().isDirectory());
        assertTrue(requires("SvcTestDep").contains("Catalog"), "the project now requires the package");

        r = CloudUtils.removePackage(AgentFileSystem.defaultAgentFilesystem(), "SvcTestDep", "Catalog");
        assertEquals(Status.SUCCESS, r.getStatus());
        assertFalse(home.resolve("packages/Catalog").toFile().exists());
        assertFalse(requires("SvcTestDep").contains("Catalog"));
    }

    static String requires(String pkg) {
        StringBuilder sb = new StringBuilder();
        Vector<?> v = PackageManager.getPackage(pkg).getManifest().getRequires();
        for (Object o : v == null ? new Vector<>() : v) {
            sb.append(((Manifest.Requires) o).getPackage()).append(' ');
        }
        return sb.toString();
    }

    @Test
    void packageIsProvisionedFromTheRegistry() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("manifest.v3"));
            z.write("<Values version=\"2.0\"><value name=\"version\">2.1</value></Values>".getBytes());
        }
        HttpServer registry = HttpServer.create(
                new InetSocketAddress("127.0.0.1", 0), 0);
        registry.createContext("/registries/public/packages/Pricing", x -> {
            byte[] b = x.getRequestURI().getPath().endsWith("/archive") ? zip.toByteArray()
                    : "{\"name\":\"Pricing\",\"version\":\"2.1\",\"versions\":[\"2.0\",\"2.1\"]}".getBytes();
            x.sendResponseHeaders(x.getRequestURI().getPath().endsWith("/2.1/archive") || !x.getRequestURI().getPath().endsWith("/archive")
                    ? 200 : 404, b.length);
            try (OutputStream o = x.getResponseBody()) {
                o.write(b);
            }
        });
        registry.start();
        try {
            PackageDependency dep = new PackageDependency("Pricing", null,
                    new GitConfig(),
                    new WpmConfig("http://127.0.0.1:" + registry.getAddress().getPort(), "public", null, null));
            IResponse r = CloudUtils.provisionPackage("SvcTestDep", dep, true, false,
                    null, null);
            assertEquals(Status.SUCCESS, r.getStatus(), CloudUtils.getErrorMessages(r));
            assertTrue(Files.readString(home.resolve("packages/Pricing/manifest.v3")).contains("2.1"));
        } finally {
            registry.stop(0);
        }
    }
}
