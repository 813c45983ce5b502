/*
 * Copies a server home into a temp directory and adds the test packages. It writes an events log
 * and a retries log, puts their paths into the placeholders of StreamTest's streaming.cnf, and
 * appends a trigger monitoring interval to server.cnf. It then starts a single-node Kafka cluster
 * with topic orders and, last, the server. All tests share that server, its namespace and the
 * broker. They work through wm.server services called with invoke, the RuntimeConfiguration from
 * runtime(), DirectProcessEngine runs of package triggers, and payloads that target services hand
 * to svc. Administration services save aliases and event sources into the package's streaming.cnf;
 * some tests delete what they create, others leave aliases under distinct names.
 */
package com.wm.app.b2b.server.streaming;

import static com.talrero.is.oauth.StartedServer.copy;
import static com.talrero.is.oauth.StartedServer.invoke;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.is.eventstreaming.mock.ConnectionGroupImpl;
import com.talrero.is.oauth.StartedServer;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.processors.StreamingAliasSpecConfigurationDeployerImpl;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerExportParams;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandler;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;
import com.wm.app.b2b.server.streaming.admin.ConnectionAlias;
import com.wm.app.b2b.server.streaming.admin.KafkaConnectionAlias;
import com.wm.app.b2b.server.streaming.consumer.Trigger;
import com.wm.app.b2b.server.streaming.consumer.TriggerFacade;
import com.wm.app.b2b.server.streamprocessing.direct.DirectProcessEngine;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.streamprocessing.operations.InvokeServiceConfig;
import com.wm.util.coder.IDataXMLCoder;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import streamtest.svc;

/**
 * Event streaming from the server's start, on a copy of the shipped home with the test package
 * StreamTest (its Java target service, two event triggers, its Mock provider aliases in
 * config/streaming.cnf): connection aliases administered through the wm.server.streaming services, a log file replayed
 * into a trigger, events sent and processed directly, quiesce and resume; and events published
 * in each publish mode to a Kafka broker the test runs on loopback.
 */
class StreamingTest {

    /**
     * Root of the copied home; cnf() and several tests read and rewrite files under it.
     */
    static Path home;
    static Path log;
    static KafkaClusterTestKit kafka;

    /**
     * Coder configuration holding only a type, such as STRING or JSON, in the form addEventSource
     * takes.
     */
    static IData coder(String type) {
        return new IDataMap("type", type).getIData();
    }

    /**
     * Reads StreamTest's saved configuration as text, so tests can check what an administration
     * service wrote or removed.
     */
    static String cnf() throws Exception {
        return new String(Files.readAllBytes(home.resolve("packages/StreamTest/config/streaming.cnf")), StandardCharsets.UTF_8);
    }

    /**
     * Looked up on each call through the streaming subsystem singleton rather than kept in a
     * field.
     */
    static RuntimeConfiguration runtime() {
        return StreamingSubsystem.getInstance().getRuntimeConfiguration();
    }

