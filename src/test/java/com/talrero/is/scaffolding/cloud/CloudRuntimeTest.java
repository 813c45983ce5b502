package com.talrero.is.scaffolding.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.is.scaffolding.model.ManifestModel;
import com.talrero.is.scaffolding.model.Model;
import com.talrero.is.oauth.StartedServer;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;
import com.wm.net.HttpHeader;
import com.wm.util.CipherUtil;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A cloud runtime at start, against the control plane stand-in: it registers, keeps pinging its
 * status, fetches the project list, clones the project package from its git repository on disk
 * before the packages load, saves its account and writes the agent's configuration variables to
 * application.properties.
 */
class CloudRuntimeTest {

    static ControlPlaneStandIn controlPlane;
    static Path home;

    @BeforeAll
    static void start() throws Exception {
        Path tmp = Files.createTempDirectory("cloudruntime");
        String projectUrl = ControlPlaneStandIn.projectRepository(tmp.resolve("repos"), "Orders");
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
        controlPlane.startRuntime(home);
    }

    @AfterAll
    static void stop() throws Exception {
        controlPlane.stop();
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
