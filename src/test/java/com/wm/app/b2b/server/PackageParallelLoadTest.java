package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.is.util.IDataMap;
import com.wm.lang.ns.NSName;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Packages loaded at start by the parallel loader (watt.server.package.parallel.load): a
 * package still loads after the packages it requires, one whose requirement is missing does
 * not load, and the loaded services run.
 */
class PackageParallelLoadTest {

    static Path home;
    static Thread main;

    @BeforeAll
    static void start() throws Exception {
        home = Files.createTempDirectory("svcpar").resolve("IntegrationServer");
        ServerStartTest.copy(Paths.get("IntegrationServer"), home);
        ServerStartTest.copy(Paths.get("src/test/resources/svctest/packages"), home.resolve("packages"));
        int port;
        try (ServerSocket ss = new ServerSocket(0)) {
            port = ss.getLocalPort();
        }
        Files.write(home.resolve("config/server.cnf"),
                ("watt.server.package.parallel.load=true\nwatt.server.package.parallel.threads=3\n").getBytes(),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        System.setProperty("watt.server.exitOnShutdown", "false");
        String[] argv = {"-home", home.toString(), "-port", String.valueOf(port)};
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
    }

    @Test
    void requiredPackagesLoadFirstAndBrokenOnesNot() throws Exception {
        List<String> order = Arrays.asList(PackageManager.getLoadOrder());
        assertTrue(order.indexOf("SvcTest") >= 0 && order.indexOf("SvcTest") < order.indexOf("SvcTestDep"), order.toString());
        assertTrue(PackageManager.isEnabled("SvcTestDep"));
        assertFalse(PackageManager.isEnabled("SvcTestBroken"));

        InvokeState.setCurrentState(new InvokeState());
        InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
        IDataMap out = new IDataMap(Service.doInvoke(NSName.create("svctest.util:hello"),
                new IDataMap("name", "Eve").getIData()));
        assertEquals("Hello, Eve", out.get("greeting"));
    }
}