    @BeforeAll
    static void start() throws Exception {
        // A fresh temp directory per run, so rewriting config files never touches the source tree.
        home = StartedServer.copyHome(Files.createTempDirectory("streaming"), false);
        copy(Paths.get("src/test/resources/streamtest/packages"), home.resolve("packages"));
        log = home.resolve("events.log");
        // Three lines, two of them ERROR; mockAliasReplaysTheLogIntoTheFilteringTrigger expects
        // those two ERROR lines at the errors trigger's target.
        Files.write(log, ("2026-03-01 10:00:00 UTC ERROR disk is full\n"
                + "2026-03-01 10:00:01 UTC INFO all is well\n"
                + "2026-03-01 10:00:02 UTC ERROR disk is still full\n").getBytes(StandardCharsets.UTF_8));
        Path cnf = home.resolve("packages/StreamTest/config/streaming.cnf");
        Path retries = home.resolve("retries.log");
        // A single JOB line, the event the retry test waits for.
        Files.write(retries, "2026-03-01 10:00:00 UTC JOB retry me please\n".getBytes(StandardCharsets.UTF_8));
        // Both placeholders are replaced before the server starts, so the aliases load with real
        // file paths; cnf() works here because home is already set.
        Files.write(cnf, cnf().replace("@LOG@", log.toString()).replace("@RETRIES@", retries.toString()).getBytes(StandardCharsets.UTF_8));
        // CREATE with APPEND keeps the existing settings and creates the file if it is absent.
        Files.write(home.resolve("config/server.cnf"), "watt.server.streaming.trigger.monitoringInterval=1\n".getBytes(),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        // One combined broker and controller node. With a single broker, the transaction state and
        // offsets topics need replication factor 1 and min ISR 1; without this, transactional
        // publishing and consumer group offsets could not work.
        kafka = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder().setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build())
                .setConfigProp("transaction.state.log.replication.factor", "1")
                .setConfigProp("transaction.state.log.min.isr", "1")
                .setConfigProp("offsets.topic.replication.factor", "1").build();
        // format, startup and waitForReadyBrokers must run in this order before any client
        // connects.
        kafka.format();
        kafka.startup();
        kafka.waitForReadyBrokers();
        try (Admin admin = Admin.create(Map.<String, Object>of("bootstrap.servers", kafka.bootstrapServers()))) {
            // One partition gives one total order for the topic, which the ordered key lists in
            // the publish-mode test depend on.
            admin.createTopics(List.of(new NewTopic("orders", 1, (short) 1))).all().get();
        }
        // Started only after the files are rewritten and the broker is ready.
        StartedServer.start(home);
    }

    @AfterAll
    static void stop() throws Exception {
        // The server is stopped before the broker; the checks below then confirm that mockAlias
        // reports not connected once the server is down.
        StartedServer.stop();
        kafka.close();
        assertFalse(Server.isRunning());
        assertFalse(runtime().getConnectionAlias("mockAlias").isConnected(), "the aliases stop with the server");
    }

    @BeforeEach
    void asAdministrator() {
        // Every test calls administrative services, so the administrator identity is set before
        // each one.
        StartedServer.asAdministrator();
    }

    @Test
    void startsWithTheServerAndLoadsThePackagesAliasesAndTriggers() throws Exception {
        assertNotNull(runtime());
        assertTrue(runtime().doesConnectionAliasExist("shippedAlias"));
        assertEquals(ConnectionAlias.ConnectionStatus.RUNNING, runtime().getConnectionAlias("mockAlias").getStatus(),
                "the package's enabled aliases start with its load, not at the alias monitor's first pass");
        assertTrue(TriggerFacade.doesTriggerExist("streamtest.triggers:errors"));

        assertTrue(runtime().doesConnectionAliasExist("otherAlias"));
        // Disabling StreamTest2 must unload otherAlias. Enabling it again reloads the alias and
        // leaves the package enabled for later tests.
        invoke("wm.server.packages:packageDisable", "package", "StreamTest2");
        assertFalse(runtime().doesConnectionAliasExist("otherAlias"), "aliases unload with their package");
        invoke("wm.server.packages:packageEnable", "package", "StreamTest2");
        assertTrue(runtime().doesConnectionAliasExist("otherAlias"));
    }

    @Test
    void aLoadedPackageStartsOnlyItsOwnAliasesAndNoneWhileQuiescing() throws Exception {
        // idleAlias belongs to StreamTest, not StreamTest2. It is created disabled, then enabled,
        // and its connection stopped directly, so it ends up enabled but STOPPED.
        invoke("wm.server.streaming:createConnectionAlias", "name", "idleAlias", "type", "Mock", "package", "StreamTest",
                "host", "local", "clientId", "idle", "enabled", "false");
        invoke("wm.server.streaming:enableConnectionAlias", "name", "idleAlias");
        runtime().getConnectionAlias("idleAlias").stopConnection();
        try {
            // While quiesce mode is on, reloading StreamTest2 must leave otherAlias STOPPED. The
            // finally block turns quiesce off even when the assertion fails, so later tests do not
            // run while quiescing.
            QuiesceModeManager.getInstance().setQuiesceMode(true);
            invoke("wm.server.packages:packageReload", "package", "StreamTest2");
            assertEquals(ConnectionAlias.ConnectionStatus.STOPPED, runtime().getConnectionAlias("otherAlias").getStatus());
        } finally {
            QuiesceModeManager.getInstance().setQuiesceMode(false);
        }
        // Reloading again after quiesce starts otherAlias, while idleAlias of the other package
        // stays STOPPED.
        invoke("wm.server.packages:packageReload", "package", "StreamTest2");
        assertEquals(ConnectionAlias.ConnectionStatus.RUNNING, runtime().getConnectionAlias("otherAlias").getStatus());
        assertEquals(ConnectionAlias.ConnectionStatus.STOPPED, runtime().getConnectionAlias("idleAlias").getStatus(),
                "another package's alias is left to the alias monitor");
        // Cleanup disables before deleting, the same order the administration test uses.
        invoke("wm.server.streaming:disableConnectionAlias", "name", "idleAlias");
        invoke("wm.server.streaming:deleteConnectionAlias", "name", "idleAlias");
    }

