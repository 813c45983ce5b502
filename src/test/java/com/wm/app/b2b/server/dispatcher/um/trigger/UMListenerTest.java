/*
 * Builds a server home with messaging.cnf and dispatch.cnf. messaging.cnf declares two UM aliases
 * on one realm: the default IS_UM_CONNECTION with prefix IS_TEST, and IS_UM_SHARED with the shared
 * prefix IS_SHARED. It also declares a Broker alias, whose endpoint dispatch.cnf gives. Trigger
 * nodes go into package MsgTest, next to a VDocs package whose document type has no channel. An
 * admin session creates the Order and Job channels before the start, so the triggers can subscribe
 * when their package loads. Tests publish events and watch the static lists in msgtest.orders and
 * server.log. All tests share one server, session and channels, so the lists grow and each test
 * reads a baseline.
 */
package com.wm.app.b2b.server.dispatcher.um.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pcbsys.nirvana.client.nChannel;
import com.pcbsys.nirvana.client.nChannelAttributes;
import com.pcbsys.nirvana.client.nConsumeEvent;
import com.pcbsys.nirvana.client.nNameDoesNotExistException;
import com.pcbsys.nirvana.client.nSession;
import com.pcbsys.nirvana.client.nSessionAttributes;
import com.pcbsys.nirvana.client.nSessionFactory;
import com.talrero.is.oauth.StartedServer;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerFacade;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.wmmessaging.BrokerConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.regex.Pattern;

import msgtest.MsgServer;
import msgtest.orders;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A package's messaging-realm trigger node, read with its conditions at package load, on the
 * default alias the start loads from config/messaging.cnf: it subscribes a serial named object on
 * its document type's channel, runs its service for each event (an event whose service fails
 * transiently comes again first), and unregistering it with its subscription deletes the named
 * object. A trigger whose node allows several threads subscribes a shared named object and runs
 * no more at once, as the node's execute user, whose ACLs are checked: a service they refuse does
 * not run, and its event fails. A trigger that cannot subscribe yet is tried once at each load of
 * document types, keeping its error. A Broker alias reports the Broker connection of its settings,
 * from the start on.
 */
class UMListenerTest {

    /**
     * Both UM aliases and the admin session use this realm.
     */
    static final String REALM = "nsp://127.0.0.1:9000";

    static nSession admin;
    static nChannel channel;
    static nChannel jobs;

