/*
 * Starts one server for every test from a temporary copy of the IntegrationServer home and the
 * test packages. Before the start it adds fixtures to that copy: a Java service node whose class
 * cannot initialize, a compiled serializable class, a static jar, a package whose folders carry
 * node.ndf files, and config lines for the gRPC port and an invoke processor. Each test then calls
 * services by name through StartedServer.invoke and checks the namespace, PackageManager, files
 * under the home or the gRPC endpoint. The server and its home are shared by all tests, so a node,
 * user, package or reference data a test adds stays unless that test deletes it. Settings a test
 * changes are put back in finally blocks.
 */
package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.talrero.is.oauth.StartedServer.invoke;

import com.talrero.is.oauth.StartedServer;
import com.talrero.is.util.IDataMap;
import com.wm.app.CustomClassLoader;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.invoke.HotDeploymentLifecycleHandler;
import com.wm.app.b2b.server.invoke.HotDeploymentManager;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.ConcurrentRequestLimitConfig;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import com.wm.util.codec.BinaryCodec;
import com.wm.util.coder.IDataXMLCoder;

import com.google.protobuf.StringValue;

import io.grpc.CallOptions;
import io.grpc.ManagedChannel;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.grpc.stub.ClientCalls;

import java.io.File;
import java.io.InvalidClassException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import svctest.Counting;
import svctest.GreeterGrpc;

/**
 * Packages loaded at the server's start from a copy of the shipped home with the test packages
 * (SvcTest, SvcTestDep requiring it, SvcTestBroken requiring a missing package), and services
 * invoked by name through the invoke chain: Java services, flow services, the package,
 * namespace and reference data services.
 */
class PackageServicesTest {

    /**
     * The copied home. start() sets it once; stop(), the restart test and the tests that look for
     * files on disk read it.
     */
    static Path home;
    /**
     * A free port found at start and written to server.cnf; the gRPC test dials it on the loopback
     * address.
     */
    static int grpcPort;