    @Test
    void aliasesAreAdministeredAndSavedWithTheirPackage() throws Exception {
        // other_properties carries ssl.key.password. The checks below require the value to be
        // absent from streaming.cnf yet returned by getOtherRuntimeProperties(false).
        invoke("wm.server.streaming:createConnectionAlias", "name", "tmpAlias", "type", "Mock", "package", "StreamTest",
                "host", "local", "clientId", "tmp", "enabled", "false", "other_properties", "ssl.key.password=s3cret");
        assertTrue(cnf().contains("tmpAlias"));
        assertFalse(cnf().contains("s3cret"), "secrets go to the password store");
        assertEquals("s3cret", runtime().getConnectionAlias("tmpAlias").getOtherRuntimeProperties(false).getProperty("ssl.key.password"));
        // Adding and then deleting an event source must each show in the saved file.
        invoke("wm.server.streaming:addEventSource", "aliasName", "tmpAlias", "referenceId", "tmpSource", "topicName", "t",
                "keyCoder", coder("STRING"), "valueCoder", coder("JSON"));
        assertTrue(cnf().contains("tmpSource"));
        invoke("wm.server.streaming:deleteEventSource", "aliasName", "tmpAlias", "referenceId", "tmpSource");
        assertFalse(cnf().contains("tmpSource"));
        invoke("wm.server.streaming:updateConnectionAlias", "name", "tmpAlias", "host", "local", "clientId", "tmp2", "description", "changed");
        assertTrue(cnf().contains("changed"));
        invoke("wm.server.streaming:enableConnectionAlias", "name", "tmpAlias");
        assertEquals(ConnectionAlias.ConnectionStatus.RUNNING, runtime().getConnectionAlias("tmpAlias").getStatus());
        invoke("wm.server.streaming:testConnectionAlias", "name", "tmpAlias");
        // Updating an alias that is enabled must fail; the same kind of update succeeded above
        // while the alias was disabled.
        assertThrows(ServiceException.class, () -> invoke("wm.server.streaming:updateConnectionAlias", "name", "tmpAlias", "description", "x"));
        invoke("wm.server.streaming:disableConnectionAlias", "name", "tmpAlias");
        invoke("wm.server.streaming:deleteConnectionAlias", "name", "tmpAlias");
        assertFalse(runtime().doesConnectionAliasExist("tmpAlias"));
        assertFalse(cnf().contains("tmpAlias"));
        // Deleting an alias that no longer exists fails with ServiceException.
        assertThrows(ServiceException.class, () -> invoke("wm.server.streaming:deleteConnectionAlias", "name", "tmpAlias"));
    }

