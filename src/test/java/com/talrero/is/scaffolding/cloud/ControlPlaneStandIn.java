package com.talrero.is.scaffolding.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.talrero.is.oauth.StartedServer;
import com.talrero.is.scaffolding.AgentFileSystem;
import com.talrero.is.scaffolding.config.PackageDependency;
import com.talrero.is.scaffolding.model.Model;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.transport.RefSpec;

/**
 * A plain stand-in of the cloud control plane on loopback for the cloud runtime, edge runtime and
 * tenant tests: each path (ending) answers the JSON its function makes from the request body;
 * every call is recorded as "METHOD path Authorization", every body by path. Also makes the
 * tests' project repositories on disk.
 */
public final class ControlPlaneStandIn {

    final HttpServer server;
    public final List<String> calls = new CopyOnWriteArrayList<>();
    final Map<String, List<String>> bodies = new ConcurrentHashMap<>();
    private final Map<String, Function<String, String>> routes = new ConcurrentHashMap<>();

    public ControlPlaneStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void route(String pathEnd, Function<String, String> answer) {
        routes.put(pathEnd, answer);
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        calls.add(x.getRequestMethod() + " " + path + " " + x.getRequestHeaders().getFirst("Authorization"));
        String body;
        try (InputStream in = x.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (Map.Entry<String, Function<String, String>> r : routes.entrySet()) {
            if (path.endsWith(r.getKey())) {
                bodies.computeIfAbsent(r.getKey(), k -> new CopyOnWriteArrayList<>()).add(body);
                byte[] b = r.getValue().apply(body).getBytes(StandardCharsets.UTF_8);
                x.getResponseHeaders().add("Content-Type", "application/json");
                x.sendResponseHeaders(200, b.length);
                try (OutputStream o = x.getResponseBody()) {
                    o.write(b);
                }
                return;
            }
        }
        x.sendResponseHeaders(404, -1);
        x.close();
    }

    /** The git token "git-token" encrypted with the default configuration values key. */
    static final String GIT_TOKEN = "{AES}wEIhIghVHKWjutYuSSzKDQ==";

    /**
     * A stand-in that registers the runtime as agent1 (tokens access-1 and refresh-1, a ping every
     * second, the master password) and takes its pings.
     */
    static ControlPlaneStandIn registering(String masterPassword) throws IOException {
        ControlPlaneStandIn controlPlane = new ControlPlaneStandIn();
        controlPlane.route("/edge/runtime/register", b -> "{\"accessToken\":\"access-1\",\"refreshToken\":\"refresh-1\","
                + "\"agentID\":\"agent1\",\"instanceID\":\"instance1\",\"pingInterval\":1,\"masterPassword\":\""
                + java.util.Base64.getEncoder().encodeToString(masterPassword.getBytes(StandardCharsets.UTF_8)) + "\"}");
        controlPlane.route("/edge/runtime/ping", b -> "{}");
        return controlPlane;
    }

    /** The scaffolding of WmPublic in the home: a dependency "Orders" with the git token GIT_TOKEN. */
    static void projectScaffolding(Path home) throws Exception {
        PackageDependency dep = new PackageDependency("Orders", "1.0");
        dep.setGitToken(GIT_TOKEN);
        Path dir = Files.createDirectories(home.resolve("packages/WmPublic/config/scaffolding"));
        Files.writeString(dir.resolve("WmPublic.yml"), Model.createScaffoldingModel("1.0", new HashSet<>(), new ArrayList<>(),
                new ArrayList<>(List.of(dep)), new Properties(), new HashSet<>()).dump());
    }

    /** The git token of WmPublic's scaffolding as the server reads it. */
    static String projectGitToken() throws Exception {
        return AgentFileSystem.defaultAgentFilesystem().loadScaffolding("WmPublic").getPackages().get(0).getGitToken();
    }

    /** Starts the server on the home, paired with this control plane by the token pairing-1. */
    void startRuntime(Path home) throws Exception {
        StartedServer.start(home, "-cloudurl", url(), "-cloudtoken", "pairing-1");
    }

    /** Stops the server, then the stand-in. */
    public void stop() throws Exception {
        StartedServer.stop();
        server.stop(0);
    }

    /** A bare repository repos/name holding one package (manifest.v3) on branch main; its project URL. */
    public static String projectRepository(Path repos, String name) throws Exception {
        return projectRepository(repos, name, "main");
    }

    /**
     * A bare repository repos/name holding one package (manifest.v3, version 1.0, and the further
     * files given as path, content pairs) on the branch; its project URL.
     */
    public static String projectRepository(Path repos, String name, String branch, String... files) throws Exception {
        Git.init().setBare(true).setDirectory(repos.resolve(name).toFile()).setInitialBranch(branch).call().close();
        Path work = Files.createTempDirectory("work");
        try (Git git = Git.cloneRepository().setURI(repos.resolve(name).toUri().toString()).setDirectory(work.toFile()).call()) {
            Files.writeString(work.resolve("manifest.v3"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<Values version=\"2.0\"><value name=\"enabled\">yes</value><value name=\"version\">1.0</value></Values>\n");
            for (int i = 0; i < files.length; i += 2) {
                Files.createDirectories(work.resolve(files[i]).getParent());
                Files.writeString(work.resolve(files[i]), files[i + 1]);
            }
            git.add().addFilepattern(".").call();
            git.commit().setMessage("first").setAuthor("dev", "dev@example.com").call();
            git.push().setRefSpecs(new RefSpec("HEAD:refs/heads/" + branch)).call();
        }
        return repos.toUri().toString().replaceAll("/$", "") + "/" + name + ".git";
    }
}
