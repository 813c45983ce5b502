/*
 * Starts the server in this JVM, through Main.main or the StartedServer helpers, or in a child
 * JVM. Each test first copies the IntegrationServer home into a fresh temp directory and then
 * reads the results back from log files, config files, the console, listeners and the scheduler.
 * Server, Config, ListenerAdmin and ScheduleManager are used through static calls, so every start
 * in this JVM is paired with a stop, often in a finally block. System properties and System.out
 * are JVM-wide, so tests that change them restore or clear them afterwards. The child JVM, used
 * where environment variables must differ, is stopped by deleting its bin/.lock, and its console
 * is read from a file that waitForText polls.
 */
package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.wm.app.b2b.server.globalvariables.GlobalVariablesManager;
import com.wm.app.b2b.server.scheduler.ScheduleManager;
import com.wm.app.b2b.server.scheduler.UserTask;
import com.wm.app.b2b.server.util.log.Log4jPropertyChangeListener;
import com.wm.util.Config;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import com.talrero.is.oauth.StartedServer;
import com.talrero.is.util.IDataMap;

import java.beans.PropertyChangeEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start from Main on a copy of the shipped server home, and the stop by deleting bin/.lock.
 */
class ServerStartTest {

    /**
     * JUnit gives each test its own empty directory here and removes it afterwards, so copies of
     * the home never leak between tests.
     */
    @TempDir
    Path tmp;

    /**
     * Re-reads the whole file every 100 ms until it contains text or millis have passed, and
     * returns the last content read. That content is empty if the file never appeared. It does not
     * throw on timeout, so callers assert on the result and can print it as the failure message;
     * with 10000 ms the file is read about 100 times at most.
     */
    static String waitForText(File f, String text, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        String s = "";
        while (System.currentTimeMillis() < end) {
            if (f.exists()) {
                s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                if (s.contains(text)) {
                    break;
                }
            }
            Thread.sleep(100);
        }
        return s;
    }