    @Test
    void anAliasAddedToAPackageWhoseConfigCannotBeReadLeavesTheFileAsItIs() throws Exception {
        // StreamTest2's config is saved aside and replaced with text that is not a configuration.
        // Creating an alias for that package must then fail and leave the text unchanged. The
        // finally block restores the bytes and removes lostAlias if the failed create still
        // registered it at runtime.
        Path cnf2 = home.resolve("packages/StreamTest2/config/streaming.cnf");
        byte[] kept = Files.readAllBytes(cnf2);
        Files.write(cnf2, "not a configuration".getBytes(StandardCharsets.UTF_8));
        try {
            assertThrows(ServiceException.class, () -> invoke("wm.server.streaming:createConnectionAlias", "name", "lostAlias",
                    "type", "Mock", "package", "StreamTest2", "host", "local", "clientId", "lost", "enabled", "false"));
            assertEquals("not a configuration", Files.readString(cnf2));
        } finally {
            Files.write(cnf2, kept);
            if (runtime().doesConnectionAliasExist("lostAlias"))
                invoke("wm.server.streaming:deleteConnectionAlias", "name", "lostAlias");
        }
    }

    @Test
    void mockAliasReplaysTheLogIntoTheFilteringTrigger() throws Exception {
        // The target service of the errors trigger hands each event to svc under event; second
        // must not be null, so both ERROR lines were delivered.
        IData first = svc.take("event", 30);
        IData second = svc.take("event", 30);
        assertNotNull(second);
        for (IData p : new IData[] {first, second}) {
            // The key holds the log level and the value the message text, as the assertions
            // require.
            IDataMap event = new IDataMap(p).getAsIDataMap("event");
            assertEquals("ERROR", event.get("key"));
            assertTrue(event.getAsString("value").contains("disk is"));
        }
        TriggerFacade trigger = new TriggerFacade("streamtest.triggers:errors");
        // Suspend, enable(false) and disable are each checked through getState; the trigger is
        // left DISABLED.
        trigger.suspend();
        assertEquals(Trigger.State.SUSPENDED, trigger.getState());
        trigger.enable(false);
        assertEquals(Trigger.State.ENABLED, trigger.getState());
        trigger.disable();
        assertEquals(Trigger.State.DISABLED, trigger.getState());
    }

    @Test
    void sentEventsGoThroughTheProviderByKey() throws Exception {
        // Two events, keyed alpha and zed, are forwarded to the logs source of mockAlias.
        invoke("wm.server.streaming:forward", "connectionAliasName", "mockAlias", "eventSourceName", "logs", "events",
                new IData[] {new IDataMap("key", "alpha", "value", "one").getIData(), new IDataMap("key", "zed", "value", "two").getIData()});
        // The connection group of the Mock alias exposes two queues. The assertions require
        // alpha's value on getQueue and zed's on getQueue2, so the queue chosen depends on the
        // key.
        ConnectionGroupImpl.MockTopicStorage storage = ((ConnectionGroupImpl) runtime().getConnectionAlias("mockAlias").getConnectionGroup()).getQueue();
        assertEquals("one", new String(storage.getQueue().take().getValue(), StandardCharsets.UTF_8));
        assertEquals("two", new String(storage.getQueue2().take().getValue(), StandardCharsets.UTF_8));

        // Runs the relay trigger directly on one event keyed bee. Its forward must put an event
        // keyed BEE on the first queue within 10 seconds, so the key is upper-cased on the way.
        new DirectProcessEngine(StreamingSubsystem.getInstance().getTriggerConfiguration().getTrigger("streamtest.triggers:relay"))
                .sendEvents(new IData[] {new IDataMap("key", "bee", "value", new IDataMap("qty", "1").getIData()).getIData()}, "mockAlias", "orders");
        assertEquals("BEE", new String(storage.getQueue().poll(10, TimeUnit.SECONDS).getKey(), StandardCharsets.UTF_8),
                "a trigger transforms its events and forwards them through wm.server.streaming:forward");
        // An unknown event source name fails the forward even when the event array is empty.
        assertThrows(ServiceException.class, () -> invoke("wm.server.streaming:forward", "connectionAliasName", "mockAlias",
                "eventSourceName", "nothing", "events", new IData[0]));
    }

