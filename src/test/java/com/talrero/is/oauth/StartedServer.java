package com.talrero.is.oauth;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Main;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.UserManager;
import com.wm.lang.ns.NSName;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * A server started from Main on a copy of the shipped home (and the database scripts), on a free
 * port of this machine, for the tests of a started server; and its services run in this process.
 */
public class StartedServer {

    private static Thread main;

    /** Copies the shipped home to dir/IntegrationServer, with common/ when withDatabase. */
    public static Path copyHome(Path dir, boolean withDatabase) throws Exception {
        copy(Paths.get("IntegrationServer"), dir.resolve("IntegrationServer"));
        if (withDatabase) {
            copy(Paths.get("common"), dir.resolve("common"));
        }
        return dir.resolve("IntegrationServer");
    }

    /** Copies the tree from into to. */
    public static void copy(Path from, Path to) throws Exception {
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
    }

    /** Starts the server on the home, with the given further switches, and waits until it runs; returns its port. */
    public static int start(Path home, String... switches) throws Exception {
        int port;
        try (ServerSocket ss = new ServerSocket(0)) {
            port = ss.getLocalPort();
        }
        System.setProperty("watt.server.exitOnShutdown", "false");
        String[] argv = Stream.concat(Stream.of("-home", home.toString(), "-port", String.valueOf(port)), Stream.of(switches))
                .toArray(String[]::new);
        main = new Thread(() -> Main.main(argv), "main");
        main.start();
        long end = System.currentTimeMillis() + 120000;
        while (!Server.isRunning() && main.isAlive() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(Server.isRunning());
        return port;
    }

    public static void stop() throws Exception {
        Server.shutdown("test");
        main.join(30000);
    }

    /** This thread invokes as Administrator, whose sessions take no licence seat. */
    public static void asAdministrator() {
        InvokeState.setCurrentState(new InvokeState());
        InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
    }

    /** Runs a service in this process on a pipeline of the keys and values given. */
    public static IDataMap invoke(String svc, Object... kv) throws Exception {
        return new IDataMap(Service.doInvoke(NSName.create(svc), new IDataMap(kv).getIData()));
    }
}