    @BeforeAll
    static void start() throws Exception {
        Path home = MsgServer.home(false, "");
        // Three aliases; defaultAlias makes IS_UM_CONNECTION the one triggers without their own
        // alias use.
        new IDataXMLCoder().writeToFile(home.resolve("config/messaging.cnf").toFile(), new IDataMap("Configuration",
                new com.wm.data.IData[] {new IDataMap("aliasName", "IS_UM_CONNECTION", "type", "UM", "um_rname", REALM,
                        "clientPrefix", "IS_TEST", "enabled", "true").getIData(), new IDataMap("aliasName", "IS_UM_SHARED",
                        "type", "UM", "um_rname", REALM, "clientPrefix", "IS_SHARED", "isClientPrefixShared", "true",
                        "enabled", "true").getIData(), new IDataMap("aliasName", "IS_BROKER_CONNECTION", "type", "BROKER")
                        .getIData()}, "defaultAlias", "IS_UM_CONNECTION").getIData());
        // BROKERCONFIGURATION plus a default endpoint with host:port and name; these are the
        // settings the Broker alias reports its connection from.
        new IDataXMLCoder().writeToFile(home.resolve("config/dispatch.cnf").toFile(), new IDataMap("BROKERCONFIGURATION", "true",
                "BROKERTRANSPORTFACTORY", new IDataMap("ENDPOINTS", new IDataMap("DEFAULT_ENDPOINT", new IDataMap(
                        "brokerHost", "127.0.0.1:6849", "brokerName", "Broker #1").getIData()).getIData()).getIData()).getIData());
        // the package's trigger node, with a condition on the document type whose channel the realm has
        Values condition = new Values(new Object[][] {{"name", "orders"}, {"serviceName", "msgtest.orders:onDoc"},
                {"messageTypeFilterPairs", new Values[] {new Values(new Object[][] {{"messageType", "msgtest.docs:Order"}})}}});
        // Written as a node file under the package's ns folder; without maxConcurrentThreads this
        // trigger is the serial one.
        StartedServer.writeNode(home.resolve("packages/MsgTest/ns/msgtest/onDoc"), new Values(new Object[][] {
                {"node_type", "trigger"}, {"trigger_type", "broker-trigger"}, {"conditions", new Values[] {condition}}}));
        // a concurrent trigger on it, whose service takes any document
        Values any = new Values(new Object[][] {{"name", "any"}, {"serviceName", "msgtest.orders:available"},
                {"messageTypeFilterPairs", condition.getValuesArray("messageTypeFilterPairs")}});
        StartedServer.writeNode(home.resolve("packages/MsgTest/ns/msgtest/onDocConcurrent"), new Values(new Object[][] {
                {"node_type", "trigger"}, {"trigger_type", "broker-trigger"}, {"maxConcurrentThreads", "4"},
                {"conditions", new Values[] {any}}}));
        // onJob listens on the Job channel with four threads and runs its service as Developer.
        Values job = new Values(new Object[][] {{"name", "jobs"}, {"serviceName", "msgtest.orders:busy"}, {"messageTypeFilterPairs",
                new Values[] {new Values(new Object[][] {{"messageType", "msgtest.docs:Job"}})}}});
        StartedServer.writeNode(home.resolve("packages/MsgTest/ns/msgtest/onJob"), new Values(new Object[][] {
                {"node_type", "trigger"}, {"trigger_type", "broker-trigger"}, {"maxConcurrentThreads", "4"},
                {"executeUser", "Developer"}, {"conditions", new Values[] {job}}}));
        // a package of ours with two triggers on a document type of VDocs whose channel the realm does not have
        Files.createDirectories(home.resolve("packages/VDocs/ns/vdocs/docs/Order"));
        Files.copy(home.resolve("packages/MsgTest/manifest.v3"), home.resolve("packages/VDocs/manifest.v3"));
        Files.writeString(home.resolve("packages/VDocs/ns/vdocs/docs/Order/node.ndf"), Files.readString(home.resolve(
                "packages/MsgTest/ns/msgtest/docs/Order/node.ndf")).replace("msgtest::docs", "vdocs::docs"));
        Values vdoc = new Values(new Object[][] {{"name", "vdoc"}, {"serviceName", "msgtest.orders:available"},
                {"messageTypeFilterPairs", new Values[] {new Values(new Object[][] {{"messageType", "vdocs.docs:Order"}})}}});
        // Two triggers, one serial and one concurrent, on vdocs.docs:Order; no channel is created
        // for it, so neither can subscribe.
        StartedServer.writeNode(home.resolve("packages/MsgTest/ns/msgtest/vdocs/onVDoc"), new Values(new Object[][] {
                {"node_type", "trigger"}, {"trigger_type", "broker-trigger"}, {"conditions", new Values[] {vdoc}}}));
        StartedServer.writeNode(home.resolve("packages/MsgTest/ns/msgtest/vdocs/onVDocConcurrent"), new Values(new Object[][] {
                {"node_type", "trigger"}, {"trigger_type", "broker-trigger"}, {"maxConcurrentThreads", "4"},
                {"conditions", new Values[] {vdoc}}}));
        // The session is initialised before channels are made; channel names come from
        // UMChannelFilterPair.channelName for each document type.
        admin = nSessionFactory.create(new nSessionAttributes(REALM, 0), null);
        admin.init();
        channel = admin.createChannel(new nChannelAttributes(UMChannelFilterPair.channelName("msgtest.docs:Order")));
        jobs = admin.createChannel(new nChannelAttributes(UMChannelFilterPair.channelName("msgtest.docs:Job")));
        // The start follows channel creation so that triggers subscribe at load; the Developer
        // user is added once the server runs.
        StartedServer.start(home);
        MsgServer.addDeveloper();
    }

    @AfterAll
    static void stop() throws Exception {
        // The admin session is closed before the server stops.
        admin.close();
        StartedServer.stop();
    }

