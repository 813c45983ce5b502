/*
 * Starts one server for the whole class from a copy of the shipped home plus the test packages,
 * with parallel package loading switched on and three threads. The single test then checks the
 * resulting load order, which packages ended up enabled, and that a loaded Java service can be
 * invoked. start runs once before the test and stop once after, so the test sees the server
 * exactly as one start left it.
 */
package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.is.oauth.StartedServer;
import com.talrero.is.util.IDataMap;
import com.wm.lang.ns.NSName;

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

    /**
     * Temporary home set once in start and used for the server's whole run.
     */
    static Path home;

    @BeforeAll
    static void start() throws Exception {
        home = Files.createTempDirectory("svcpar").resolve("IntegrationServer");
        StartedServer.copy(Paths.get("IntegrationServer"), home);
        StartedServer.copy(Paths.get("src/test/resources/svctest/packages"), home.resolve("packages"));
        // Appends the two settings to server.cnf before the start so they apply to the package
        // load; CREATE makes the file if the copy had none.
        Files.write(home.resolve("config/server.cnf"),
                ("watt.server.package.parallel.load=true\nwatt.server.package.parallel.threads=3\n").getBytes(),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        StartedServer.start(home);
    }

    @AfterAll
    static void stop() throws Exception {
        StartedServer.stop();
    }

    @Test
    void requiredPackagesLoadFirstAndBrokenOnesNot() throws Exception {
        List<String> order = Arrays.asList(PackageManager.getLoadOrder());
        // indexOf returns -1 when a package is absent, so the first check makes sure SvcTest
        // loaded before positions are compared; the order list is the failure message.
        assertTrue(order.indexOf("SvcTest") >= 0 && order.indexOf("SvcTest") < order.indexOf("SvcTestDep"), order.toString());
        assertTrue(PackageManager.isEnabled("SvcTestDep"));
        assertFalse(PackageManager.isEnabled("SvcTestBroken"));

        // Service.doInvoke runs on the test thread, so that thread needs an invoke state and a
        // current user first.
        InvokeState.setCurrentState(new InvokeState());
        InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
        IDataMap out = new IDataMap(Service.doInvoke(NSName.create("svctest.util:hello"),
                new IDataMap("name", "Eve").getIData()));
        assertEquals("Hello, Eve", out.get("greeting"));
    }
}