    @Test
    void directEngineCalculatesOverTimeWindowsAndCollectsCountWindows() throws Exception {
        // totals receives four events, all keyed k, at 0, 15000, 35000 and 65000 ms after a base
        // timestamp, with qty 1, 2, 3 and 10.
        Trigger totals = StreamingSubsystem.getInstance().getTriggerConfiguration().getTrigger("streamtest.triggers:totals");
        DirectProcessEngine engine = new DirectProcessEngine(totals);
        long t = Instant.parse("2026-03-01T10:00:05Z").toEpochMilli();
        IData[] events = new IData[4];
        long[] at = {0, 15000, 35000, 65000};
        int[] qty = {1, 2, 3, 10};
        for (int i = 0; i < 4; i++) {
            // Each event's timestamp goes into its header as epoch milliseconds in string form.
            events[i] = new IDataMap("key", "k", "value", new IDataMap("qty", String.valueOf(qty[i])).getIData(),
                    "header", new IDataMap("timestamp", String.valueOf(t + at[i])).getIData()).getIData();
        }
        engine.sendEvents(events, "mockAlias", "orders");
        // The first calculation must cover qty 1, 2 and 3, giving sum 6 and count 3, so the event
        // at 65000 ms falls outside that window.
        IDataMap out = new IDataMap(svc.take("order_calculations", 10));
        IDataMap calc = new IDataMap(out.getAsIDataArray("order_calculations")[0]);
        assertEquals("order/value/qty", calc.get("element"));
        // Sum and count come back as strings and are compared as parsed doubles.
        assertEquals(6.0, Double.parseDouble(calc.getAsString("sum")));
        assertEquals(3.0, Double.parseDouble(calc.getAsString("count")));

        // pairs collects by count. Of three events its target gets the first two as one array, and
        // nothing more arrives under order.
        new DirectProcessEngine(StreamingSubsystem.getInstance().getTriggerConfiguration().getTrigger("streamtest.triggers:pairs"))
                .sendEvents(new IData[] {events[0], events[1], events[2]}, "mockAlias", "orders");
        IData[] pair = new IDataMap(svc.take("order", 10)).getAsIDataArray("order");
        assertEquals(2, pair.length, "a count window of 2 sends its first two events");
        assertTrue(svc.isEmpty("order"), "the third event waits for the next window");
    }

    @Test
    void aSavedTriggerMakesItsTargetService() throws Exception {
        // The errors trigger's node.ndf is saved again under a new name and package through
        // wm.server.ns:putNode.
        IData node = new IDataXMLCoder().readFromFile(
                home.resolve("packages/StreamTest/ns/streamtest/triggers/errors/node.ndf").toFile());
        IDataUtil.put(node.getCursor(), "node_nsName", "streamtest.gen:orders");
        IDataUtil.put(node.getCursor(), "node_pkg", "StreamTest");
        Service.doInvoke(NSName.create("wm.server.ns:putNode"), node);

        // Saving streamtest.gen:orders must create a flow service
        // streamtest.gen.orders_:event_target with an event input. The saved trigger's invoke
        // target must name that service.
        NSService target = Namespace.getService(NSName.create("streamtest.gen.orders_:event_target"));
        assertEquals("flow", target.getServiceType().getType());
        assertNotNull(target.getSignature().getInput().getFieldByName("event"));
        assertEquals(target.getNSName(), ((InvokeServiceConfig) StreamingSubsystem.getInstance()
                .getTriggerConfiguration().getTrigger("streamtest.gen:orders").getTarget()).getServiceName());
        // The server log must not contain this message code after the save.
        assertFalse(Files.readString(home.resolve("logs/server.log")).contains("ISS.0026.0008C"), "making its target logs no error");
    }

    @Test
    void aCollectThatNamesNoDocumentGivesItsTargetTheWindowsEventsUnderTheLabel() throws Exception {
        // bundles receives two events, a then b; its target gets them as an array under bundle in
        // arrival order, so the second element has key b.
        new DirectProcessEngine(StreamingSubsystem.getInstance().getTriggerConfiguration().getTrigger("streamtest.triggers:bundles"))
                .sendEvents(new IData[] {new IDataMap("key", "a", "value", new IDataMap("qty", "1").getIData()).getIData(),
                        new IDataMap("key", "b", "value", new IDataMap("qty", "2").getIData()).getIData()}, "mockAlias", "orders");
        IData[] bundle = new IDataMap(svc.take("bundle", 10)).getAsIDataArray("bundle");
        assertEquals("b", IDataUtil.getString(bundle[1].getCursor(), "key"));
    }

