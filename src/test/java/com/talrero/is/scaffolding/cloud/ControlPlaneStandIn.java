package com.talrero.is.scaffolding.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Stream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.transport.RefSpec;

/**
 * A plain stand-in of the cloud control plane on loopback for the cloud and edge runtime tests:
 * each path (ending) answers the JSON its function makes from the request body; every call is
 * recorded as "METHOD path Authorization", every body by path. Also makes the test's server home
 * and project repositories on disk.
 */
public final class ControlPlaneStandIn {

    final HttpServer server;
    final List<String> calls = new CopyOnWriteArrayList<>();
    final Map<String, List<String>> bodies = new ConcurrentHashMap<>();
    private final Map<String, Function<String, String>> routes = new ConcurrentHashMap<>();

    ControlPlaneStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void route(String pathEnd, Function<String, String> answer) {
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

    void stop() {
        server.stop(0);
    }

    /** A bare repository repos/name holding one package (manifest.v3) on branch main; its project URL. */
    public static String projectRepository(Path repos, String name) throws Exception {
        Git.init().setBare(true).setDirectory(repos.resolve(name).toFile()).setInitialBranch("main").call().close();
        Path work = Files.createTempDirectory("work");
        try (Git git = Git.cloneRepository().setURI(repos.resolve(name).toUri().toString()).setDirectory(work.toFile()).call()) {
            Files.writeString(work.resolve("manifest.v3"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<Values version=\"2.0\"><value name=\"enabled\">yes</value><value name=\"version\">1.0</value></Values>\n");
            git.add().addFilepattern(".").call();
            git.commit().setMessage("first").setAuthor("dev", "dev@example.com").call();
            git.push().setRefSpecs(new RefSpec("HEAD:refs/heads/main")).call();
        }
        return repos.toUri().toString().replaceAll("/$", "") + "/" + name + ".git";
    }

    /** A copy of the shipped server home. */
    public static Path home(Path tmp) throws IOException {
        Path from = Path.of("IntegrationServer");
        Path to = tmp.resolve("IntegrationServer");
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(t);
                } else {
                    Files.copy(p, t);
                }
            }
        }
        return to;
    }

    public static int freePort() throws IOException {
        try (ServerSocket ss = new ServerSocket(0)) {
            return ss.getLocalPort();
        }
    }
}
