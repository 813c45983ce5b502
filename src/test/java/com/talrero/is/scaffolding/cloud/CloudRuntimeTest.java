package com.talrero.is.scaffolding.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.is.scaffolding.config.PackageDependency;
import com.talrero.is.scaffolding.model.ManifestModel;
import com.talrero.is.scaffolding.model.Model;
import com.talrero.is.oauth.StartedServer;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.net.HttpHeader;
import com.wm.util.CipherUtil;
import com.wm.util.security.WmSecureString;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.UploadPack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A cloud runtime at start, against the control plane stand-in: it registers, keeps pinging its
 * status, fetches the project list, clones the project package from its git repository on disk
 * before the packages load, saves its account and writes the agent's configuration variables to
 * application.properties; the packages that the project's scaffolding names by deploy key come
 * from an SSH git host.
 */
class CloudRuntimeTest {

    static ControlPlaneStandIn controlPlane;
    static Path home;
    static SshServer gitHost;

    @BeforeAll
    static void start() throws Exception {
        Path tmp = Files.createTempDirectory("cloudruntime");
        KeyPair deployKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        gitHost = gitHost(tmp.resolve("repos"), deployKey);
        ControlPlaneStandIn.projectRepository(tmp.resolve("repos"), "Keyed");
        ControlPlaneStandIn.projectRepository(tmp.resolve("repos"), "Refused");
        String gitUrl = "ssh://git@127.0.0.1:" + gitHost.getPort();
        List<PackageDependency> byKey = new ArrayList<>();
        for (String name : List.of("Keyed", "Refused")) {
            PackageDependency dep = new PackageDependency(name, "1.0");
            dep.setGitServerName("loopback");
            dep.setGitUrl(gitUrl);
            dep.setGitDeployToken("wm.git." + name.toLowerCase());
            byKey.add(dep);
        }
        String projectUrl = ControlPlaneStandIn.projectRepository(tmp.resolve("repos"), "Orders", "main", "config/scaffolding/Orders.yml",
                Model.createScaffoldingModel("1.0", new HashSet<>(), new ArrayList<>(), byKey, new Properties(), new HashSet<>()).dump());
        controlPlane = ControlPlaneStandIn.registering("0123456789abcdef");
        controlPlane.route("/vcs/git/repos", b -> "{\"Orders\":{\"url\":\"" + projectUrl + "\"}}");

        home = StartedServer.copyHome(tmp, false);
        ControlPlaneStandIn.projectScaffolding(home);
        Files.writeString(home.resolve("config/server.cnf"), "watt.server.cloudruntime=true\nwatt.server.designruntime=true\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        Properties vars = new Properties();
        vars.setProperty("globalvariable.region.value", "emea");
        ManifestModel manifest = Model.createManifestModel("1.0", Set.of(), List.of(), vars, Set.of());
        Path manifests = home.resolve("config/integrationlive/scaffolding");
        Files.createDirectories(manifests);
        Files.writeString(manifests.resolve("agent1.yml"), manifest.dump());
        Files.writeString(manifests.resolve("agent2.yml"), manifest.dump());
        Server.setResources(new Resources(home.toFile(), true));
        OutboundPasswordAdministrator.init(home.resolve("config").toFile());
        OutboundPasswordManager.storePassword("wm.git.keyed", new WmSecureString(pem(deployKey)));
        KeyPair otherKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        OutboundPasswordManager.storePassword("wm.git.refused", new WmSecureString(pem(otherKey)));
        OutboundPasswordAdministrator.shutdown();
        controlPlane.startRuntime(home);
    }

    /** An SSH git host on loopback that serves the bare repositories under repos to the key's holder. */
    static SshServer gitHost(Path repos, KeyPair key) throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(repos.resolveSibling("hostkey")));
        sshd.setPublickeyAuthenticator((user, offered, session) -> KeyUtils.compareKeys(offered, key.getPublic()));
        sshd.setCommandFactory((channel, command) -> new AbstractCommandSupport(command, null) {
            public void run() {
                try (Repository repo = new FileRepositoryBuilder().setGitDir(repos.resolve(command.replaceAll("^git-upload-pack '/?|'$", ""))
                        .toFile()).build()) {
                    new UploadPack(repo).upload(getInputStream(), getOutputStream(), getErrorStream());
                    onExit(0);
                } catch (Exception e) {
                    onExit(1, e.getMessage());
                }
            }
        });
        sshd.start();
        return sshd;
    }

    static String pem(KeyPair key) {
        return "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(key.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
    }

    @AfterAll
    static void stop() throws Exception {
        controlPlane.stop();
        gitHost.stop();
        Files.deleteIfExists(Paths.get("Keyed.key"));
        Files.deleteIfExists(Paths.get("Refused.key"));
    }

    @Test
    void registersClonesTheProjectsAndPings() throws Exception {
        List<String> calls = controlPlane.calls;
        assertTrue(calls.get(0).startsWith("POST /integration/rest/external/edge/runtime/register Bearer pairing-1"), calls.toString());
        assertTrue(calls.stream().anyMatch(c -> c.startsWith("GET /integration/rest/external/hybrid/vcs/git/repos Bearer access-1")),
                calls.toString());
        assertNotNull(PackageManager.getPackage("Orders"), "the project package loads with the others");
        assertTrue(home.resolve("packages/Orders/.git").toFile().isDirectory());
        assertEquals("agent1", CloudStateManager.getCloudProperties().getAgentId());
        String account = Files.readString(home.resolve("config/integrationlive/accounts_cloud.cnf"));
        assertTrue(account.contains("agent1") && !account.contains("access-1"), "the account is saved, its tokens in the password store");

        StartedServer.waitUntil(() -> controlPlane.bodies.get("/edge/runtime/ping").stream().anyMatch(p -> p.contains("Running")), 10000);
        List<String> pings = controlPlane.bodies.get("/edge/runtime/ping");
        assertTrue(pings.get(0).contains("agent1") && pings.get(0).contains("Provisioning"), pings.toString());
        assertTrue(pings.stream().anyMatch(p -> p.contains("Running")), pings.toString());

        Properties app = new Properties();
        try (InputStream in = Files.newInputStream(home.resolve("application.properties"))) {
            app.load(in);
        }
        assertEquals("emea", app.getProperty("globalvariable.region.value"));
    }

    @Test
    void provisionsTheProjectsPackagesByDeployKey() throws Exception {
        assertNotNull(PackageManager.getPackage("Keyed"), "cloned over SSH with the stored key and loaded");
        assertTrue(home.resolve("packages/Keyed/.git").toFile().isDirectory());
        assertFalse(home.resolve("packages/Refused").toFile().exists(), "a key the host does not authorize provisions nothing");
        String log = Files.readString(home.resolve("logs/server.log"));
        assertTrue(log.contains("error installing package Refused"), log);
    }

    @Test
    void forwardsAnAssetChangeToTheEdge() throws Exception {
        controlPlane.route("/flow/execution-proxy", b -> "{\"result\":{}}");
        StartedServer.asAdministrator();
        HTTPState http = new HTTPState();
        http.setRequestHeader(new HttpHeader(HttpHeader.REQUEST));
        InvokeState.getCurrentState().setProtocolInfoIf(http);
        // without a licence the asset services apply no configuration variables template, and answer so while there is one
        Path template = home.resolve("application.properties");
        Path aside = Files.move(template, home.resolve("application.properties.aside"));
        try {
            StartedServer.invoke("wm.client.scaffolding.assets:createAsset", "type", "settings",
                    "assetMetadata", IDataMap.of("agentId", "agent2").getIData(), "assetProperties", IDataMap.of("watt.x", "y").getIData());
        } finally {
            Files.move(aside, template);
        }
        String call = controlPlane.bodies.get("/flow/execution-proxy").get(0);
        assertTrue(call.contains("wm.client.scaffolding.assets:createAsset") && call.contains("agent2") && call.contains("watt.x"), call);
        assertTrue(Files.readString(home.resolve("config/integrationlive/scaffolding/agent2.yml")).contains("settings.watt.x"));
    }

    @Test
    void theProjectSecretsAreReencryptedWithThePairingMasterPassword() throws Exception {
        String token = ControlPlaneStandIn.projectGitToken();
        assertNotEquals(ControlPlaneStandIn.GIT_TOKEN, token);
        assertEquals("git-token", CipherUtil.decrypt(token), "the server reads what it re-encrypted");
    }
}
