/*
 * Starts one edge runtime in @BeforeAll against ControlPlaneStandIn, which records each call and
 * request body and answers the routes the test sets, then checks what the start left behind. The
 * checks cover the calls made, the cloned Orders package, the manifest saved under
 * config/scaffolding and the key store file. The manifest carries four key stores: one that can be
 * written, two whose path rules out writing, and one whose type is cleared. The tests check that
 * none of their secrets reach the saved YAML and that the packages still load. All tests share the
 * static fields and the one started runtime, so a test that changes the manifest route or the
 * saved file puts both back in finally.
 */
package com.talrero.is.scaffolding.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrero.is.scaffolding.config.GitConfig;
import com.talrero.is.scaffolding.config.KeyAliasConfig;
import com.talrero.is.scaffolding.config.KeystoreConfig;
import com.talrero.is.scaffolding.config.KeystoreType;
import com.talrero.is.scaffolding.config.PackageDependency;
import com.talrero.is.scaffolding.config.SecurityConfig;
import com.talrero.is.scaffolding.config.WpmConfig;
import com.talrero.is.scaffolding.model.Model;
import com.talrero.is.oauth.StartedServer;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.util.CipherUtil;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An edge runtime at start, against the control plane stand-in: it registers, pings its status
 * while it starts, reads its agent manifest from the cloud, clones the manifest's project package
 * from its git repository before the packages load, and keeps the manifest.
 */
class EdgeRuntimeTest {

    static ControlPlaneStandIn controlPlane;
    static Path home;
    /**
     * Base64 of a real, empty JKS. The tests search the saved manifest for this text to show that
     * the store content is not written in clear.
     */
    static String storeContents;
    /**
     * YAML dump of the manifest the execution-proxy route serves. It is routed again after a test
     * swaps in another manifest.
     */
    static String manifest;

    @BeforeAll
    static void start() throws Exception {
        // The tests reach repos and edge.jks through home.getParent(), so the home copied below
        // must sit directly in this folder.
        Path tmp = Files.createTempDirectory("edgeruntime");
        String projectUrl = ControlPlaneStandIn.projectRepository(tmp.resolve("repos"), "Orders");
        // Loading with a null stream gives an empty store, and storing it with changeit gives
        // bytes that a save can write and reopen.
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(null, null);
        ByteArrayOutputStream store = new ByteArrayOutputStream();
        ks.store(store, "changeit".toCharArray());
        storeContents = Base64.getEncoder().encodeToString(store.toByteArray());
        KeystoreConfig keystore = new KeystoreConfig("edge_ks", KeystoreType.KEYSTORE, tmp.resolve("edge.jks").toString(), storeContents,
                null, "changeit", Set.of());
        // two stores that cannot be saved: one with no path, one whose path is a folder
        String unsaved = Base64.getEncoder().encodeToString("unsaved store".getBytes());
        // With no path there is nowhere to write the store.
        KeystoreConfig noPath = new KeystoreConfig("nopath_ks", KeystoreType.KEYSTORE, null, unsaved, null, "unsaved-secret", Set.of());
        // The path is the temp folder itself, so writing a file there fails.
        KeystoreConfig badPath = new KeystoreConfig("badpath_ks", KeystoreType.KEYSTORE, tmp.toString(), unsaved,
                null, "unsaved-secret", Set.of());
        // a store with no type, that can be neither saved nor cleaned
        KeystoreConfig noType = new KeystoreConfig("notype_ks", KeystoreType.KEYSTORE, tmp.resolve("notype.jks").toString(), storeContents,
                null, "notype-secret", Set.of(new KeyAliasConfig("key", "notype-secret")));
        // The constructor takes a type, so the null type can only be set afterwards.
        noType.setType(null);
        // Orders is given without its own repository, so the runtime has to take its URL from the
        // /vcs/git/repos route below.
        manifest = Model.createManifestModel("1.0", Set.of(), new ArrayList<>(List.of(new PackageDependency("Orders", null))),
                new Properties(), Set.of(new SecurityConfig("Orders", Set.of(), null, Set.of(keystore, noPath, badPath, noType)))).dump();
        controlPlane = ControlPlaneStandIn.registering("short");
        // Both routes must be in place before startRuntime, because the start fetches the manifest
        // and the repository list.
        controlPlane.route("/flow/execution-proxy", agentManifest(manifest));
        controlPlane.route("/vcs/git/repos", b -> "{\"Orders\":{\"url\":\"" + projectUrl + "\"}}");

        home = StartedServer.copyHome(tmp, false);
        ControlPlaneStandIn.projectScaffolding(home);
        // The start registers, pings, reads the manifest and clones Orders, and every test reads
        // what this one run left.
        controlPlane.startRuntime(home);
    }