    @Test
    void aTriggerThatItsValidationRefusesIsRefusedAtItsSave() throws Exception {
        IData node = new IDataXMLCoder().readFromFile(
                home.resolve("packages/StreamTest/ns/streamtest/triggers/errors/node.ndf").toFile());
        // Removes the target step from a copy of the errors trigger and enables it. putNode must
        // then fail with the validation message, and no trigger streamtest.gen:aimless may exist
        // afterwards.
        IDataCursor trigger = IDataUtil.getIData(node.getCursor(), "trigger").getCursor();
        IDataUtil.remove(trigger, "target");
        IDataUtil.put(trigger, "enabled", "true");
        IDataUtil.put(node.getCursor(), "node_nsName", "streamtest.gen:aimless");
        IDataUtil.put(node.getCursor(), "node_pkg", "StreamTest");
        ServiceException e = assertThrows(ServiceException.class, () -> Service.doInvoke(NSName.create("wm.server.ns:putNode"), node));
        assertTrue(e.getMessage().contains("Trigger must contain an 'Invoke' or 'Forward' step."), e.getMessage());
        assertFalse(TriggerFacade.doesTriggerExist("streamtest.gen:aimless"));
    }

    @Test
    void quiesceStopsTheEnabledAliasesAndResumeStartsThem() throws Exception {
        // Takes the first handler registered for streaming connection aliases.
        QuiesceAssetHandler handler = QuiesceModeManager.getInstance().getHandler(AssetType.STREAMING_CONNECTION_ALIAS).get(0);
        // After quiesce mockAlias must be disabled; resume must enable it again, while
        // shippedAlias stays disabled.
        handler.quiesceAssets(null);
        assertFalse(runtime().getConnectionAlias("mockAlias").isEnabled());
        handler.resumeAssets();
        assertTrue(runtime().getConnectionAlias("mockAlias").isEnabled());
        assertFalse(runtime().getConnectionAlias("shippedAlias").isEnabled());
    }

    @Test
    void eventsArePublishedToKafkaInEachPublishMode() throws Exception {
        // One Kafka alias per publish mode, each sending one event keyed by its mode name to topic
        // orders.
        String[] modes = {"asynchronous", "synchronous", "transacted"};
        for (String mode : modes) {
            String alias = "kafka_" + mode;
            // streaming.client.publish.mode selects the mode; auto.offset.reset=earliest lets
            // consumers of this alias read events sent before they subscribed.
            invoke("wm.server.streaming:createConnectionAlias", "name", alias, "type", "Kafka", "package", "StreamTest",
                    "host", kafka.bootstrapServers(), "clientId", alias, "enabled", "false", "other_properties", "streaming.client.publish.mode=" + mode + "\nauto.offset.reset=earliest");
            invoke("wm.server.streaming:addEventSource", "aliasName", alias, "referenceId", "orders", "topicName", "orders",
                    "keyCoder", coder("STRING"), "valueCoder", coder("STRING"));
            invoke("wm.server.streaming:enableConnectionAlias", "name", alias);
            invoke("wm.server.streaming:testConnectionAlias", "name", alias);
            invoke("wm.server.streaming:forward", "connectionAliasName", alias, "eventSourceName", "orders", "events",
                    new IData[] {new IDataMap("key", mode, "value", "sent " + mode).getIData()});
        }
        List<String> keys = new ArrayList<>();
        // read_committed hides records of transactions that were not committed, so the transacted
        // event counts only once it is committed. earliest reads the topic from its start.
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(Map.<String, Object>of("bootstrap.servers", kafka.bootstrapServers(),
                "group.id", "check", "auto.offset.reset", "earliest", "isolation.level", "read_committed"), new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(List.of("orders"));
            long end = System.currentTimeMillis() + 30000;
            // Polls until three records arrive or 30 seconds pass; every value must be sent
            // followed by its key.
            while (keys.size() < modes.length && System.currentTimeMillis() < end) {
                for (ConsumerRecord<String, String> r : consumer.poll(Duration.ofMillis(500))) {
                    keys.add(r.key());
                    assertEquals("sent " + r.key(), r.value());
                }
            }
        }
        // Keys must arrive in send order, which the single partition of orders keeps.
        assertEquals(List.of(modes), keys);

        // the trigger of the asynchronous alias, registered before its alias existed, consumes them too
        List<String> consumed = new ArrayList<>();
        // A second loop of up to 60 seconds takes korder payloads one at a time and keeps the key
        // of each non-null one. The keys must match the send order.
        long end = System.currentTimeMillis() + 60000;
        while (consumed.size() < modes.length && System.currentTimeMillis() < end) {
            IData p = svc.take("korder", 1);
            if (p != null) {
                consumed.add(new IDataMap(p).getAsIDataMap("korder").getAsString("key"));
            }
        }
        assertEquals(List.of(modes), consumed);

        // kafka_down points at port 1 on loopback, where no broker listens in this setup. The 1000
        // ms validation timeout makes test and enable fail quickly, and a failed enable must leave
        // the alias disabled.
        invoke("wm.server.streaming:createConnectionAlias", "name", "kafka_down", "type", "Kafka", "package", "StreamTest",
                "host", "127.0.0.1:1", "clientId", "down", "enabled", "false", "other_properties", "streaming.connection.group.validate.timeout.ms=1000");
        assertThrows(ServiceException.class, () -> invoke("wm.server.streaming:testConnectionAlias", "name", "kafka_down"));
        assertThrows(ServiceException.class, () -> invoke("wm.server.streaming:enableConnectionAlias", "name", "kafka_down"));
        assertFalse(runtime().getConnectionAlias("kafka_down").isEnabled());
    }