    @Test
    void triggerRunsItsServiceForEachEventAndUnsubscribes() throws Exception {
        UMConnectionAlias alias = (UMConnectionAlias) DispatchFacade.getRuntimeConfiguration().getConnectionAlias("IS_UM_CONNECTION");
        assertTrue(alias.isConnected());
        // the UM aliases health indicator's report
        StartedServer.asAdministrator();
        // The report's first entry is expected to be IS_UM_CONNECTION, enabled and connected.
        IDataMap report = new IDataMap(StartedServer.invoke("wm.server.messaging:getConnectionAliasReport", "type", "UM")
                .getAsIDataArray("aliasDataList")[0]);
        assertEquals("IS_UM_CONNECTION true true", report.getAsString("aliasName") + " " + report.getAsString("enabled")
                + " " + report.getAsString("connected"));
        // loaded with its package, the trigger subscribed on the default alias, a connected realm
        Trigger trigger = (Trigger) Namespace.current().getNode(NSName.create("msgtest:onDoc"));
        // hasConsumer shows the trigger subscribed while its package loaded.
        assertTrue(trigger.hasConsumer());

        IDataBinCoder coder = new IDataBinCoder();
        // Event 1 carries retry=true. The expected list 1, 1, 2 means event 1 ran twice before
        // event 2 ran once.
        channel.publish(new nConsumeEvent("order", coder.encodeToBytes(new IDataMap("id", "1", "retry", "true").getIData())));
        channel.publish(new nConsumeEvent("order", coder.encodeToBytes(new IDataMap("id", "2").getIData())));
        // The wait stops at three entries or after 20000 ms; the exact comparison then catches any
        // extra run.
        StartedServer.waitUntil(() -> orders.docs.size() >= 3, 20000);
        assertEquals(Arrays.asList("1", "1", "2"), orders.docs);

        // With true the subscription goes too, so the named object IS_TEST_msgtest_onDoc, made of
        // the alias prefix and the trigger name, no longer exists.
        TriggerManager.getDefault().unregisterTrigger(trigger, true);
        assertThrows(nNameDoesNotExistException.class, () -> channel.getDurableManager().get("IS_TEST_msgtest_onDoc"));
    }

    @Test
    void concurrentTriggerSubscribesASharedNamedObjectWithTheThreadsOfItsNode() throws Exception {
        // The concurrent trigger's named object, under the same prefix, is not serial.
        assertFalse(channel.getDurableManager().get("IS_TEST_msgtest_onDocConcurrent").isSerial());
        TriggerFacade facade = new TriggerFacade("msgtest:onDocConcurrent");
        assertEquals("IS_UM_CONNECTION", facade.getConnectionAliasDisplayValue());
        assertEquals(4, facade.getMaxConcurrentThreads());
    }

    @Test
    void aliasWithASharedClientPrefixKeepsTheNamedObjectOtherServersShare() throws Exception {
        UMConnectionAlias shared = (UMConnectionAlias) DispatchFacade.getRuntimeConfiguration().getConnectionAlias("IS_UM_SHARED");
        assertEquals("true", new IDataMap(shared.getAsData(false)).getAsString("isClientPrefixShared"));
        // A listener built by hand on the shared alias for onDoc; after start and unsubscribe the
        // named object IS_SHARED_msgtest_onDoc must still exist.
        UMListener listener = new UMListener(shared, (Trigger) Namespace.current().getNode(NSName.create("msgtest:onDoc")),
                ControlledTriggerSvcThreadPool.getInstance());
        listener.start();
        listener.unsubscribe();
        assertEquals("IS_SHARED_msgtest_onDoc", channel.getDurableManager().get("IS_SHARED_msgtest_onDoc").getName());
        // Stopped last, with a 1000 ms limit, after the shared object has been checked.
        listener.stop(1000);
    }

    @Test
    void concurrentTriggerRunsNoMoreAtOnceThanTheThreadsOfItsNodeAsItsExecuteUser() throws Exception {
        // busyAs grows across tests, so only entries after this size belong to this test.
        int before = orders.busyAs.size();
        // Eight jobs against four threads: the peak in mostRunning must reach exactly 4, which
        // checks both the limit and that it was used.
        for (int i = 0; i < 8; i++) {
            jobs.publish(new nConsumeEvent("job", new IDataBinCoder().encodeToBytes(new IDataMap("id", "" + i).getIData())));
        }
        StartedServer.waitUntil(() -> orders.busyAs.size() >= before + 8, 20000);
        assertEquals(4, orders.mostRunning.get());
        // busyAs records the user of each run; the first new entry must be Developer, onJob's
        // execute user.
        assertEquals("Developer", orders.busyAs.get(before));
    }