    /** The control plane's answer to the runtime's request for its agent manifest. */
    static Function<String, String> agentManifest(String manifest) {
        // The manifest YAML travels as a JSON string value under result.agentManifest, so Jackson
        // escapes its newlines and quotes.
        return b -> {
            try {
                return new ObjectMapper().writeValueAsString(Map.of("result", Map.of("agentManifest", manifest)));
            } catch (Exception e) {
                // Function cannot throw a checked exception, so the Jackson failure is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        };
    }

    @AfterAll
    static void stop() throws Exception {
        controlPlane.stop();
    }

    @Test
    void registersRefreshesItsManifestAndPings() throws Exception {
        assertTrue(Server.isEdgeRuntime());
        List<String> calls = controlPlane.calls;
        // The first recorded call must be the registration, made with the pairing token.
        assertTrue(calls.get(0).startsWith("POST /integration/rest/external/edge/runtime/register Bearer pairing-1"), calls.toString());
        // A later call carries access-1 instead of the pairing token, which shows the runtime uses
        // the token it got back from registering.
        assertTrue(calls.stream().anyMatch(c -> c.startsWith("POST /integration/rest/api/edge/flow/execution-proxy Bearer access-1")),
                calls.toString());
        assertNotNull(PackageManager.getPackage("Orders"), "the manifest's package loads with the others");
        assertTrue(home.resolve("packages/Orders/.git").toFile().isDirectory());
        // The runtime saves the manifest under the agent id agent1, which the refresh request
        // below names as well.
        String saved = Files.readString(home.resolve("config/scaffolding/agent1.yml"));
        assertTrue(saved.contains("Orders") && saved.contains("edge_ks"), saved);
        assertTrue(home.getParent().resolve("edge.jks").toFile().isFile(), "the manifest's key store is saved");
        assertTrue(!saved.contains(storeContents) && !saved.contains("changeit"), "the saved manifest keeps no key store secret in clear");
        // The first ping body must carry Provisioning, which shows the runtime pinged while it was
        // still starting.
        assertTrue(controlPlane.bodies.get("/edge/runtime/ping").get(0).contains("Provisioning"));

        // the cloud asks the running edge to refresh from its manifest
        StartedServer.asAdministrator();
        IDataMap out = StartedServer.invoke("wm.client.scaffolding.scaffolding:requestRefresh", "agentId", "agent1");
        assertEquals("Success", out.get("result"), String.valueOf(out.get("message")));
    }

    /**
     * A refresh over an empty saved manifest installs the packages of the cloud's manifest as new
     * ones: one that cannot be installed (its manifest.v3 cannot be read) fails the refresh.
     */
    @Test
    void aNewPackageThatCannotBeInstalledFailsTheRefresh() throws Exception {
        Path repos = home.getParent().resolve("repos");
        // Broken's repository holds a manifest.v3 that is not a readable package manifest, so
        // installing Broken fails.
        ControlPlaneStandIn.projectRepository(repos, "Broken", "main", "manifest.v3", "no manifest");
        // Unlike Orders, Broken names its own repository under repos, so no repository route is
        // needed.
        String broken = Model.createManifestModel("1.0", Set.of(), new ArrayList<>(List.of(new PackageDependency("Broken", null,
                new GitConfig("local", repos.toUri().toString(), "dev", "t", null, null, null), new WpmConfig()))),
                new Properties(), Set.of()).dump();
        Path saved = home.resolve("config/scaffolding/agent1.yml");
        String kept = Files.readString(saved);
        controlPlane.route("/flow/execution-proxy", agentManifest(broken));
        // With an empty saved manifest, every package of the served manifest counts as new and has
        // to be installed.
        Files.writeString(saved, "");
        try {
            StartedServer.asAdministrator();
            IDataMap out = StartedServer.invoke("wm.client.scaffolding.scaffolding:requestRefresh", "agentId", "agent1");
            assertEquals("Failure", out.get("result"));
            assertTrue(String.valueOf(out.get("message")).contains("Broken"), String.valueOf(out.get("message")));
        } finally {
            // Both the route and the saved file are put back, so tests that run later read the
            // manifest the start saved.
            controlPlane.route("/flow/execution-proxy", agentManifest(manifest));
            Files.writeString(saved, kept);
        }
    }

    @Test
    void keyStoresThatCannotBeSavedKeepNoSecretInClearInTheSavedManifest() throws Exception {
        String saved = Files.readString(home.resolve("config/scaffolding/agent1.yml"));
        assertTrue(saved.contains("nopath_ks") && saved.contains("badpath_ks"), saved);
        assertTrue(!saved.contains(Base64.getEncoder().encodeToString("unsaved store".getBytes())) && !saved.contains("unsaved-secret"), saved);
    }

    @Test
    void aKeyStoreWithNoTypeStopsOnlyItself() throws Exception {
        String saved = Files.readString(home.resolve("config/scaffolding/agent1.yml"));
        assertTrue(saved.contains("notype_ks") && !saved.contains("notype-secret"), saved);
        assertNotNull(PackageManager.getPackage("Orders"), "the packages load after it");
    }

    @Test
    void aRefusedPairingMasterPasswordLeavesTheOldOne() throws Exception {
        // The master password stays the old one, and a token encrypted with it still decrypts to
        // git-token.
        assertEquals("manage", CipherUtil.getMasterPassword().toString());
        assertEquals(ControlPlaneStandIn.GIT_TOKEN, ControlPlaneStandIn.projectGitToken());
        assertEquals("git-token", CipherUtil.decrypt(ControlPlaneStandIn.GIT_TOKEN));
        // The refused master password must leave this error code in the server log.
        assertTrue(Files.readString(home.resolve("logs/server.log")).contains("[ISS.0178.0185E]"));
    }
}