    @Test
    void anSslAliasGivesTheKafkaClientThePasswordOfItsKey() throws Exception {
        // Key store KAFKAKS, with store password storepw and key alias client whose key password
        // is keypw.
        ISKeyStoreManager.getInstance().createKeyStore(new IDataMap("keyStoreName", "KAFKAKS", "keyStoreType", "PKCS12",
                "keyStoreLocation", home.resolve("kafka.p12").toString(), "keyStorePassword", "storepw", "keyAliasesAndKeyPasswords",
                new IDataMap("keyAliases", new String[] {"client"}, "keyPasswords", new String[] {"keypw"}).getIData()).getIData());
        // Built directly from IData, not through the services. With SSL and the keystore names
        // set, getConnectionConfig must fill ssl.keystore.password from the store and
        // ssl.key.password from the key alias.
        Map<String, Object> cfg = new KafkaConnectionAlias(new IDataMap("name", "kafka_ssl", "type", "Kafka", "host", "127.0.0.1:1",
                "securityProtocol", "SSL", "keystoreAlias", "KAFKAKS", "keystoreKeyAlias", "client").getIData()).getConnectionConfig();
        assertEquals("storepw", cfg.get("ssl.keystore.password"));
        assertEquals("keypw", cfg.get("ssl.key.password"));
    }

    @Test
    void anAliasOfSeveralSubjectsIsExportedAsOneComponent() throws Exception {
        // Runs export extraction over an empty temp directory and an empty list; mockAlias must
        // yield exactly one ComponentConfig.
        List<ComponentConfig> configs = new StreamingAliasSpecConfigurationDeployerImpl().extractForDynamicVariables()
                .apply(new DeployerExportParams(new FileHandler(Files.createTempDirectory("spec").toFile()), new ArrayList<>()));
        assertEquals(1, configs.stream().filter(c -> "mockAlias".equals(c.getDynamicVariableKey())).count());
    }