    @Test
    void eventForATriggerWhoseExecutionIsSuspendedIsKeptUntilItResumes() throws Exception {
        Trigger onJob = (Trigger) Namespace.current().getNode(NSName.create("msgtest:onJob"));
        int before = orders.busyAs.size();
        // With execution suspended, one second passes with no new run. The finally block turns
        // execution back on so other tests are not held, and the held event must then run exactly
        // once.
        onJob.setExecuteEnabled(false);
        try {
            jobs.publish(new nConsumeEvent("job", new IDataBinCoder().encodeToBytes(new IDataMap("id", "held").getIData())));
            Thread.sleep(1000);
            assertEquals(before, orders.busyAs.size());
        } finally {
            onJob.setExecuteEnabled(true);
        }
        StartedServer.waitUntil(() -> orders.busyAs.size() > before, 10000);
        assertEquals(before + 1, orders.busyAs.size());
    }

    @Test
    void serviceTheExecuteUsersAclsRefuseDoesNotRunAndTheEventFails() throws Exception {
        int before = orders.busyAs.size();
        // only Administrators may run busy; Developer, onJob's execute user, is in Everybody only
        ACLManager.setAclGroup("msgtest.orders:busy", "Administrators");
        try {
            // publish returns the event id, which the expected log line includes.
            long id = jobs.publish(new nConsumeEvent("job", new IDataBinCoder().encodeToBytes(new IDataMap("id", "x").getIData())));
            String failed = "trigger msgtest:onJob failed on event " + id + ": com.wm.app.b2b.server.AccessException";
            // The wait ends on either outcome, so a service that ran anyway fails the next
            // assertion rather than timing out.
            StartedServer.waitUntil(() -> orders.busyAs.size() > before || MsgServer.logged(failed), 10000);
            assertEquals(before, orders.busyAs.size());
            assertTrue(MsgServer.logged(failed));
        } finally {
            // Setting the ACL to null undoes the Administrators restriction for later tests.
            ACLManager.setAclGroup("msgtest.orders:busy", null);
        }
    }

    @Test
    void triggersThatCannotSubscribeAreTriedOnceAtEachLoadOfDocumentTypesAndKeepTheirError() throws Exception {
        // each reload of VDocs, a package of publishable document types, tries each trigger once more
        for (int load = 0; load < 2; load++) {
            // assertTimeoutPreemptively runs the lambda on another thread, so asAdministrator is
            // called inside it; a reload that takes over 20 seconds fails the test.
            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
                StartedServer.asAdministrator();
                StartedServer.invoke("wm.server.packages:packageReload", "package", "VDocs");
            });
        }
        for (String trigger : new String[] {"msgtest.vdocs:onVDoc", "msgtest.vdocs:onVDocConcurrent"}) {
            String failed = "trigger " + trigger + " did not subscribe";
            // Each trigger must log its failure exactly three times: once at the start and once at
            // each of the two reloads. The wait allows for log lag.
            StartedServer.waitUntil(() -> logged(failed) >= 3, 10000);
            // at the start, then at each reload
            assertEquals(3, logged(failed));
        }
    }

    /**
     * Counts literal occurrences: the limit -1 keeps trailing empty pieces, so "a X b X" split on
     * X gives three pieces, and 3 - 1 = 2.
     */
    private static int logged(String text) throws Exception {
        return Files.readString(new File(Server.getLogDir(), "server.log").toPath()).split(Pattern.quote(text), -1).length - 1;
    }

    @Test
    void brokerAliasReportsTheConnectionOfItsSettingsFromTheStart() throws Exception {
        StartedServer.asAdministrator();
        // The Broker alias reports a connection from its dispatch.cnf settings as soon as the
        // server has started.
        assertEquals("true", brokerConnected());
        // new settings without a host: the Broker can't be reached
        ((BrokerConnectionAlias) DispatchFacade.getRuntimeConfiguration().getConnectionAlias("IS_BROKER_CONNECTION"))
                .setBrokerSettingsFromData(IDataFactory.create(new Object[][] {{"BROKERCONFIGURATION", "true"}}));
        // After new settings with no endpoint host, the same report must say the Broker is not
        // connected.
        assertEquals("false", brokerConnected());
    }

    /**
     * Reads "connected" from the first entry of the BROKER report, the only Broker alias
     * configured.
     */
    private static String brokerConnected() throws Exception {
        return new IDataMap(StartedServer.invoke("wm.server.messaging:getConnectionAliasReport", "type", "BROKER")
                .getAsIDataArray("aliasDataList")[0]).getAsString("connected");
    }
}
