package com.talrero.is.scaffolding.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.talrero.is.scaffolding.model.ManifestModel;
import com.talrero.is.scaffolding.model.Model;
import com.wm.app.b2b.server.Main;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A cloud runtime at start, against a stand-in of the control plane on loopback: it registers,
 * keeps pinging its status, fetches the project list, clones the project package from its git
 * repository on disk before the packages load, and writes the agent's configuration variables to
 * application.properties.
 */
class CloudRuntimeTest {

    static HttpServer controlPlane;
    static final List<String> calls = new CopyOnWriteArrayList<>();
    static final List<String> pings = new CopyOnWriteArrayList<>();
    static Path home;
    static Thread main;

    static void copy(Path from, Path to) throws Exception {
        try (java.util.stream.Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(t);
                } else {
                    Files.copy(p, t);
                }
            }
        }
    }

    static void answer(com.sun.net.httpserver.HttpExchange x, String json) throws java.io.IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().add("Content-Type", "application/json");
        x.sendResponseHeaders(200, b.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(b);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        Path tmp = Files.createTempDirectory("cloudruntime");
        Path repos = tmp.resolve("repos");
        Git.init().setBare(true).setDirectory(repos.resolve("Orders").toFile()).setInitialBranch("main").call().close();
        Path work = tmp.resolve("work");
        try (Git git = Git.cloneRepository().setURI(repos.resolve("Orders").toUri().toString()).setDirectory(work.toFile()).call()) {
            Files.writeString(work.resolve("manifest.v3"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<Values version=\"2.0\"><value name=\"enabled\">yes</value><value name=\"version\">1.0</value></Values>\n");
            git.add().addFilepattern(".").call();
            git.commit().setMessage("first").setAuthor("dev", "dev@example.com").call();
            git.push().setRefSpecs(new org.eclipse.jgit.transport.RefSpec("HEAD:refs/heads/main")).call();
        }
        String projectUrl = repos.toUri().toString().replaceAll("/$", "") + "/Orders.git";

        controlPlane = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        controlPlane.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            calls.add(x.getRequestMethod() + " " + path + " " + x.getRequestHeaders().getFirst("Authorization"));
            try (InputStream in = x.getRequestBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                if (path.endsWith("/edge/runtime/register")) {
                    answer(x, "{\"accessToken\":\"access-1\",\"refreshToken\":\"refresh-1\",\"agentID\":\"agent1\","
                            + "\"instanceID\":\"instance1\",\"pingInterval\":1}");
                } else if (path.endsWith("/vcs/git/repos")) {
                    answer(x, "{\"Orders\":{\"url\":\"" + projectUrl + "\"}}");
                } else if (path.endsWith("/edge/runtime/ping")) {
                    pings.add(body);
                    answer(x, "{}");
                } else {
                    x.sendResponseHeaders(404, -1);
                }
            }
        });
        controlPlane.start();

        home = tmp.resolve("IntegrationServer");
        copy(Paths.get("IntegrationServer"), home);
        Files.writeString(home.resolve("config/server.cnf"), "watt.server.cloudruntime=true\n",
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        Properties vars = new Properties();
        vars.setProperty("globalvariable.region.value", "emea");
        ManifestModel manifest = Model.createManifestModel("1.0", Set.of(), List.of(), vars, Set.of());
        Path manifests = home.resolve("config/integrationlive/scaffolding");
        Files.createDirectories(manifests);
        Files.writeString(manifests.resolve("agent1.yml"), manifest.dump());

        int port;
        try (ServerSocket ss = new ServerSocket(0)) {
            port = ss.getLocalPort();
        }
        System.setProperty("watt.server.exitOnShutdown", "false");
        String[] argv = {"-home", home.toString(), "-port", String.valueOf(port),
                "-cloudurl", "http://127.0.0.1:" + controlPlane.getAddress().getPort(), "-cloudtoken", "pairing-1"};
        main = new Thread(() -> Main.main(argv), "main");
        main.start();
        long end = System.currentTimeMillis() + 120000;
        while (!Server.isRunning() && main.isAlive() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(Server.isRunning());
    }

    @AfterAll
    static void stop() throws Exception {
        Server.shutdown("test done");
        main.join(30000);
        controlPlane.stop(0);
    }

    @Test
    void registersClonesTheProjectsAndPings() throws Exception {
        assertTrue(calls.get(0).startsWith("POST /integration/rest/external/edge/runtime/register Bearer pairing-1"), calls.toString());
        assertTrue(calls.stream().anyMatch(c -> c.startsWith("GET /integration/rest/external/hybrid/vcs/git/repos Bearer access-1")),
                calls.toString());
        assertNotNull(PackageManager.getPackage("Orders"), "the project package loads with the others");
        assertTrue(home.resolve("packages/Orders/.git").toFile().isDirectory());
        assertEquals("agent1", CloudStateManager.getCloudProperties().getAgentId());
        String account = Files.readString(home.resolve("config/integrationlive/accounts_cloud.cnf"));
        assertTrue(account.contains("agent1") && !account.contains("access-1"), "the account is saved, its tokens in the password store");

        long end = System.currentTimeMillis() + 10000;
        while (pings.stream().noneMatch(p -> p.contains("Running")) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(pings.get(0).contains("agent1") && pings.get(0).contains("Provisioning"), pings.toString());
        assertTrue(pings.stream().anyMatch(p -> p.contains("Running")), pings.toString());

        Properties app = new Properties();
        try (InputStream in = Files.newInputStream(home.resolve("application.properties"))) {
            app.load(in);
        }
        assertEquals("emea", app.getProperty("globalvariable.region.value"));
    }
}