    @BeforeAll
    static void start() throws Exception {
        // The temporary directory is only a parent, so the home keeps the name IntegrationServer.
        home = Files.createTempDirectory("svc").resolve("IntegrationServer");
        // The shipped home is copied first, so the test packages copied next sit beside the
        // shipped packages under packages.
        StartedServer.copy(Paths.get("IntegrationServer"), home);
        StartedServer.copy(Paths.get("src/test/resources/svctest/packages"), home.resolve("packages"));
        // a Java service whose class fails to initialize fails to load
        StartedServer.writeNode(home.resolve("packages/SvcTest/ns/svctest/util/unloaded"), new Values(new Object[][] {
                {"node_type", "service"}, {"svc_type", "java"}, {"svc_subtype", "default"},
                {"java_data", new Values(new Object[][] {{"class", "svctest.util$Unloadable"}})}}));
        // a serializable class of the package's own code
        Path kept = Files.createDirectories(home.resolve("packages/SvcTest/code/source/svctest")).resolve("Kept.java");
        // The source goes under code/source; the next call compiles it into code/classes.
        Files.writeString(kept, "package svctest; public class Kept implements java.io.Serializable {}");
        // A return code of 0 from javac means the compile succeeded. The class lands in SvcTest's
        // code/classes, where the package loader finds svctest.Kept for the serialization test.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d",
                home.resolve("packages/SvcTest/code/classes").toString(), kept.toString()));
        // and a static jar of it, loaded as the package loads
        Path shared = Files.writeString(kept.resolveSibling("Shared.java"), "package svctest; public class Shared {}");
        // Shared is compiled into a separate temporary directory, not into code/classes, so the
        // package can reach it only through the jar.
        Path built = Files.createTempDirectory("shared");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", built.toString(), shared.toString()));
        // Deleting the source leaves the jar as the only copy of svctest.Shared in the package.
        Files.delete(shared);
        // staticJarsReachThePackagesClassesThroughTheApplicationLoader loads this jar's class
        // through SvcTestDep's loader.
        Path staticDir = Files.createDirectories(home.resolve("packages/SvcTest/code/jars/static"));
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(staticDir.resolve("shared.jar")))) {
            // The entry name must follow the class's package path for a loader to find it by its
            // name svctest.Shared.
            jar.putNextEntry(new JarEntry("svctest/Shared.class"));
            jar.write(Files.readAllBytes(built.resolve("svctest/Shared.class")));
        }
        // a package whose folders carry their node.ndf, as the tools write them
        Path vsw = Files.createDirectories(home.resolve("packages/SvcFolders/ns/vsw/svc/a"));
        // A manifest with enabled set to yes, so SvcFolders is enabled when the server loads its
        // packages.
        Files.writeString(home.resolve("packages/SvcFolders/manifest.v3"), "<Values version=\"2.0\"><value name=\"enabled\">yes</value></Values>");
        // The node.ndf files mark vsw and vsw/svc as interface folders;
        // aPackageWithFolderNodesLoadsItsServices checks that vsw.svc is an NSInterface.
        StartedServer.writeNode(vsw.getParent().getParent(), new Values(new Object[][] {{"node_type", "interface"}}));
        StartedServer.writeNode(vsw.getParent(), new Values(new Object[][] {{"node_type", "interface"}}));
        StartedServer.writeNode(vsw, new Values(new Object[][] {{"node_type", "service"}, {"svc_type", "flow"}, {"svc_subtype", "default"}}));
        // An empty flow returns its pipeline, so invoking vsw.svc:a with name Ed gives name Ed
        // back.
        Files.writeString(vsw.resolve("flow.xml"), "<FLOW VERSION=\"3.0\"/>");
        // Set before the start so the server reads it; stop() clears it.
        System.setProperty("watt.server.classloader.enableRuntimeStaticJarLoading", "true");
        grpcPort = StartedServer.freePort();
        // Plaintext gRPC (TLS off) lets the gRPC test connect with usePlaintext.
        Path cnf = home.resolve("config/server.cnf");
        // services are validated as they load
        Files.write(cnf, ("watt.server.grpc.port=" + grpcPort + "\nwatt.server.grpc.enable.TLS=false\nwatt.server.service.lazyEval=false\n").getBytes(),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        // The processorArray names svctest.Counting. The server reads this file when it starts,
        // and extensionProcessorOfTheConfigSeesEveryInvoke checks Counting.seen.
        new IDataXMLCoder().writeToFile(home.resolve("config/invokemanager.cnf").toFile(),
                new IDataMap("processorArray", new String[] {"svctest.Counting"}).getIData());
        // The start comes last, because the packages, the node files and the config written above
        // are read when the server starts.
        StartedServer.start(home);
    }

    @AfterAll
    static void stop() throws Exception {
        // Clearing the property keeps it from reaching later tests in the same JVM.
        System.clearProperty("watt.server.classloader.enableRuntimeStaticJarLoading");
        // as the start script stops it: deleting bin/.lock, the ShutdownWatcher thread (no invoke state) stops the server;
        // the package reloads ran the shutdown services before
        svctest.util.stopped = false;
        // Resetting stopped just before means the assertion after stop passes only if this stop
        // ran the shutdown services. delete() returns false if the lock file is gone, which fails
        // the test.
        assertTrue(home.resolve("bin/.lock").toFile().delete());
        // Waits up to 30000 ms for bin/.shutdown to appear as a regular file.
        StartedServer.waitUntil(() -> home.resolve("bin/.shutdown").toFile().isFile(), 30000);
        StartedServer.stop();
        assertTrue(svctest.util.stopped, "shutdown services run at stop");
    }

    @BeforeEach
    void asAdministrator() {
        // Some tests switch the current user to Default or devon. Resetting the user here keeps
        // that from reaching the next test.
        StartedServer.asAdministrator();
    }

    @Test
    void packagesLoadInRequiresOrderAndRunStartupServices() {
        // The load order: WmRoot comes first, and SvcTest loads before SvcTestDep, which requires
        // it.
        List<String> order = Arrays.asList(PackageManager.getLoadOrder());
        assertEquals("WmRoot", order.get(0));
        assertTrue(order.indexOf("SvcTest") < order.indexOf("SvcTestDep"));
        assertTrue(PackageManager.isEnabled("SvcTestDep"));
        assertFalse(PackageManager.isEnabled("SvcTestBroken"));
        // Set by SvcTest's startup service, so it shows the startup services ran while the package
        // loaded.
        assertTrue(svctest.util.started);
        assertNotNull(Namespace.getService(NSName.create("wm.server.packages:packageList")));
    }

    @Test
    void javaServiceRunsByNameWithItsPipeline() throws Exception {
        assertEquals("Hello, Ann", invoke("svctest.util:hello", "name", "Ann").get("greeting"));
        // Without a name in the pipeline, hello throws, and its message reaches the caller as the
        // ServiceException message.
        ServiceException e = assertThrows(ServiceException.class, () -> invoke("svctest.util:hello"));
        assertEquals("no name", e.getMessage());
        // An unknown name gives UnknownServiceException, not a plain ServiceException.
        assertThrows(UnknownServiceException.class, () -> invoke("svctest.util:nothing"));
    }

    @Test
    void anEventHandlerThatFailsGivesTheCallerItsAuditingBack() throws Exception {
        // The state is read before the call, so the assertion checks the caller's audit flag after
        // the failing rawInvoke with a null pipeline.
        InvokeState state = InvokeState.getCurrentState();
        BaseService hello = Namespace.getService(NSName.create("svctest.util:hello"));
        assertThrows(ServiceException.class, () -> ServiceManager.rawInvoke(hello, null, true));
        assertTrue(state.getAuditEvents());
    }

    @Test
    void aServiceAtItsConcurrentRequestLimitIsRefusedWhenInvokedInProcess() throws Exception {
        BaseService hello = Namespace.getService(NSName.create("svctest.util:hello"));
        // A limit of one concurrent request, put on the hello node itself.
        ConcurrentRequestLimitConfig limit = new ConcurrentRequestLimitConfig();
        limit.setConcurrentRequestLimitEnabled(true);
        limit.setMaxConcurrentRequests(1L);
        hello.setConcurrentRequestLimitSettings(limit);
        // Raising the in-flight count stands for one running call, so the next invoke would be the
        // second and goes over the limit of 1.
        Statistics.addInFlightServiceCount(hello.getNSName()); // a call of it is running
        try {
            assertThrows(ServiceException.class, () -> invoke("svctest.util:hello", "name", "Di"));
        } finally {
            // The finally block drops the count and the limit, so other tests that invoke hello
            // are not refused.
            Statistics.decrementInFlightServiceCount(hello.getNSName());
            hello.setConcurrentRequestLimitSettings(null);
        }
    }

    @Test
    void aPackageWithFolderNodesLoadsItsServices() throws Exception {
        assertEquals("Ed", invoke("vsw.svc:a", "name", "Ed").get("name"));
        // The folder nodes load as interfaces in the namespace, not as services.
        assertTrue(Namespace.current().getNode(NSName.create("vsw.svc")) instanceof NSInterface);
    }

    @Test
    void serviceCountStaysThroughReloadAndDisableEnable() throws Exception {
        // The count is read before the reload, disable and enable of SvcFolders. It must be the
        // same afterwards: no service is counted twice or lost.
        String count = invoke("wm.server.query:getStats").getAsString("svcCount");
        invoke("wm.server.packages:packageReload", "package", "SvcFolders");
        invoke("wm.server.packages:packageDisable", "package", "SvcFolders");
        invoke("wm.server.packages:packageEnable", "package", "SvcFolders");
        assertEquals(count, invoke("wm.server.query:getStats").getAsString("svcCount"));
    }

    @Test
    void aServiceThatFailedToLoadAnswersItsLoadError() throws Exception {
        ServiceException e = assertThrows(ServiceException.class, () -> invoke("svctest.util:unloaded"));
        // The message names the service and its load failure, from the unloaded node planted in
        // start().
        assertTrue(e.getMessage().contains("svctest.util:unloaded failed to load: "), e.getMessage());
    }

    @Test
    void aPackageClassIsReadFromSerializedDataOnlyWhenItsPackageListsIt() throws Exception {
        // The instance is made through SvcTest's package loader, so its class is the package's
        // own.
        byte[] kept = BinaryCodec.encode(
                ServerClassLoader.getPackageLoader("SvcTest").loadClass("svctest.Kept").getDeclaredConstructor().newInstance());
        // Before the package lists the class, decoding refuses it with InvalidClassException.
        assertThrows(InvalidClassException.class, () -> BinaryCodec.decode(kept));
        // The list file sits in SvcTest's config directory; the reload below reads it.
        File list = new File(Server.getResources().getPackageConfigDir("SvcTest"), "whitelistclasses.xml");
        new IDataXMLCoder().writeToFile(list, new IDataMap("classes", new String[] {"svctest.Kept"}).getIData());
        try {
            invoke("wm.server.packages:packageReload", "package", "SvcTest");
            assertEquals("svctest.Kept", BinaryCodec.decode(kept).getClass().getName());
            // A String[] still decodes while the package list is in place.
            assertEquals("Ann", ((String[]) BinaryCodec.decode(
                    BinaryCodec.encode(new String[] {"Ann"})))[0]);
        } finally {
            // The finally block deletes the list and reloads, so later decodes refuse Kept again.
            list.delete();
            invoke("wm.server.packages:packageReload", "package", "SvcTest");
        }
    }

    @Test
    void staticJarsReachThePackagesClassesThroughTheApplicationLoader() throws Exception {
        // The class comes from SvcTest's static jar but is found through SvcTestDep's loader. Its
        // defining loader is a CustomClassLoader.
        Class<?> shared = ServerClassLoader.getPackageLoader("SvcTestDep").loadClass("svctest.Shared");
        assertTrue(shared.getClassLoader() instanceof CustomClassLoader);
    }

    @Test
    void extensionProcessorOfTheConfigSeesEveryInvoke() throws Exception {
        // getOrDefault gives 0 when hello has not run yet in this JVM; one more invoke must raise
        // the count by exactly one.
        int before = Counting.seen.getOrDefault("svctest.util:hello", 0);
        invoke("svctest.util:hello", "name", "Bo");
        assertEquals(before + 1, Counting.seen.get("svctest.util:hello"));
    }

    @Test
    void executeAclKeepsOtherUsersOut() throws Exception {
        // Only Administrators may run hello from here on. The finally block clears the ACL group
        // with null.
        ACLManager.setAclGroup("svctest.util:hello", "Administrators");
        try {
            // Default is not in Administrators, so the call is refused with AccessException before
            // hello runs.
            InvokeState.setCurrentUser(UserManager.getUser("Default"));
            assertThrows(AccessException.class, () -> invoke("svctest.util:hello", "name", "Cy"));
            InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
            assertEquals("Hello, Cy", invoke("svctest.util:hello", "name", "Cy").get("greeting"));
        } finally {
            ACLManager.setAclGroup("svctest.util:hello", null);
        }
    }

    @Test
    void hotDeployedReloadTellsListenersOfItsNodesAndEnds() throws Exception {
        // The manager is shared by the whole server; the finally block unregisters the listener
        // and turns hot deployment off again.
        HotDeploymentManager hot = HotDeploymentManager.getInstance();
        List<String> events = new CopyOnWriteArrayList<>();
        HotDeploymentLifecycleHandler h = new HotDeploymentLifecycleHandler() {
            public void hotDeploymentStarted() { events.add("started"); }
            public void hotDeploymentEnded() { events.add("ended"); }
            public void hotDeploymentCancelled() { events.add("cancelled"); }
        };
        hot.setEnableHotDeployment(true);
        // The listener is registered for hello only; a reload of SvcTest, which holds hello, must
        // tell it.
        hot.registerHotDeploymentListener(Collections.singleton("svctest.util:hello"), h);
        try {
            assertEquals(Boolean.TRUE, invoke("wm.server.packages:packageReload", "package", "SvcTest").get("success"));
            // Exactly started then ended, in that order, with no cancelled event.
            assertEquals(Arrays.asList("started", "ended"), events);
            assertFalse(hot.isHotDeploymentInProgress());
            // hello still answers after the hot reload.
            assertEquals("Hello, Di", invoke("svctest.util:hello", "name", "Di").get("greeting"));
        } finally {
            hot.unRegisterHotDeploymentListener(h);
            hot.setEnableHotDeployment(false);
        }
    }

    @Test
    void packageAssetsAndTheirDependentsElsewhere() throws Exception {
        // Only assets of type service are asked for. The folder svctest.util must not be among
        // them, as the check below shows.
        IData[] assets = (IData[]) invoke("pub.assets:getPackageAssets", "packageName", "SvcTest",
                "assetType", new String[] {"service"}).get("assets");
        List<String> names = new ArrayList<>();
        for (IData a : assets)
            names.add(String.valueOf(new IDataMap(a).get("name")));
        assertTrue(names.contains("svctest.util:hello"), names.toString());
        assertTrue(names.contains("svctest.flows:greet"), names.toString());
        assertFalse(names.contains("svctest.util"), names.toString());

        // Lists the items of other packages that depend on SvcTest's items. referencedItemsCount
        // must equal the length of the array.
        IDataMap dependents = PackageManager.listPackageDependents("SvcTest");
        IData[] items = (IData[]) dependents.get("referencedItems");
        assertEquals(items.length, dependents.get("referencedItemsCount"));
        boolean helloByGreet = false;
        // Looks for svctest.flows:greet among the dependents of hello; greet calls hello, as
        // flowServiceLoopsInvokesAndMaps shows.
        for (IData item : items) {
            IDataMap m = new IDataMap(item);
            if ("svctest.util:hello".equals(m.get("referencedItemName")))
                for (IData d : (IData[]) m.get("dependentItems"))
                    helloByGreet |= String.valueOf(new IDataMap(d).get("name")).contains("svctest.flows:greet");
        }
        assertTrue(helloByGreet);
    }

    @Test
    void triggerNodesLoadAsTheirKind() {
        // Each trigger node loads as its own class: onOrder as a JMSTrigger, onEvent as a Trigger.
        assertTrue(Namespace.current().getNode(NSName.create("svctest.triggers:onOrder"))
                instanceof JMSTrigger);
        assertTrue(Namespace.current().getNode(NSName.create("svctest.triggers:onEvent"))
                instanceof Trigger);
    }

    @Test
    void flowServiceLoopsInvokesAndMaps() throws Exception {
        // greet loops over names and calls hello for each one. For a and b it collects Hello, a
        // and Hello, b.
        IDataMap out = invoke("svctest.flows:greet", "names", new String[] {"a", "b"});
        assertArrayEquals(new String[] {"Hello, a", "Hello, b"}, (String[]) out.get("greetings"));
        assertEquals("yes", out.get("done"));
        // The greeting of each loop pass is dropped from the output, leaving only greetings and
        // done.
        assertNull(out.get("greeting"));
    }

    @Test
    void transformerAppliesItsInvokeInputAndOutputMaps() throws Exception {
        // The transformer maps who into hello's name and hello's greeting out to said, so no
        // greeting field is left.
        IDataMap out = invoke("svctest.flows:transform", "who", "Bo");
        assertEquals("Hello, Bo", out.get("said"));
        assertNull(out.get("greeting"));
    }

    @Test
    void savedFlowReadsBackTheSame() throws Exception {
        FlowSvcImpl svc = (FlowSvcImpl) Namespace.getService(NSName.create("svctest.flows:greet"));
        Package pkg = PackageManager.getPackage("SvcTest");
        // Writes the loaded flow back to its flow.xml in SvcTest. The file is then read again from
        // the node's path in the package store.
        FlowManager.saveFlow(pkg, svc.getFlowRoot(), svc.getNSName());
        File xml = new File(pkg.getStore().getNodePath(svc.getNSName()), "flow.xml");
        FlowRoot again = new FlowRoot(svc.loadFlow(xml));
        IDataXMLCoder xmlCoder = new IDataXMLCoder();
        // Both flows are encoded to XML and compared as UTF-8 text, so any field lost in the save
        // and load shows as a difference.
        assertEquals(new String(xmlCoder.encodeToBytes(svc.getFlowRoot().getValues()), "UTF-8"),
                new String(xmlCoder.encodeToBytes(again.getValues()), "UTF-8"));
        // The service still runs after the save: names c gives Hello, c.
        assertArrayEquals(new String[] {"Hello, c"},
                (String[]) invoke("svctest.flows:greet", "names", new String[] {"c"}).get("greetings"));
    }

    @Test
    void packageServicesDisableEnableAndSaveSettings() throws Exception {
        // Disabling and enabling go through the package services and show up in PackageManager.
        invoke("wm.server.packages:packageDisable", "package", "SvcTestDep");
        assertFalse(PackageManager.isEnabled("SvcTestDep"));
        invoke("wm.server.packages:packageEnable", "package", "SvcTestDep");
        assertTrue(PackageManager.isEnabled("SvcTestDep"));

        // setPackageInfo keeps the old manifest as manifest.bak and writes the new version into
        // the manifest.
        invoke("wm.server.packages:setPackageInfo", "package", "SvcTestDep", "version", "2.5");
        File dir = home.resolve("packages/SvcTestDep").toFile();
        assertTrue(new File(dir, "manifest.bak").isFile());
        assertEquals("2.5", PackageManager.getManifest("SvcTestDep", false).getVersion());
        invoke("wm.server.packages:setPackageInfo", "package", "SvcTestDep", "description", "Orders of the test");
        // The description is written into manifest.v3 as a value element.
        assertTrue(Files.readString(dir.toPath().resolve("manifest.v3")).contains("<value name=\"description\">Orders of the test</value>"));

        // Reloads SvcTest; its manifest supplies the four values checked below.
        invoke("wm.server.packages:packageReload", "package", "SvcTest");
        assertEquals("Hello, Bo", invoke("svctest.util:hello", "name", "Bo").get("greeting"));
        IDataMap info = invoke("wm.server.packages:packageInfo", "package", "SvcTest");
        assertEquals(List.of("Services of the test", "7", "Test publisher", "17"),
                Arrays.asList(info.get("description"), info.get("build"), info.get("publisher"), info.get("jvm_version")));
    }

    @Test
    void namespaceServicesMakeAndDeleteNodes() throws Exception {
        // makeNode writes node.ndf under the folder path and registers the service. deleteNode
        // removes both.
        invoke("wm.server.ns:makeNode", "node_nsName", "svctest.util:hello2", "node_pkg", "SvcTest",
                "node_type", "service", "svc_type", "java", "svc_subtype", "default");
        assertTrue(home.resolve("packages/SvcTest/ns/svctest/util/hello2/node.ndf").toFile().isFile());
        assertNotNull(Namespace.getService(NSName.create("svctest.util:hello2")));
        invoke("wm.server.ns:deleteNode", "node_nsName", "svctest.util:hello2");
        assertNull(Namespace.getService(NSName.create("svctest.util:hello2")));
        assertFalse(home.resolve("packages/SvcTest/ns/svctest/util/hello2/node.ndf").toFile().exists());

        // a flow service moves to another folder with its flow
        invoke("wm.server.ns:makeNode", "node_nsName", "svctest.flows:moving", "node_pkg", "SvcTest",
                "node_type", "service", "svc_type", "flow", "svc_subtype", "default");
        // moveNode takes the flow.xml to the new folder, and the old service folder is removed
        // from disk.
        invoke("wm.server.ns:moveNode", "source", "svctest.flows:moving", "target", "svctest.moved:moving", "targetpkg", "SvcTest");
        assertNull(Namespace.getService(NSName.create("svctest.flows:moving")));
        assertTrue(Namespace.getService(NSName.create("svctest.moved:moving")) instanceof FlowSvcImpl);
        assertTrue(home.resolve("packages/SvcTest/ns/svctest/moved/moving/flow.xml").toFile().isFile());
        assertFalse(home.resolve("packages/SvcTest/ns/svctest/flows/moving").toFile().exists());
        // Deleting the svctest.moved folder removes the moved service too, so later tests and
        // restarts don't see it.
        invoke("wm.server.ns:deleteNode", "node_nsName", "svctest.moved");
    }

    /** A developer changes nodes only where the write ACL lets him: pub.flow's is WmPrivate. */
    @Test
    void aDeveloperWithoutWriteAccessToTheFolderIsRefusedItsNodes() throws Exception {
        // Adds user devon with its password and puts it in Developers. Users stay on the shared
        // server after this test.
        invoke("wm.server.access:addUsers", "users", "devon;devon-pw");
        invoke("wm.server.access:updateUsersGroups", "usergroupdata", "Developers;devon");
        // The current user becomes devon; asAdministrator before the next test switches back.
        InvokeState.setCurrentUser(UserManager.getUser("devon"));
        ServiceException e = assertThrows(ServiceException.class, () -> invoke("wm.server.ns:makeNode", "node_nsName", "pub.flow:devonsService",
                "node_pkg", "WmPublic", "node_type", "service", "svc_type", "flow", "svc_subtype", "default"));
        assertTrue(e.getMessage().contains("No write access to pub.flow:devonsService"), e.getMessage());
        // The refused makeNode leaves no folder behind on disk.
        assertFalse(home.resolve("packages/WmPublic/ns/pub/flow/devonsService").toFile().exists());
        // Deleting a node in the same folder is refused too, and the service is still there
        // afterwards.
        assertThrows(ServiceException.class, () -> invoke("wm.server.ns:deleteNode", "node_nsName", "pub.flow:setResponseCode"));
        assertNotNull(Namespace.getService(NSName.create("pub.flow:setResponseCode")));
        // In SvcTest, devon may make and delete a node.
        invoke("wm.server.ns:makeNode", "node_nsName", "svctest.util:devonsService", "node_pkg", "SvcTest",
                "node_type", "service", "svc_type", "flow", "svc_subtype", "default");
        invoke("wm.server.ns:deleteNode", "node_nsName", "svctest.util:devonsService");
        assertNull(Namespace.getService(NSName.create("svctest.util:devonsService")));
    }

    @Test
    void aNodeWithoutItsFolderIsRefusedAndNoServiceOfThePackage() throws Exception {
        // A new, empty package. ":x" has no folder part, so makeNode refuses it.
        invoke("wm.server.packages:packageCreate", "package", "SvcTop");
        assertThrows(ServiceException.class, () -> invoke("wm.server.ns:makeNode", "node_nsName", ":x", "node_pkg", "SvcTop",
                "node_type", "service", "svc_type", "flow", "svc_subtype", "default"));
        invoke("wm.server.ns:makeNode", "node_nsName", "svctop.a:ok", "node_pkg", "SvcTop",
                "node_type", "service", "svc_type", "flow", "svc_subtype", "default");
        Path top = home.resolve("packages/SvcTop/ns/top");
        // A service node is written by hand directly under the ns directory, with no folder above
        // it.
        StartedServer.writeNode(top, new Values(new Object[][] {{"node_type", "service"}, {"svc_type", "flow"}, {"svc_subtype", "default"}}));
        Files.writeString(top.resolve("flow.xml"), "<FLOW VERSION=\"3.0\"/>");
        // Each of the two reloads, the disable and the enable must still succeed with that node on
        // disk.
        for (String svc : new String[] {"packageReload", "packageReload", "packageDisable", "packageEnable"})
            assertEquals(Boolean.TRUE, invoke("wm.server.packages:" + svc, "package", "SvcTop").get("success"), svc);
        // The node without a folder is not loaded, while the package's other service svctop.a:ok
        // still runs.
        assertNull(Namespace.current().getNode(NSName.create(":top")));
        assertEquals("Ed", invoke("svctop.a:ok", "name", "Ed").get("name"));
    }

    @Test
    void unloadingAPackageKeepsAnotherPackagesServicesInAFolderTheyShare() throws Exception {
        // SvcShareB owns the folder svcshare.a; SvcShareA puts a service into it.
        invoke("wm.server.packages:packageCreate", "package", "SvcShareB");
        invoke("wm.server.packages:packageCreate", "package", "SvcShareA");
        invoke("wm.server.ns:makeNode", "node_nsName", "svcshare.a", "node_pkg", "SvcShareB", "node_type", "interface");
        for (String[] svc : new String[][] {{"svcshare.a:three", "SvcShareB"}, {"svcshare.a:one", "SvcShareA"}})
            invoke("wm.server.ns:makeNode", "node_nsName", svc[0], "node_pkg", svc[1],
                    "node_type", "service", "svc_type", "flow", "svc_subtype", "default");
        // Reloading SvcShareB unloads and reloads its own nodes, the shared folder among them.
        // SvcShareA's service in that folder must keep answering.
        invoke("wm.server.packages:packageReload", "package", "SvcShareB");
        assertEquals("Al", invoke("svcshare.a:one", "name", "Al").get("name"));
        assertEquals("Al", invoke("svcshare.a:three", "name", "Al").get("name"));
    }

    @Test
    void aFolderMadeByTheServiceIsThereAfterARestart() throws Exception {
        // The folder is made through the service, then the server is stopped and started again on
        // the same home.
        invoke("wm.server.ns:makeNode", "node_nsName", "svctest.kept", "node_pkg", "SvcTest", "node_type", "interface");
        StartedServer.stop();
        StartedServer.start(home);
        // A fresh server after the restart, so the user is set again before invoking.
        StartedServer.asAdministrator();
        assertTrue(Namespace.current().getNode(NSName.create("svctest.kept")) instanceof NSInterface);
        // Deletes the folder so later tests and restarts don't find it.
        invoke("wm.server.ns:deleteNode", "node_nsName", "svctest.kept");
    }

    /**
     * The gRPC host routes the method to its package service; each call needs a session seat,
     * and with no licence key the server has none, so the call is refused, not run as someone.
     */
    @Test
    void grpcMethodIsRoutedToThePackageServiceAndNeedsASeat() throws Exception {
        // The channel is plaintext, which matches TLS being off in server.cnf.
        ManagedChannel ch = NettyChannelBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), grpcPort))
                .usePlaintext().build();
        try {
            // A unary call of GreeterGrpc's SAY_HELLO with a protobuf StringValue as its request.
            StatusRuntimeException e = assertThrows(StatusRuntimeException.class,
                    () -> ClientCalls.blockingUnaryCall(ch, GreeterGrpc.SAY_HELLO, CallOptions.DEFAULT,
                            StringValue.of("Ann")));
            // RESOURCE_EXHAUSTED, and a description naming svctest.rpc:SayHello, show the call
            // reached that service's routing and was refused there.
            assertEquals(Status.Code.RESOURCE_EXHAUSTED, e.getStatus().getCode());
            assertTrue(e.getStatus().getDescription().contains("svctest.rpc:SayHello"));
        } finally {
            // shutdownNow closes the channel whatever the call did.
            ch.shutdownNow();
        }
    }

    @Test
    void referenceDataIsSavedAndFilteredThroughItsDescriptor() throws Exception {
        Values rd = new Values();
        rd.put("name", "cities");
        rd.put("descriptorName", "svctest.data:cities");
        rd.put("packageName", "SvcTest");
        rd.put("columnNames", new String[] {"city", "country"});
        // The first source line is the header matching columnNames; the next three are data rows.
        rd.put("source", "city,country\nParis,FR\nLyon,FR\nBonn,DE\n");
        invoke("wm.server.referencedata:saveReferenceData", "referenceData", rd);
        // One criterion: the country path equals FR. It matches Paris and Lyon but not Bonn, so
        // two rows.
        IData crit = new IDataMap("path", "country",
                "joins", new IData[] {new IDataMap("operator", "equals", "value", "FR").getIData()}).getIData();
        IData[] rows = (IData[]) invoke("svctest.data:cities", "matchCriteria", new IData[] {crit}).get("cities");
        assertEquals(2, rows.length);
        // The rows keep the source order, so Paris comes first.
        assertEquals("Paris", new IDataMap(rows[0]).get("city"));
    }

    @Test
    void largeReferenceDataInItsOwnEncodingIsFiltered() throws Exception {
        StringBuilder src = new StringBuilder("city,country\n");
        // 3000 rows, Town0 to Town2999, all FR, and then one CH row at the end: 3002 lines with
        // the header.
        for (int i = 0; i < 3000; i++) {
            src.append("Town").append(i).append(",FR\n");
        }
        src.append("Z\u00fcrich,CH\n");
        Values rd = new Values();
        rd.put("name", "towns");
        rd.put("descriptorName", "svctest.data:towns");
        rd.put("packageName", "SvcTest");
        rd.put("columnNames", new String[] {"city", "country"});
        // The data is saved as ISO-8859-1, so the ü of Zürich must come back unchanged after
        // saving and filtering.
        rd.put("encoding", "ISO-8859-1");
        rd.put("source", src.toString());
        invoke("wm.server.referencedata:saveReferenceData", "referenceData", rd);
        IData crit = new IDataMap("path", "country",
                "joins", new IData[] {new IDataMap("operator", "equals", "value", "CH").getIData()}).getIData();
        IData[] rows = (IData[]) invoke("svctest.data:towns", "matchCriteria", new IData[] {crit}).get("towns");
        // Only the single CH row matches, out of 3001 data rows.
        assertEquals(1, rows.length);
        assertEquals("Z\u00fcrich", new IDataMap(rows[0]).get("city"));
    }
}