    @Test
    void startsFromMainAndStopsWhenLockIsDeleted() throws Exception {
        Path home = tmp.resolve("IntegrationServer");
        // The server writes into its home, so it runs on a copy and the shipped home stays as it
        // is.
        StartedServer.copy(Paths.get("IntegrationServer"), home);
        int port = StartedServer.freePort();
        // Set before Main.main runs in this JVM, since the test goes on checking state after the
        // server stops.
        System.setProperty("watt.server.exitOnShutdown", "false");
        String[] argv = {"-home", home.toString(), "-port", String.valueOf(port)};
        // Main.main returns only once the server stops, so it runs on its own thread while this
        // thread polls and later deletes the lock.
        Thread main = new Thread(() -> Main.main(argv), "main");
        main.start();
        long end = System.currentTimeMillis() + 120000;
        // The wait ends on a running server, on a main thread that died (a failed start) or after
        // two minutes; the assertion below then tells these apart.
        while (!Server.isRunning() && main.isAlive() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(Server.isRunning());
        assertEquals(home.toFile().getAbsoluteFile(), Server.getHomeDir());
        assertTrue(new File(home.toFile(), "config/server.cnf").isFile());
        // the command line wins over server.cnf, and settings are System properties too
        assertEquals(String.valueOf(port), Config.getProperty("watt.server.port"));
        assertEquals(String.valueOf(port), System.getProperty("watt.server.port"));
        // The log-file setting keeps its relative form, resolved against the home only where the
        // file is opened.
        assertEquals("logs/server.log", System.getProperty("watt.debug.logfile"));

        File log = new File(home.toFile(), "logs/server.log");
        assertTrue(waitForText(log, "[ISS.0014.0003I]", 10000).contains("[ISS.0014.0003I]"));

        File lock = new File(home.toFile(), "bin/.lock");
        assertTrue(lock.isFile());
        // Deleting the lock file is the stop signal; the join then gives the stop up to 30 seconds
        // before the thread's end is checked.
        assertTrue(lock.delete());
        main.join(30000);
        assertFalse(main.isAlive());
        assertFalse(Server.isRunning());
        // Once the server has stopped, a restart request is refused and returns false.
        assertFalse(Server.restart());
        String stopped = waitForText(log, "[ISS.0014.0006I]", 5000);
        assertTrue(stopped.contains("[ISS.0014.0006I]"));
        // the LDAP directory's stop names its servers (none here)
        assertTrue(stopped.contains("LDAP URL is []"), stopped);
        // The stop leaves bin/.shutdown behind in the home.
        assertTrue(new File(home.toFile(), "bin/.shutdown").isFile());
    }

    @Test
    void inJSONModeEachServerLogEntryReachesTheConsoleAsOneJSONLine() throws Exception {
        Path home = tmp.resolve("IntegrationServer");
        StartedServer.copy(Paths.get("IntegrationServer"), home);
        System.setProperty("LOG_FORMAT", "json");
        System.setProperty("WM_IS_LOG_DESTINATION", "console");
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // Autoflush makes each println land in the buffer at once, so nothing is still unwritten
        // when System.out is restored.
        System.setOut(new PrintStream(console, true));
        try {
            StartedServer.start(home);
            StartedServer.stop();
        } finally {
            System.setOut(out);
            System.clearProperty("LOG_FORMAT");
            System.clearProperty("WM_IS_LOG_DESTINATION");
        }
        List<String> started = console.toString().lines().filter(l -> l.contains("[ISS.0014.0003I]")).collect(Collectors.toList());
        // Exactly one matching line shows the entry was neither repeated nor split over lines; the
        // whole console is the failure message.
        assertEquals(1, started.size(), console.toString());
        JsonNode entry = new ObjectMapper().readTree(started.get(0));
        // The message must keep its tag followed by a space at the start, and the level must be
        // INFO, or the full line is shown.
        assertTrue(entry.get("message").asText().startsWith("[ISS.0014.0003I] ") && entry.get("level").asText().equals("INFO"), started.get(0));
        // console: the console only (both keeps logs/server.log in text form)
        assertFalse(Files.exists(home.resolve("logs/server.log")));
    }

    /**
     * Starts the server on home in a JVM of its own, with these environment variables (name,
     * value, ...), and stops it; returns its console up to the start's last line.
     */
    static String startInAJVMOfItsOwn(Path home, String... env) throws Exception {
        // The console file sits beside the home, so it lives in the temp directory without being
        // part of the home.
        File console = home.resolveSibling("console.txt").toFile();
        // The child runs this JVM's java binary with the test classpath and a free port, and
        // stderr is merged into the same console file.
        ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName(), "-home", home.toString(),
                "-port", String.valueOf(StartedServer.freePort())).redirectErrorStream(true).redirectOutput(console);
        // The varargs are read as name/value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < env.length; i += 2) {
            pb.environment().put(env[i], env[i + 1]);
        }
        Process p = pb.start();
        try {
            return waitForText(console, "[ISS.0014.0002I]", 120000); // the start's last line
        } finally {
            // The return value is read before this block runs, so it holds the console up to the
            // start only. The lock is then deleted to stop the child even if the wait failed, and
            // a child still alive after 60 seconds is killed.
            Files.deleteIfExists(home.resolve("bin/.lock"));
            if (!p.waitFor(60, TimeUnit.SECONDS)) {
                p.destroyForcibly();
            }
        }
    }

    @Test
    void withTheLogDestinationConsoleOrBothTheServerLogReachesTheConsoleAsText() throws Exception {
        for (String dest : new String[] {"console", "both"}) {
            // Each destination gets its own home, so the file check for "both" cannot see a log
            // left by the "console" run.
            Path home = tmp.resolve(dest).resolve("IntegrationServer");
            StartedServer.copy(Paths.get("IntegrationServer"), home);
            String console = startInAJVMOfItsOwn(home, "WM_IS_LOG_DESTINATION", dest);
            assertTrue(console.lines().anyMatch(l -> l.startsWith("ServerLog: ") && l.contains(" [ISS.0014.0003I] ")), console);
            // console: the console only; both: logs/server.log too
            assertEquals(dest.equals("both"), Files.exists(home.resolve("logs/server.log")), dest);
        }
    }

    /** A copy of the shipped home whose config/server.cnf holds this line alone. */
    Path homeWithServerCnf(String line) throws Exception {
        Path home = tmp.resolve("IntegrationServer");
        StartedServer.copy(Paths.get("IntegrationServer"), home);
        // The whole file is replaced by the one line plus a newline, so no other setting from the
        // shipped file remains.
        Files.write(home.resolve("config/server.cnf"), (line + "\n").getBytes(StandardCharsets.UTF_8));
        return home;
    }

    @Test
    void withBothInServerCnfEachStartPutsTheServerLogOnTheConsoleAndTheSettingStays() throws Exception {
        Path home = homeWithServerCnf("watt.debug.logfile=both");
        Path cnf = home.resolve("config/server.cnf");
        // A second start on the same home shows the setting survived the first start's handling of
        // server.cnf and still sends the log to the console.
        for (int start = 1; start <= 2; start++) {
            String console = startInAJVMOfItsOwn(home);
            assertTrue(console.lines().anyMatch(l -> l.startsWith("ServerLog: ") && l.contains(" [ISS.0014.0003I] ")), "start " + start + ": " + console);
            assertTrue(Files.readAllLines(cnf).contains("watt.debug.logfile=both"), "start " + start);
        }
        assertTrue(Files.exists(home.resolve("logs/server.log")));
    }

    @Test
    void withTheLogDestinationBothTheServerLogGoesToTheFileTheSettingNames() throws Exception {
        Path home = homeWithServerCnf("watt.debug.logfile=logs/sub/custom.log");
        Path cnf = home.resolve("config/server.cnf");
        startInAJVMOfItsOwn(home, "WM_IS_LOG_DESTINATION", "both");
        // By now the child has already stopped, so a one-second wait is enough for the log entry.
        assertTrue(waitForText(home.resolve("logs/sub/custom.log").toFile(), "[ISS.0014.0003I]", 1000).contains("[ISS.0014.0003I]"));
        assertFalse(Files.exists(home.resolve("logs/server.log")));
        // The configured path stays unchanged in server.cnf after the start.
        assertTrue(Files.readAllLines(cnf).contains("watt.debug.logfile=logs/sub/custom.log"));
    }

    @Test
    void theJSONConsoleLinesCarryTheAccountIdGiven() throws Exception {
        Path home = tmp.resolve("IntegrationServer");
        StartedServer.copy(Paths.get("IntegrationServer"), home);
        // ACCOUNT_ID is read from the environment only
        String console = startInAJVMOfItsOwn(home, "ACCOUNT_ID", "acme-account", "LOG_FORMAT", "json", "WM_IS_LOG_DESTINATION", "console");
        // With no matching line the whole console is parsed instead, so the test still fails and
        // shows that console text.
        String started = console.lines().filter(l -> l.contains("[ISS.0014.0003I]")).findFirst().orElse(console);
        // path yields a missing node for an absent field, whose text is empty, so a line without
        // accid fails the equality rather than throwing.
        assertEquals("acme-account", new ObjectMapper().readTree(started).path("accid").asText(), started);
    }

    @Test
    void aRefusedStartWritesItsReasonToTheStartupLogAndStops() throws Exception {
        Path home = tmp.resolve("IntegrationServer");
        StartedServer.copy(Paths.get("IntegrationServer"), home);
        // configuration variables need a licence, and none ships
        Files.writeString(home.resolve("application.properties"), "settings.watt.server.refused=true\n");
        System.setProperty("watt.server.exitOnShutdown", "false");
        String[] argv = {"-home", home.toString(), "-port", String.valueOf(StartedServer.freePort())};
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true));
        try {
            // Main.main is called on the test thread because a refused start returns from it.
            Main.main(argv);
        } finally {
            System.setOut(out);
        }
        assertFalse(Server.isRunning());
        String log = Files.readString(home.resolve("logs/serverstartup.log"));
        // The reason goes to serverstartup.log, which is written even though the start never
        // completes.
        assertTrue(log.contains("[ISS.178.9999C] Configuration variables cannot be applied"), log);
        // the stop runs all its steps, with no error, before the server's last line
        assertTrue(console.toString().contains("[ISS.0014.0006I]") && !console.toString().contains("[ISS.0014.9998E]"), console.toString());
    }

    @Test
    void aStartRefusedAfterItsPartsBeganRunsEveryStopStep() throws Exception {
        Path home = tmp.resolve("IntegrationServer");
        StartedServer.copy(Paths.get("IntegrationServer"), home);
        Path users = home.resolve("config/users.cnf");
        // Arrays.copyOf cuts users.cnf down, or pads it with zero bytes, to exactly 200 bytes.
        Files.write(users, Arrays.copyOf(Files.readAllBytes(users), 200));
        System.setProperty("watt.server.exitOnShutdown", "false");
        Main.main(new String[] {"-home", home.toString(), "-port", String.valueOf(StartedServer.freePort())});
        String log = Files.readString(home.resolve("logs/server.log"));
        // The log must hold the [ISS.0014.0054C] entry and the stop entry, but no [ISS.0014.9998E]
        // entry.
        assertTrue(log.contains("[ISS.0014.0054C]") && log.contains("[ISS.0014.0006I]") && !log.contains("[ISS.0014.9998E]"), log);
    }

    @Test
    void aPortGivenAtALaterStartOfTheHomeIsItsPrimaryPort() throws Exception {
        Path home = tmp.resolve("IntegrationServer");
        StartedServer.copy(Paths.get("IntegrationServer"), home);
        // StartedServer.start returns the port it used, so the second start's port can be compared
        // with the first.
        int first = StartedServer.start(home);
        StartedServer.stop();
        int port = StartedServer.start(home);
        try {
            assertTrue(port != first);
            // over the port of this start, as Administrator, whose sessions take no licence seat
            String ssnid = StateManager.createContext("http", UserManager.getUser("Administrator")).getSessionID();
            HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create("http://127.0.0.1:" + port + "/invoke/wm.server.net.listeners/getPrimaryListener"))
                    .header("Cookie", "ssnid=" + ssnid).header("Accept", "application/json").header("Authorization", "Basic "
                            + Base64.getEncoder().encodeToString("Administrator:manage".getBytes())).build(),
                    HttpResponse.BodyHandlers.ofString());
            // The JSON reply must name the listener on this start's port, with the status and body
            // as the failure message.
            assertTrue(r.statusCode() == 200 && r.body().contains("\"key\":\"HTTPListener@" + port + "\""), r.statusCode() + r.body());
            String cnf = Files.readString(home.resolve("config/server.cnf"));
            // server.cnf must record both the new port and the primary listener on it.
            assertTrue(cnf.contains("watt.server.port=" + port) && cnf.contains("watt.net.primaryListener=HTTPListener@" + port + "@WmRoot"), cnf);
        } finally {
            StartedServer.stop();
        }
    }

    @Test
    void eachPortAnEarlierStartAddedStartsAgainAfterAnotherPortsStart() throws Exception {
        Path home = tmp.resolve("IntegrationServer");
        StartedServer.copy(Paths.get("IntegrationServer"), home);
        String p = String.valueOf(StartedServer.freePort());
        // Start order is p, then a second free port q, then p again; q's listener, added at the
        // middle start, must be listening at the last one.
        StartedServer.start(home, "-port", p);
        StartedServer.stop();
        int q = StartedServer.start(home);
        StartedServer.stop();
        StartedServer.start(home, "-port", p);
        try {
            ServerListenerIf l = ListenerAdmin.getListener("HTTPListener@" + q);
            assertTrue(l != null && l.isListening());
            String log = Files.readString(home.resolve("logs/server.log"));
            assertFalse(log.contains("[ISS.0070.0030W]"), log);
        } finally {
            StartedServer.stop();
        }
    }

    @Test
    void aStartWhoseSecurePortIsItsPortOpensThatPortAsThePrimaryOne() throws Exception {
        Path home = tmp.resolve("IntegrationServer");
        StartedServer.copy(Paths.get("IntegrationServer"), home);
        String p = String.valueOf(StartedServer.freePort());
        // Port and secure port share one number here; the listener on it is HTTP and becomes the
        // primary one.
        StartedServer.start(home, "-port", p, "-secureport", p);
        try {
            ServerListenerIf l = ListenerAdmin.getListener("HTTPListener@" + p);
            assertTrue(l != null && l.isListening());
            assertEquals("HTTPListener@" + p, ListenerAdmin.getPrimaryListenerKey());
        } finally {
            StartedServer.stop();
        }
    }

    @Test
    void aSecurePortGivenAtALaterStartOfAHomeWhosePrimaryPortIsHTTPSOpensAndIsSaved() throws Exception {
        Path home = tmp.resolve("IntegrationServer");
        StartedServer.copy(Paths.get("IntegrationServer"), home);
        int primary = StartedServer.freePort();
        StartedServer.start(home, "-secureport", String.valueOf(primary));
        StartedServer.asAdministrator();
        // Making the HTTPS listener primary is saved with the home, so the next start finds an
        // HTTPS primary port.
        StartedServer.invoke("wm.server.net.listeners:setPrimaryListener", "key", "HTTPSListener@" + primary);
        StartedServer.stop();
        int secure = StartedServer.freePort();
        // No -port is given, only a new secure port, so this start begins from the saved listener
        // setup.
        String[] argv = {"-home", home.toString(), "-secureport", String.valueOf(secure)};
        Thread main = new Thread(() -> Main.main(argv), "main");
        main.start();
        // Main.main blocks while the server runs, so it runs on its own thread; the wait ends once
        // the server runs or the thread dies.
        StartedServer.waitUntil(() -> Server.isRunning() || !main.isAlive(), 120000);
        try {
            ServerListenerIf l = ListenerAdmin.getListener("HTTPSListener@" + secure);
            assertTrue(l != null && l.isListening());
            String saved = Files.readString(home.resolve("packages/WmRoot/config/listeners.cnf"));
            assertTrue(saved.contains("HTTPSListener@" + secure), saved);
            // the saved primary port stays the primary one, with no HTTP port beside it on its number
            assertEquals("HTTPSListener@" + primary, ListenerAdmin.getPrimaryListenerKey());
            assertTrue(ListenerAdmin.getListener("HTTPListener@" + primary) == null);
        } finally {
            // Server.shutdown makes Main.main return, and the join waits up to 30 seconds for that
            // thread.
            Server.shutdown("test");
            main.join(30000);
        }
    }

    /**
     * Starts the home once to save a task, due at the next start, that sets the global variable key
     * to "ran"; the package DataTest gets the Java service datatest.slow:svc as its startup service.
     * Returns the task's id.
     */
    static String taskDueAtTheNextStart(Path home, String key, String svc) throws Exception {
        System.clearProperty("CDBS.home.path"); // an earlier start in this JVM set it to its home's scripts
        StartedServer.start(home);
        StartedServer.asAdministrator();
        // Pausing before the task is added keeps its immediate due time from firing during this
        // start.
        ScheduleManager.pause(); // the task is first due at the next start
        UserTask once = new UserTask("wm.server.globalvariables:addGlobalVariable",
                "Administrator", IDataMap.of("key", key, "value", "ran").getIData());
        // The due time is the current instant, so the task is already due when the next start's
        // scheduler first looks.
        once.setOnce(System.currentTimeMillis());
        String id = ScheduleManager.addTask(once);
        StartedServer.stop();
        // Resumed only after the stop, so the next start in this JVM finds the scheduler running.
        ScheduleManager.resume();
        // Registers a Java service node under datatest/slow named by svc, which the manifest below
        // lists as the package's startup service.
        StartedServer.writeNode(home.resolve("packages/DataTest/ns/datatest/slow/" + svc), new Values(new Object[][] {
            {"node_type", "service"}, {"svc_type", "java"}}));
        // The manifest is XMLCoder-encoded, enables DataTest and names datatest.slow:svc as its
        // only startup service.
        Files.write(home.resolve("packages/DataTest/manifest.v3"), new XMLCoder(true).encodeToBytes(new Values(
                new Object[][] {{"enabled", "yes"}, {"startup_services", new Values(new Object[][] {{"datatest.slow:" + svc, ""}})}})));
        return id;
    }

    @Test
    void aTaskDueAtTheStartRunsItsServiceOnceThePackagesAreLoaded() throws Exception {
        // a startup service that takes two seconds, so that loading the packages outlasts the scheduler's first look
        String id = taskDueAtTheNextStart(StartedServer.copyHome(tmp, true), "atStart", "nap");
        // copyHome placed the home at tmp/IntegrationServer, which taskDueAtTheNextStart has
        // prepared.
        StartedServer.start(tmp.resolve("IntegrationServer"));
        try {
            // Right after the start returns, the task must still be active, because it is not
            // allowed to run before the packages finish loading.
            assertEquals("active", ScheduleManager.getTask(id).getState(), "ran before the packages were loaded");
            // Within 20 seconds the once-only task must reach "expired", meaning it ran, and it
            // must carry no last error.
            StartedServer.waitUntil(() -> "expired".equals(ScheduleManager.getTask(id).getState()), 20000);
            UserTask ran = ScheduleManager.getTask(id);
            assertTrue("expired".equals(ran.getState()) && ran.getLastError() == null, ran.getState() + " " + ran.getLastError());
            // The task's service set the global variable to "ran".
            assertEquals("ran", GlobalVariablesManager.getInstance().getGlobalVariableValue("atStart").getValue());
        } finally {
            StartedServer.stop();
        }
    }

    @Test
    void aPackagesStartupServiceSeesAndSuspendsTheSavedTasks() throws Exception {
        String id = taskDueAtTheNextStart(StartedServer.copyHome(tmp, true), "suspendedAtStart", "suspend");
        StartedServer.start(tmp.resolve("IntegrationServer"));
        try {
            // The startup service records the ids of the tasks it saw in datatest.slow.suspended.
            assertTrue(datatest.slow.suspended.contains(id), "the startup service saw " + datatest.slow.suspended);
            Thread.sleep(2500); // past the scheduler's first looks
            // The task must still be suspended after the scheduler has looked.
            assertEquals("suspended", ScheduleManager.getTask(id).getState());
        } finally {
            StartedServer.stop();
        }
    }

    @Test
    void aLog4jConfigurationSetWithNoEarlierValueRestoresTheServerLog() throws Exception {
        Path home = StartedServer.copyHome(tmp, false);
        StartedServer.start(home);
        try {
            LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
            // The event reports the current configuration as the new value, with null as the old
            // one.
            new Log4jPropertyChangeListener().propertyChange(new PropertyChangeEvent(ctx, "config", null, ctx.getConfiguration()));
            // Success is shown by the [ISS.0048.0019I] entry reaching logs/server.log within five
            // seconds.
            assertTrue(waitForText(home.resolve("logs/server.log").toFile(), "[ISS.0048.0019I]", 5000).contains("[ISS.0048.0019I]"));
        } finally {
            StartedServer.stop();
        }
    }
}
