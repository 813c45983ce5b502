/*
 * Starts one server in a temporary home and checks the subsystems that the start wires together.
 * start() copies the home and the svctest and start package trees, appends settings to server.cnf,
 * and writes loggers.cnf, a default proxy alias and an Ehcache JSR-107 config. It also shrinks the
 * service results cache to 2 entries, then starts the server and keeps its HTTP port. Every test
 * begins as Administrator and shares the running server's state: caches, listeners and the
 * starttest.ws.recorded queue. That is why several tests put back what they change in finally
 * blocks. The caching test is ordered last because it reloads the SvcTest package.
 */
package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.talrero.is.data.Persistent;
import com.talrero.is.client.WebSocketServerEndpointManagerProxy;
import com.talrero.is.oauth.StartedServer;
import com.talrero.is.util.FTPConnectionUtil;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.cache.jsr107.JSRCacheManagerConfig;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.ostore.ServerCache;
import com.wm.app.b2b.server.ostore.ServiceCacheImpl;
import com.wm.app.b2b.server.util.batchservice.BatchServiceHandle;
import com.wm.app.b2b.server.util.batchservice.BatchServiceManager;
import com.wm.app.b2b.server.util.batchservice.cachev2.BatchServiceManagerEhcacheV2;
import com.wm.app.b2b.server.util.xref.IXrefAccess;
import com.wm.app.b2b.server.util.xref.XRefException;
import com.wm.app.b2b.server.util.xref.XrefAccessFactory;
import com.wm.app.b2b.server.event.ExceptionEvent;
import com.wm.app.b2b.server.event.StatEvent;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.CipherUtil;
import com.wm.util.Config;
import com.wm.util.EncoderProxy;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.lang.jaxrpc.JAXHandlerRegistry;
import com.wm.lang.ns.NSName;
import com.wm.util.event.Event;
import com.wm.util.event.EventSubscriber;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.cache.Cache;
import javax.xml.rpc.handler.Handler;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.subethamail.smtp.server.SMTPServer;