    @Test
    void aConnectionCheckRegisteredTwiceStopsAtUnregisterAndStartsAgainAtRegister() throws Exception {
        // Built against the running broker with a 50 ms connection check delay, and never enabled
        // through the services.
        KafkaConnectionAlias alias = new KafkaConnectionAlias(new IDataMap("name", "kafka_check", "type", "Kafka", "package", "StreamTest",
                "clientId", "check", "host", kafka.bootstrapServers(), "other_properties", "streaming.connection.check.delay.ms=50").getIData());
        // Both listener methods are private, so they are reached by reflection with setAccessible.
        Method register = KafkaConnectionAlias.class.getDeclaredMethod("registerExceptionListener");
        Method unregister = KafkaConnectionAlias.class.getDeclaredMethod("unregisterExceptionListener");
        register.setAccessible(true);
        unregister.setAccessible(true);
        try {
            // Registering twice then unregistering once must stop the checking, so after 3 seconds
            // the provider status is still UNKNOWN. Registering again must bring it to RUNNING
            // within 20 seconds, polled every 50 ms.
            register.invoke(alias);
            register.invoke(alias);
            unregister.invoke(alias);
            Thread.sleep(3000);
            assertEquals(ConnectionAlias.ProviderStatus.UNKNOWN, alias.getProviderStatus());
            register.invoke(alias);
            for (long end = System.currentTimeMillis() + 20000; alias.getProviderStatus() != ConnectionAlias.ProviderStatus.RUNNING
                    && System.currentTimeMillis() < end;) {
                Thread.sleep(50);
            }
            assertEquals(ConnectionAlias.ProviderStatus.RUNNING, alias.getProviderStatus());
        } finally {
            // Unregisters and destroys the alias even on failure, so no check keeps running after
            // the test.
            unregister.invoke(alias);
            alias.destroy();
        }
    }

    @Test
    void aForwardWithoutATransformSendsTheEventsToItsTopic() throws Exception {
        // Both topics exist before the alias is created and enabled.
        try (Admin admin = Admin.create(Map.<String, Object>of("bootstrap.servers", kafka.bootstrapServers()))) {
            admin.createTopics(List.of(new NewTopic("fwd_in", 1, (short) 1), new NewTopic("fwd_out", 1, (short) 1))).all().get();
        }
        invoke("wm.server.streaming:createConnectionAlias", "name", "kafka_forward", "type", "Kafka", "package", "StreamTest",
                "host", kafka.bootstrapServers(), "clientId", "kafka_forward", "enabled", "false", "other_properties", "auto.offset.reset=earliest");
        // Event source incoming maps to fwd_in and outgoing to fwd_out.
        for (String[] source : new String[][] {{"incoming", "fwd_in"}, {"outgoing", "fwd_out"}}) {
            invoke("wm.server.streaming:addEventSource", "aliasName", "kafka_forward", "referenceId", source[0], "topicName", source[1],
                    "keyCoder", coder("STRING"), "valueCoder", coder("STRING"));
        }
        invoke("wm.server.streaming:enableConnectionAlias", "name", "kafka_forward");
        // Only incoming is written to. The loop below must then read exactly one record, k1=passed
        // on, from fwd_out within 30 seconds.
        invoke("wm.server.streaming:forward", "connectionAliasName", "kafka_forward", "eventSourceName", "incoming", "events",
                new IData[] {new IDataMap("key", "k1", "value", "passed on").getIData()});
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(Map.<String, Object>of("bootstrap.servers", kafka.bootstrapServers(),
                "group.id", "check_forward", "auto.offset.reset", "earliest"), new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(List.of("fwd_out"));
            List<String> got = new ArrayList<>();
            long end = System.currentTimeMillis() + 30000;
            while (got.isEmpty() && System.currentTimeMillis() < end) {
                consumer.poll(Duration.ofMillis(500)).forEach(r -> got.add(r.key() + "=" + r.value()));
            }
            assertEquals(List.of("k1=passed on"), got);
        }
    }

    @Test
    void aTriggerSuspendedByATransientErrorResumesWhenItsResourceIsAvailable() throws Exception {
        // Waits up to 60 seconds for the JOB event from retries.log to reach svc.retried. The
        // target must have been called at least twice, and the retry trigger must be enabled again
        // afterwards.
        IData retried = svc.retried.poll(60, TimeUnit.SECONDS);
        assertNotNull(retried);
        assertEquals("JOB", new IDataMap(retried).getAsIDataMap("event").get("key"));
        assertTrue(svc.flakyCalls.get() >= 2);
        assertTrue(new TriggerFacade("streamtest.triggers:retry").isEnabled());
    }
}