/**
 * The server's own subsystems as the start joins them, on a started server with the test
 * packages: error handling of a service that throws, the server thread pool, log rotation,
 * simulated metering, JSR-107 caches and the service results cache.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class StartJobsTest {

    /**
     * Set once in start(); port is the HTTP port that overInvoke and the listener calls use.
     */
    static Path home;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        // The home copy comes first, and the two package trees are then copied into its packages
        // directory, the start tree after the svctest one.
        home = StartedServer.copyHome(Files.createTempDirectory("start"), true);
        StartedServer.copy(Paths.get("src/test/resources/svctest/packages"), home.resolve("packages"));
        StartedServer.copy(Paths.get("src/test/resources/start/packages"), home.resolve("packages"));
        // the error log is off unless asked for; a thread pool of its own size; metering simulated;
        // a JSR-107 provider
        String cnf = "watt.server.auditlog.error=true\nwatt.server.threadPoolMin=3\nwatt.server.threadPool=20\n"
                + "watt.server.metering.simulator.enabled=true\n"
                + "watt.server.cache.jsr107.className=org.ehcache.jsr107.EhcacheCachingProvider\n"
                + "watt.server.cache.jsr107.configFileName=jsr107.xml\n"
                + "watt.net.proxySkipList=a.example, b.example\n";
        // APPEND keeps the copied settings and adds these after them; the comma-and-space skip
        // list is what the proxy test later expects joined with '|'.
        Files.write(home.resolve("config/server.cnf"), cnf.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        // the WebSocket facility logs at debug level, the others at the server's level
        Files.write(home.resolve("config/loggers.cnf"), "SERVER.ISS.0198=DEBUG\n".getBytes());
        // an enabled default proxy alias
        Files.write(home.resolve("config/proxy.cnf"), ("<IDataXMLCoder version=\"1.0\"><record javaclass=\"com.wm.util.Values\">"
                + "<record name=\"p1\" javaclass=\"com.wm.util.Values\"><value name=\"proxyAlias\">p1</value>"
                + "<value name=\"protocol\">HTTP</value><value name=\"host\">127.0.0.1</value>"
                + "<number name=\"port\" type=\"java.lang.Integer\">3128</number><value name=\"isDefault\">Y</value>"
                + "<value name=\"status\">Enabled</value></record></record></IDataXMLCoder>").getBytes());
        // The directory must exist before the file named by
        // watt.server.cache.jsr107.configFileName can be written into it.
        Files.createDirectories(home.resolve("config/Caching/jsr107"));
        Files.write(home.resolve("config/Caching/jsr107/jsr107.xml"), "<config xmlns=\"http://www.ehcache.org/v3\"/>".getBytes());
        // the service results cache holds 2 entries
        Path results = home.resolve("config/Caching/webMethods-IS-Services.xml");
        // Lowering maxEntriesLocalHeap from 10000 to 2 lets the eviction test overflow the cache
        // with a third distinct input; if the copied file lacks that exact attribute text, replace
        // leaves it unchanged.
        Files.write(results, Files.readString(results).replace("maxEntriesLocalHeap=\"10000\"", "maxEntriesLocalHeap=\"2\"").getBytes());
        // All config files are written before this call, so the server starts with the edited
        // versions.
        port = StartedServer.start(home);
    }

    @AfterAll
    static void stop() throws Exception {
        StartedServer.stop();
    }

    @BeforeEach
    void asAdministrator() {
        // Each test starts as Administrator on its thread, whatever user an earlier test left
        // behind.
        StartedServer.asAdministrator();
    }

    /**
     * Flattens up to 20 error log entries (queried with 20, true, null, null) into one value per
     * line, so a message can be found with contains.
     */
    static String errorLogText() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (IData e : AuditLogManager.getErrorLog(20, true, null, null)) {
            for (Object v : new IDataMap(e).values()) {
                // Array values are printed element by element; without this an Object[] field
                // would show only its identity string and hide the message.
                sb.append(v instanceof Object[] ? Arrays.toString((Object[]) v) : String.valueOf(v)).append('\n');
            }
        }
        return sb.toString();
    }

    @Test
    void serviceThatThrowsGivesErrorInfoErrorLogAndExceptionEvent() throws Exception {
        // Events can be delivered on another thread while the test reads the list, so the list
        // must tolerate concurrent add and read.
        List<Event> seen = new CopyOnWriteArrayList<>();
        EventSubscriber sub = new EventSubscriber() {
            public boolean processEvent(Event e) {
                seen.add(e);
                return true;
            }
        };
        String type = ExceptionEvent.class.getName();
        assertTrue(EventManager.subscribe(type, sub));
        try {
            // hello called without a name fails with the message "no name", which every later
            // check looks for.
            ServiceException e = assertThrows(ServiceException.class,
                    () -> Service.doInvoke(NSName.create("svctest.util:hello"), new IDataMap().getIData()));
            assertEquals("no name", e.getMessage());

            // The error info is kept on the calling thread's current InvokeState after the throw,
            // under $error, $errorType and a nested $errorInfo record holding $service.
            IDataMap info = new IDataMap(InvokeState.getCurrentState().getErrorInfo().getIData());
            assertEquals("no name", info.get("$error"));
            assertEquals(ServiceException.class.getName(), info.get("$errorType"));
            assertEquals("svctest.util:hello", String.valueOf(new IDataMap((IData) info.get("$errorInfo")).get("$service")));

            // Delivery is asynchronous, so the test waits for the first event before requiring
            // that exactly one arrived for the one failure.
            StartedServer.waitUntil(() -> !seen.isEmpty(), 10000);
            assertEquals(1, seen.size());
            assertEquals("svctest.util:hello", ((ExceptionEvent) seen.get(0)).getSignature());

            // The audit error log is written only because start() set
            // watt.server.auditlog.error=true, and it is written asynchronously, hence the wait.
            StartedServer.waitUntil(() -> errorLogText().contains("no name"), 10000);
            String log = errorLogText();
            assertTrue(log.contains("no name"), log);
        } finally {
            // Unsubscribing in finally keeps later failing services from feeding a list no one
            // reads.
            EventManager.unsubscribe(type, sub.getID());
        }
    }

    @Test
    void servicesRunOnTheServerThreadPoolOfTheSettings() throws Exception {
        ThreadManagerImpl tm = ThreadManager.getThreadManagerImpl();
        // The values 3 and 20 are watt.server.threadPoolMin and watt.server.threadPool from
        // start().
        assertEquals(3, tm.getPoolMin());
        assertEquals(20, tm.getPoolMax());
        // getIData on the returned thread gives the service's output, and the mail test relies on
        // it throwing the service's error instead.
        ServiceThread t = Service.doThreadInvoke(NSName.create("svctest.util:hello"), new IDataMap("name", "Ed").getIData());
        assertEquals("Hello, Ed", new IDataMap(t.getIData()).get("greeting"));
    }

    @Test
    void logFilesRotateOnTheScheduledJob() throws Exception {
        // The rotation must be scheduled, found as an ArchiveLogJob target among the scheduler's
        // tasks.
        assertTrue(Arrays.stream(Scheduler.getTaskList()).anyMatch(j -> j.getTarget() instanceof ArchiveLogJob));
        File log = home.resolve("logs/rotating.log").toFile();
        LogWriter w = LogManager.openLogWriter(log.getPath());
        w.write("before");
        w.flush();
        // The returned stamp sits between the base name and .log of the archived file, for example
        // logs/rotating<stamp>.log. The same writer keeps writing afterwards, so "after" must land
        // in a new file at the original path.
        String stamp = LogManager.rotateDaily();
        w.write("after");
        w.flush();
        String archived = new String(Files.readAllBytes(home.resolve("logs/rotating" + stamp + ".log")));
        String current = new String(Files.readAllBytes(log.toPath()));
        // Closed only after both files are read, so the writer stays open across the rotation as a
        // live server's writers do.
        LogManager.closeLogFile(w);
        assertTrue(archived.contains("before") && !archived.contains("after"), archived);
        assertTrue(current.contains("after") && !current.contains("before"), current);
    }

    @Test
    void invokedServicesAreMeteredToTheSimulatorLog() throws Exception {
        // a run of 0 ms counts one transaction but writes no row, so the flow greets many names
        String[] names = new String[500];
        // 500 copies of one name give the flow enough work that its run is long enough to produce
        // a row.
        Arrays.fill(names, "Fay");
        Service.doInvoke(NSName.create("svctest.flows:greet"), new IDataMap("names", names).getIData());
        String csv = new String(Files.readAllBytes(home.resolve("logs/metering.csv")));
        // The row shows the service name, an empty tenant and the Administrator user, in the
        // column order of the header.
        assertTrue(csv.startsWith("timestamp,svcName,tenant,user,duration(ms),trans_count"), csv);
        assertTrue(csv.contains("svctest.flows:greet,,Administrator,"), csv);
    }

    @Test
    void jsr107CachesComeFromTheConfiguredProvider() throws Exception {
        // Caches come from the provider named in server.cnf; a second getCache with the same name
        // must return the store that holds the earlier put.
        Cache<Object, Object> cache = JSRCacheManagerConfig.getCache("startJobs");
        cache.put("k", "v");
        assertEquals("v", JSRCacheManagerConfig.getCache("startJobs").get("k"));
    }

    @Test
    void batchedServiceResultsAreKeptUnderTheirHandle() throws Exception {
        BatchServiceManager mgr = BatchServiceManager.initBatchServiceManager();
        // With 3 names and 2, the batches are [A, B] and [C], so batch 1 holds only "Hello, C";
        // "greetings" names the output field read from each batch.
        BatchServiceHandle h = mgr.initHandle("svctest.flows:greet", 2, 60, "greetings",
                new IDataMap("names", new String[] {"A", "B", "C"}).getIData());
        // The handle and the cache key are different values: presence is checked by handle, and
        // the stored data is fetched by cache key.
        assertTrue(mgr.isKeyInCache(h.getHandle()));
        IData[] batches = new IDataMap(mgr.retrieveServiceData(h.getCacheKey())).getAsIDataArray("batches");
        assertEquals(2, batches.length);
        assertEquals(Arrays.asList("Hello, C"), Arrays.asList((Object[]) new IDataMap(batches[1]).get("greetings")));
        ((BatchServiceManagerEhcacheV2) mgr).removeBatchSvc(h.getHandle());
        assertFalse(mgr.isKeyInCache(h.getHandle()));
        assertNull(mgr.retrieveServiceData(h.getCacheKey()));
    }

    /** A result evicted from the full service results cache (copy on read and write) leaves its service's keys. */
    @Test
    @SuppressWarnings("unchecked")
    void aServiceResultEvictedFromTheFullCacheLeavesItsServicesKeys() throws Exception {
        NSName name = NSName.create("svctest.util:hello");
        ServerCache.enableCache(name, 15);
        try {
            // Every miss is followed by a put. The first three distinct inputs already put three
            // results into a cache of two, so at least one eviction happens, and the key set must
            // end matching the two results still stored.
            for (String in : new String[] {"a", "b", "c", "c", "b", "a"}) {
                Values input = new Values(new Object[][] {{"name", in}});
                if (ServerCache.get(name, in, input) == null) {
                    ServerCache.put(name, in, input, new Values(new Object[][] {{"greeting", "Hello, " + in}}));
                }
            }
            // keys is a private field of ServiceCacheImpl holding the result keys the service
            // tracks, reachable only by reflection.
            Field f = ServiceCacheImpl.class.getDeclaredField("keys");
            f.setAccessible(true);
            Set<String> keys = (Set<String>) f.get(ServerCache.getCacheStore().getForRead(name.toString()));
            assertEquals(2, keys.size(), keys.toString());
            // Every tracked key must still exist in the store, so an evicted key has been dropped
            // from the set rather than left dangling.
            assertTrue(keys.stream().allMatch(ServerCache.getCacheStore()::cacheExists), keys.toString());
        } finally {
            // Disabling in finally keeps hello uncached for the other tests that expect it to run
            // and fail.
            ServerCache.disableCache(name);
        }
    }

    /** A result of a service without a service cache (its caching turned off meanwhile) is not kept. */
    @Test
    void aResultOfAServiceWithoutAServiceCacheIsNotKept() {
        NSName name = NSName.create("svctest.util:echo");
        // Caching was never enabled for echo here, so put has no service cache to add to and the
        // following get misses.
        ServerCache.put(name, "1", new Values(), new Values(new Object[][] {{"out", "x"}}));
        assertNull(ServerCache.get(name, "1", new Values()));
    }

    @Test
    void persistentIDataIsSharedThroughItsEhcacheStore() throws Exception {
        // Both newInstance calls with "startJobs" reach one shared store, so the second cursor
        // sees what the first inserted.
        IDataCursor c = Persistent.newInstance("startJobs").getCursor();
        c.insertAfter("a", "1");
        c.insertAfter("b", "2");
        c.insertBefore("z", "0");
        IDataCursor again = Persistent.newInstance("startJobs").getCursor();
        StringBuilder sb = new StringBuilder();
        while (again.next()) {
            sb.append(again.getKey()).append('=').append(again.getValue()).append(' ');
        }
        // insertAfter b leaves the cursor on b, and insertBefore z then places z ahead of b,
        // giving a, z, b.
        assertEquals("a=1 z=0 b=2 ", sb.toString());
        // Deleting z leaves the cursor on the following entry b, and a fresh instance no longer
        // sees z, so the delete reached the shared store.
        assertTrue(again.first("z") && again.delete());
        assertEquals("b", again.getKey());
        assertNull(new IDataMap(Persistent.newInstance("startJobs")).get("z"));
    }

    @Test
    void crossReferencesAreKeptInTheXrefDatabase() throws Exception {
        IXrefAccess xref = XrefAccessFactory.getXrefAccess();
        // createXReference returns the canonical key for crm's c-1, and insertXReference then maps
        // erp's e-9 to the same key.
        String key = xref.createXReference("crm", "c-1", "customer");
        xref.insertXReference("erp", "e-9", key, "customer");
        assertEquals("e-9", xref.getNativeId("erp", key, "customer"));
        assertEquals(key, xref.getCanonicalKey("crm", "c-1", "customer"));
        // crm's c-1 already has a key, so mapping it again under another key fails.
        assertThrows(XRefException.class, () -> xref.insertXReference("crm", "c-1", "other", "customer"));
        xref.closeLatch("erp", key, "customer");
        // Latches are per application: closing erp's latch leaves crm's open.
        assertTrue(xref.isLatchClosed("erp", key, "customer"));
        assertFalse(xref.isLatchClosed("crm", key, "customer"));
        // Deleting by object id removes every reference of that object type, so the earlier lookup
        // now finds nothing.
        xref.deleteByObjectId("customer");
        assertNull(xref.getCanonicalKey("crm", "c-1", "customer"));
    }

    @Test
    void theFabricAgentsSecurityHandlerServesBothSides() {
        Handler handler = JAXHandlerRegistry.current().getHandler("WS Security Handler", true);
        // One handler instance is registered under this name for both values of the flag.
        assertSame(handler, JAXHandlerRegistry.current().getHandler("WS Security Handler", false));
        assertEquals(2, handler.getHeaders().length);
        // The system property must hold the absolute path of the server's config directory.
        assertEquals(Server.getConfDir().getAbsolutePath(), System.getProperty("com.talrero.sc.config.configRoot"));
    }

    @Test
    void aPackagesWebSocketEndpointRunsItsServicesForAClientOfAWebSocketPort() throws Exception {
        // The starttest package maps the path /chat/lobby to its starttest:chat endpoint.
        assertEquals("starttest:chat", WebSocketServerEndpointManagerProxy.getInstance()
                .getNSWebSocketEndpoint("/chat/lobby").getNSName().getFullName());
        // as Administrator, whose sessions take no licence seat
        String basic = "Basic " + Base64.getEncoder().encodeToString("Administrator:manage".getBytes());
        // The session is created directly, and its id travels as the ssnid cookie so the HTTP
        // calls join it.
        String ssnid = StateManager.createContext("http", UserManager.getUser("Administrator")).getSessionID();
        int ws = StartedServer.freePort();
        HttpClient http = HttpClient.newHttpClient();
        // listFactories is called first, then addListener with the factory key URL-encoded (%2F
        // for '/'); each answer must be 200 and mention WebSocket.
        for (String call : new String[] {"listFactories", "addListener?factoryKey=HTTPListenerFactory%2FWebSocket&port=" + ws}) {
            HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port
                    + "/invoke/wm.server.net.listeners/" + call)).header("Cookie", "ssnid=" + ssnid).header("Authorization", basic)
                    .build(), HttpResponse.BodyHandlers.ofString());
            assertTrue(r.statusCode() == 200 && r.body().contains("WebSocket"), r.statusCode() + r.body());
        }
        // Adding the listener persists it in WmRoot's listeners.cnf under the key
        // WebSocketListener@port.
        assertTrue(new String(Files.readAllBytes(home.resolve("packages/WmRoot/config/listeners.cnf"))).contains("WebSocketListener@" + ws));
        // the upgrade gets its session as any request does: a new one needs a licence seat, and none ships
        ExecutionException refused = assertThrows(ExecutionException.class,
                () -> http.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + ws + "/chat/lobby"), new WebSocket.Listener() { })
                        .get(10, TimeUnit.SECONDS));
        // get wraps the failed handshake, whose cause carries the 503 answer.
        assertEquals(503, ((WebSocketHandshakeException) refused.getCause()).getResponse().statusCode());
        // The queue is filled by the package's endpoint services; staying empty shows the refused
        // upgrade ran none of them.
        assertTrue(starttest.ws.recorded.isEmpty());

        // With the Administrator session cookie and credentials, the upgrade joins an existing
        // session and succeeds.
        WebSocket client = chatClient(http, ws, ssnid, "Administrator:manage");
        client.sendText("hi", true).get(10, TimeUnit.SECONDS);
        client.sendBinary(ByteBuffer.wrap(new byte[] {1}), true).get(10, TimeUnit.SECONDS);
        client.sendClose(WebSocket.NORMAL_CLOSURE, "bye").get(10, TimeUnit.SECONDS);
        // Three records are expected in order (connect, text, close) because the binary message
        // produces none.
        Map<String, Object> connect = starttest.ws.recorded.poll(10, TimeUnit.SECONDS);
        Map<String, Object> text = starttest.ws.recorded.poll(10, TimeUnit.SECONDS);
        Map<String, Object> close = starttest.ws.recorded.poll(10, TimeUnit.SECONDS);
        // The connect record's sessionId ties the text and close records to the same connection;
        // 1000 is the status code of NORMAL_CLOSURE.
        String id = (String) connect.get("sessionId");
        assertEquals(Arrays.asList(id, "hi"), Arrays.asList(text.get("sessionId"), text.get("message")));
        assertEquals(Arrays.asList(id, 1000, "bye"), Arrays.asList(close.get("sessionId"), close.get("statusCode"), close.get("reason")));

        // each event runs as its own connection's user, not as the user of the event its thread ran before
        User ops = UserManager.addUser("wsOps", "ops-pw");
        // Joining the admin group lets wsOps get a session without a licence seat, as
        // Administrator does.
        UserManager.getAdminGroup().add(ops);
        Session opsSession = StateManager.createContext("http", ops);
        opsSession.setUser(ops);
        WebSocket other = chatClient(http, ws, opsSession.getSessionID(), "wsOps:ops-pw");
        other.sendText("yo", true).get(10, TimeUnit.SECONDS);
        other.sendClose(WebSocket.NORMAL_CLOSURE, "later").get(10, TimeUnit.SECONDS);
        // The first connection's three users are followed by the second connection's connect, text
        // and close records.
        List<Object> users = new ArrayList<>(Arrays.asList(connect.get("user"), text.get("user"), close.get("user")));
        for (int i = 0; i < 3; i++) {
            users.add(starttest.ws.recorded.poll(10, TimeUnit.SECONDS).get("user"));
        }
        assertEquals(Arrays.asList("Administrator", "Administrator", "Administrator", "wsOps", "wsOps", "wsOps"), users);
        // the binary message, for which the endpoint names no service, was passed over without an error
        JournalLogger.logDebug(1, 198, new Object[] {"starttest.ws:record", "marker"});
        Path log = home.resolve("logs/server.log");
        StartedServer.waitUntil(() -> Files.readString(log).contains("session marker"), 10000);
        assertFalse(Files.readString(log).contains("[ISS.0198.0002E]"));
    }

    /**
     * Opens the chat endpoint with a listener that ignores every callback.
     */
    static WebSocket chatClient(HttpClient http, int port, String ssnid, String credentials) throws Exception {
        return chatClient(http, port, ssnid, credentials, new WebSocket.Listener() { });
    }

    static WebSocket chatClient(HttpClient http, int port, String ssnid, String credentials, WebSocket.Listener listener) throws Exception {
        // A failed handshake surfaces from get as an ExecutionException, which the refusal tests
        // unwrap.
        return http.newWebSocketBuilder().header("Cookie", "ssnid=" + ssnid)
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()))
                .buildAsync(URI.create("ws://127.0.0.1:" + port + "/chat/lobby"), listener)
                .get(10, TimeUnit.SECONDS);
    }

    /** A client's ping on a WebSocket port is answered with a pong that carries its payload. */
    @Test
    void aWebSocketClientsPingIsAnsweredWithAPongOfItsPayload() throws Exception {
        int ws = StartedServer.freePort();
        // StartedServer.invoke calls addListener directly, so the factory key needs no URL
        // encoding here.
        StartedServer.invoke("wm.server.net.listeners:addListener", "factoryKey", "HTTPListenerFactory/WebSocket", "port", String.valueOf(ws));
        CompletableFuture<String> pong = new CompletableFuture<>();
        WebSocket client = chatClient(HttpClient.newHttpClient(), ws, StateManager.createContext("http", UserManager.getUser("Administrator"))
                .getSessionID(), "Administrator:manage", new WebSocket.Listener() {
                    // Returning null tells java.net.http the message buffer can be reclaimed at
                    // once.
                    public CompletionStage<?> onPong(WebSocket w, ByteBuffer message) {
                        pong.complete(StandardCharsets.UTF_8.decode(message).toString());
                        return null;
                    }
                });
        client.sendPing(ByteBuffer.wrap("p-123".getBytes())).get(10, TimeUnit.SECONDS);
        try {
            // The pong must carry back the same "p-123" payload within 2 seconds.
            assertEquals("p-123", pong.get(2, TimeUnit.SECONDS));
        } finally {
            client.sendClose(WebSocket.NORMAL_CLOSURE, "bye").get(10, TimeUnit.SECONDS);
            // the endpoint's connect and close records are taken, so the queue is left as it was
            for (int i = 0; i < 2; i++) {
                starttest.ws.recorded.poll(10, TimeUnit.SECONDS);
            }
        }
    }

    /** A WebSocket port whose IP access keeps out 127.0.0.1 answers its upgrade 403, as the other ports do. */
    @Test
    void aWebSocketPortRefusesTheClientsItsIPAccessKeepsOut() throws Exception {
        int ws = StartedServer.freePort();
        StartedServer.invoke("wm.server.net.listeners:addListener", "factoryKey", "HTTPListenerFactory/WebSocket", "port", String.valueOf(ws));
        StartedServer.invoke("wm.server.net.listeners:updateListener", "key", "WebSocketListener@" + ws,
                "hostAccessMode", "include", "hostDeny", "127.0.0.1");
        ExecutionException refused = assertThrows(ExecutionException.class,
                () -> chatClient(HttpClient.newHttpClient(), ws, StateManager.createContext("http", UserManager.getUser("Administrator"))
                        .getSessionID(), "Administrator:manage"));
        assertEquals(403, ((WebSocketHandshakeException) refused.getCause()).getResponse().statusCode());
    }

    @Test
    void aStatEventIsWrittenToTheStatisticsLogByItsDefaultHandler() throws Exception {
        // The stat event is sent through EventManager with no test subscriber; only the default
        // handler writes it to stats.csv.
        EventManager.sendEvent(new StatEvent(new IDataMap("startJobsRate", "7").getIData()));
        Path log = home.resolve("logs/stats.csv");
        // The file may not exist until the handler first writes, so existence is checked before
        // reading.
        StartedServer.waitUntil(() -> Files.exists(log) && new String(Files.readAllBytes(log)).contains("startJobsRate=7"), 10000);
        assertTrue(new String(Files.readAllBytes(log)).contains("startJobsRate=7"));
    }

    @Test
    void theDefaultProxyAliasSetsTheHostsThatSkipTheProxy() {
        // The skip list "a.example, b.example" from start() is expected trimmed and joined with
        // '|', the form http.nonProxyHosts takes.
        assertEquals("a.example|b.example", System.getProperty("http.nonProxyHosts"));
    }

    @Test
    void configValuesAreEncryptedWithTheConfiguredKey() throws Exception {
        // Encrypted with the default key before any change; later compared with output under a new
        // key and after the reset.
        String plain = CipherUtil.encrypt("secret");
        Config.setProperty("configvarsencryptionkey", "0123456789abcdef");
        // The setter reads the property, so the property must be set first; the new key has 16
        // characters, a length AES takes.
        CipherUtil.setConfigVarsEncryptionKey();
        try {
            String enc = CipherUtil.encrypt("secret");
            assertTrue(CipherUtil.isEncrypted(enc));
            // Output is repeatable under one key, which is what makes these comparisons
            // meaningful.
            assertFalse(enc.equals(plain));
            assertEquals("secret", CipherUtil.decrypt(enc));
        } finally {
            // a key of a length AES cannot take leaves the default key
            Config.setProperty("configvarsencryptionkey", "short");
            CipherUtil.setConfigVarsEncryptionKey();
        }
        // After the reset the default key is back, so the output equals the first one.
        assertEquals(plain, CipherUtil.encrypt("secret"));
    }

    @Test
    void aFailedTopServiceIsMailedToTheServiceMailAddress() throws Exception {
        BlockingQueue<String> mails = new LinkedBlockingQueue<>();
        // Port 0 lets the OS pick a free port, read back with getPortAllocated; each mail is
        // queued as its recipient line followed by its data.
        SMTPServer smtp = SMTPServer.port(0)
                .bindAddress(InetAddress.getLoopbackAddress())
                .messageHandler((context, from, to, data) -> mails.add(to + "\n" + new String(data))).build();
        smtp.start();
        try {
            Config.setProperty("watt.server.smtpServer", "127.0.0.1");
            Config.setProperty("watt.server.smtpServerPort", String.valueOf(smtp.getPortAllocated()));
            // These settings apply at run time; only serviceMail is cleared in finally.
            Config.setProperty("watt.server.serviceMail", "admin@example.com");
            // on a server thread, as the top service
            ServiceThread t = Service.doThreadInvoke(NSName.create("svctest.util:hello"), new IDataMap().getIData());
            // getIData rethrows the service's failure.
            assertThrows(ServiceException.class, t::getIData);
            String mail = mails.poll(10, TimeUnit.SECONDS);
            assertTrue(mail != null && mail.startsWith("admin@example.com\n"), mail);
            // The subject names the exception class and its message.
            assertTrue(mail.contains("Subject: Service Error: (" + ServiceException.class.getName() + ": no name)"), mail);
        } finally {
            Config.setProperty("watt.server.serviceMail", "");
            smtp.stop();
        }
    }

    @Test
    void theFacilityLevelsOfLoggersCnfDecideWhatReachesTheServerLog() throws Exception {
        // The tag is ISS, the second argument, then the first, each padded to four digits: (15,
        // 105) gives ISS.0105.0015D. Facility 0105 stays at the server's level, which drops debug.
        JournalLogger.logDebug(15, 105, new Object[] {"crm", "c-1", "customer", "k"});
        // loggers.cnf from start() raised facility 0198 to DEBUG, so this entry, tagged
        // ISS.0198.0001D, must appear.
        JournalLogger.logDebug(1, 198, new Object[] {"starttest.ws:record", "s-1"});
        Path log = home.resolve("logs/server.log");
        // The wait is for the entry that must appear; the 0105 entry, logged first, is then
        // expected to be absent.
        StartedServer.waitUntil(() -> new String(Files.readAllBytes(log)).contains("[ISS.0198.0001D]"), 10000);
        String text = new String(Files.readAllBytes(log));
        assertTrue(text.contains("[ISS.0198.0001D]"), text);
        assertFalse(text.contains("[ISS.0105.0015D]"), text);
    }

    /** An FTP server's control channel on loopback that knows user "u" with password "p". */
    public static ServerSocket ftpServer() throws Exception {
        // The socket is bound on loopback with a backlog of 5 and port 0, so the OS chooses the
        // port.
        ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            // Clients are served one at a time until the socket closes; accept on a closed socket
            // throws an IOException, and the loop then sees isClosed.
            while (!ss.isClosed()) {
                try (Socket s = ss.accept();
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
                    out.print("220 ready\r\n");
                    out.flush();
                    String user = null;
                    for (String line; (line = in.readLine()) != null;) {
                        // The command is the first space-separated word, uppercased.
                        String cmd = line.split(" ")[0].toUpperCase();
                        // PASS succeeds only when the last USER line named "u" and the line is
                        // exactly "PASS p": USER u then PASS p gives 230, and PASS wrong gives
                        // 530.
                        String reply = cmd.equals("USER") ? "331 password please"
                                : cmd.equals("PASS") ? ("u".equals(user) && line.equals("PASS p") ? "230 logged in" : "530 login incorrect")
                                : cmd.equals("TYPE") ? "200 type set" : cmd.equals("QUIT") ? "221 bye" : "502 not implemented";
                        if (cmd.equals("USER")) {
                            // substring(5) drops "USER " and keeps the name as sent.
                            user = line.substring(5);
                        }
                        out.print(reply + "\r\n");
                        out.flush();
                        if (cmd.equals("QUIT")) {
                            break;
                        }
                    }
                } catch (IOException e) {
                    // the next client, or closed
                }
            }
        }, "ftp");
        // A daemon thread does not keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        return ss;
    }

    @Test
    void anFtpAccountIsTestedByLoggingInAndOut() throws Exception {
        // Closing the socket at the end of the block ends the server thread's loop.
        try (ServerSocket ftp = ftpServer()) {
            String port = String.valueOf(ftp.getLocalPort());
            // The check succeeds on the 230 login and fails on the 530 refusal.
            assertTrue(FTPConnectionUtil.testFTPAccount(
                    new IDataMap("host", "127.0.0.1", "port", port, "user", "u", "password", "p")));
            assertFalse(FTPConnectionUtil.testFTPAccount(
                    new IDataMap("host", "127.0.0.1", "port", port, "user", "u", "password", "wrong")));
        }
    }

    @Test
    void theTemplateEncoderOfTheStartEncodesForHtml() {
        // The esapi encoder escapes <, > and & as HTML entities.
        assertEquals("&lt;b&gt;Tom &amp; Jerry&lt;/b&gt;",
                EncoderProxy.getInstance().getEncoder("esapi").encodeForHTML("<b>Tom & Jerry</b>"));
    }

    @Test
    void anHttpRequestAndResponseAreCompressedByTheirContentEncoding() throws Exception {
        // a server on loopback that echoes the gunzipped request body gzipped
        HttpServer http = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/echo", x -> {
            // The handler gunzips the request body, so a plain request body would make it fail.
            byte[] got = new GZIPInputStream(x.getRequestBody()).readAllBytes();
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream z = new GZIPOutputStream(zipped)) {
                z.write(got);
            }
            x.getResponseHeaders().add("Content-Encoding", "gzip");
            // The content length is the gzipped size, which is what is actually sent.
            x.sendResponseHeaders(200, zipped.size());
            x.getResponseBody().write(zipped.toByteArray());
            x.close();
        });
        http.start();
        try {
            // Sent with Content-Encoding gzip, the service must gzip the request body and gunzip
            // the gzipped answer for the bytes to read as the original string.
            IData out = Service.doInvoke(NSName.create("pub.client:http"), new IDataMap(
                    "url", "http://127.0.0.1:" + http.getAddress().getPort() + "/echo", "method", "post",
                    "headers", new IDataMap("Content-Encoding", "gzip").getIData(),
                    "data", new IDataMap("string", "packed both ways").getIData()).getIData());
            assertEquals("packed both ways", new String((byte[]) new IDataMap(new IDataMap(out).getAsIData("body")).get("bytes")));
        } finally {
            // Stopping with delay 0 frees the port at once.
            http.stop(0);
        }
    }

    /** The JSON answer of a GET over /invoke as Administrator, whose session takes no licence seat. */
    static String overInvoke(String path) throws Exception {
        // Each call makes a fresh Administrator session and asks for JSON.
        String ssnid = StateManager.createContext("http", UserManager.getUser("Administrator")).getSessionID();
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/invoke/" + path))
                .header("Cookie", "ssnid=" + ssnid).header("Accept", "application/json").header("Authorization", "Basic "
                        + Base64.getEncoder().encodeToString("Administrator:manage".getBytes())).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void aServiceOfCachingTrueRunsOnceForTwoCallsOverInvokeAlsoAfterItsPackageReloads() throws Exception {
        // runs is a counter in the SvcTest package that counted increments each time it actually
        // executes.
        int runs = svctest.util.runs.get();
        String first = overInvoke("svctest.util/counted");
        assertEquals(first, overInvoke("svctest.util/counted"));
        assertEquals(runs + 1, svctest.util.runs.get());
        // The reload checks that the cache still answers for counted after its package is loaded
        // again.
        assertTrue(overInvoke("wm.server.packages/packageReload?package=SvcTest").contains("\"success\":true"));
        assertEquals(overInvoke("svctest.util/counted"), overInvoke("svctest.util/counted"));
        String stats = overInvoke("wm.server.query/getServiceStats");
        // (?s) lets . cross line breaks, and [^{}]* keeps the capture inside the single flat
        // object whose name is svctest.util:counted.
        String counted = stats.replaceAll("(?s).*(\\{[^{}]*\"name\":\"svctest.util:counted\"[^{}]*\\}).*", "$1");
        // Four calls were made; only the first ran, so there were 3 hits, and 3 of 4 is 75, with
        // one cached entry, meaning the result cached before the reload also served the calls
        // after it.
        assertTrue(counted.contains("\"cHitTotal\":\"3\",\"cHitRatio\":\"75\",\"cEntries\":\"1\""), counted);
    }
}
