package com.wm.app.b2b.server.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.is.oauth.StartedServer;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.jms.consumer.JMSTriggerFacade;
import com.wm.app.b2b.server.jms.consumer.JMSTriggerResourceMonitor;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.Values;

import java.io.File;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipFile;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;

import msgtest.MsgServer;
import msgtest.orders;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A JMS trigger of a package (MsgTest), started when its transacted alias connects to a broker on
 * loopback, consuming with continuous execution on: a service that fails rolls its message back,
 * and the broker delivers it again; a service that succeeds commits its message. A transient error
 * suspends the trigger until its node's resource monitoring service reports the resource back; a
 * node that is not enabled is not started. The service runs as the node's execute user, whose
 * ACLs are checked: a service they refuse does not run, and its message is rolled back. A
 * concurrent trigger runs up to its threads at once, each message once. Its package disabled, a
 * trigger leaves its messages on the queue until the enable, and reloads keep it one set of consumers;
 * saved over its old node, it runs one set, with its new settings. A topic trigger whose destination
 * names a durable subscriber runs, once started again, what was published while it was stopped.
 * A tenant's monitoring service runs with the tenant's administrators for its call only.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JMSTriggerTest {

    static EmbeddedActiveMQ broker;
    static String url;

    @BeforeAll
    static void start() throws Exception {
        url = "tcp://127.0.0.1:" + StartedServer.freePort();
        broker = new EmbeddedActiveMQ().setConfiguration(new ConfigurationImpl()
                .setPersistenceEnabled(false).setSecurityEnabled(false)
                .addAcceptorConfiguration("tcp", url));
        broker.start();
        Path home = MsgServer.home(false, "watt.beta.jms.trigger.caching.enableContinuousConsumer=true\n"
                + "watt.server.jms.trigger.caching.pollingInterval=100\n"
                + "watt.server.jms.trigger.monitoringInterval=1\n");
        StartedServer.writeNode(home.resolve("packages/MsgTest/ns/msgtest/offOrder"), new Values(new Object[][] {
                {"node_type", "trigger"}, {"trigger_type", "jms-trigger"}, {"aliasName", "orders"}, {"enabled", "false"},
                {"destinations", new Values[] {new Values(new Object[][] {{"destinationName", "orders.off"}, {"destinationType", "QUEUE"}})}}}));
        StartedServer.writeNode(home.resolve("packages/MsgTest/ns/msgtest/onJobs"), new Values(new Object[][] {
                {"node_type", "trigger"}, {"trigger_type", "jms-trigger"}, {"aliasName", "orders"}, {"maxConcurrentThreads", "4"},
                {"destinations", new Values[] {new Values(new Object[][] {{"destinationName", "orders.jobs"}, {"destinationType", "QUEUE"}})}},
                {"routingRules", new Values[] {new Values(new Object[][] {{"name", "all"}, {"serviceName", "msgtest.orders:busy"}})}}}));
        StartedServer.start(home);
        MsgServer.addDeveloper();
    }

    @AfterAll
    static void stop() throws Exception {
        StartedServer.stop();
        broker.stop();
    }

    @Test
    @Order(1)
    void triggerCommitsWhatItsServiceTookAndRollsBackWhatFailed() throws Exception {
        InvokeState.setCurrentState(new InvokeState());
        InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
        IData jndi = IDataFactory.create(new Object[][] {{"jndiAliasName", "local_broker"}, {"description", "loopback broker"},
                {"initialContextFactory", "org.apache.activemq.artemis.jndi.ActiveMQInitialContextFactory"},
                {"providerURL", url}, {"otherProps", "connectionFactory.cf=" + url}});
        wm.server.jndi.setJNDIAliasData(jndi);
        RuntimeConfiguration runtime = JMSSubsystem.getInstance().getRuntimeConfiguration();
        runtime.createConnectionAlias(0, IDataFactory.create(new Object[][] {{"aliasName", "orders"},
                {"jndi_jndiAliasName", "local_broker"}, {"jndi_connectionFactoryLookupName", "cf"},
                {"transactionType", "1"}, {"clientID", "isB"}, {"enabled", "true"}}));
        // the trigger, registered when its package loaded, starts as its alias connects
        JMSTrigger trigger = (JMSTrigger) Namespace.current().getNode(NSName.create("msgtest:onOrder"));
        assertTrue(trigger.isConsumerStarted());

        Connection connection = runtime.getConnectionAlias("orders").getConnection();
        try (Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)) {
            MessageProducer producer = session.createProducer(session.createQueue("orders.in"));
            producer.send(session.createTextMessage("fail-once"));
            producer.send(session.createTextMessage("second"));
            StartedServer.waitUntil(() -> orders.taken.size() >= 3, 20000);
            trigger.stopConsumer();
            // the trigger runs two at once (its node's maxConcurrentThreads), so "second" may come before the redelivery
            assertEquals(Arrays.asList("fail-once", "fail-once+redelivered", "second"), orders.taken.stream().sorted().toList());
            // as the execute user of the node
            assertEquals("Developer", orders.takenAs);
            // both were committed: nothing is left on the queue
            connection.start();
            assertNull(session.createConsumer(session.createQueue("orders.in")).receive(500));
        }
    }

    @Test
    @Order(2)
    void transientErrorSuspendsTheTriggerUntilItsMonitoringServiceReportsTheResourceBack() throws Exception {
        JMSTrigger trigger = (JMSTrigger) Namespace.current().getNode(NSName.create("msgtest:onOrder"));
        trigger.register();
        JMSTriggerFacade facade = new JMSTriggerFacade(trigger);
        Connection connection = JMSSubsystem.getInstance().getRuntimeConfiguration().getConnectionAlias("orders").getConnection();
        try (Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)) {
            session.createProducer(session.createQueue("orders.in")).send(session.createTextMessage("transient-once"));
        }
        StartedServer.waitUntil(() -> facade.getState() == JMSTriggerFacade.STATE_SUSPENDED, 10000);
        assertEquals(JMSTriggerFacade.STATE_SUSPENDED, facade.getState());
        orders.resourceBack = true;
        // the redelivery may reach the trigger's other consumer, which was already receiving, before it resumes
        StartedServer.waitUntil(() -> orders.taken.contains("transient-once+redelivered")
                && facade.getState() == JMSTriggerFacade.STATE_ENABLED, 20000);
        assertTrue(orders.taken.contains("transient-once+redelivered"));
        assertEquals(JMSTriggerFacade.STATE_ENABLED, facade.getState());
        trigger.stopConsumer();

        // the node's settings: a disabled trigger is not started, and the diagnostics show each
        JMSTrigger off = (JMSTrigger) Namespace.current().getNode(NSName.create("msgtest:offOrder"));
        assertFalse(off.isConsumerStarted());
        StartedServer.asAdministrator();
        IDataMap out = StartedServer.invoke("wm.server.admin:getDiagnosticData");
        ((java.io.InputStream) out.get("$diag_zipstream")).close();
        try (ZipFile zip = new ZipFile(new File(Server.getLogDir(), out.getAsString("$diag_filename")))) {
            String info = new String(zip.getInputStream(zip.getEntry("config/JMSTriggersInfo.txt")).readAllBytes());
            assertTrue(info.contains("Trigger Name: msgtest:offOrder\n  Alias Name: orders\n  Trigger Type: Standard\n"
                    + "  General: \n    Enabled: false"), info);
            for (String line : new String[] {"Prefetch Size: 5", "Processing Mode: Concurrent", "Max Concurrent Threads: 2",
                    "Resource Monitoring Service: msgtest.orders:available"}) {
                assertTrue(info.contains(line), line);
            }
        }
    }

    @Test
    @Order(3)
    void serviceTheExecuteUsersAclsRefuseDoesNotRun() throws Exception {
        JMSTrigger trigger = (JMSTrigger) Namespace.current().getNode(NSName.create("msgtest:onOrder"));
        int before = orders.taken.size();
        // only Administrators may run take; Developer, onOrder's execute user, is in Everybody only
        ACLManager.setAclGroup("msgtest.orders:take", "Administrators");
        try {
            trigger.register();
            Connection connection = JMSSubsystem.getInstance().getRuntimeConfiguration().getConnectionAlias("orders").getConnection();
            try (Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)) {
                session.createProducer(session.createQueue("orders.in")).send(session.createTextMessage("refused"));
            }
            String failed = "JMS trigger msgtest:onOrder failed to process message: com.wm.app.b2b.server.AccessException";
            StartedServer.waitUntil(() -> orders.taken.size() > before || MsgServer.logged(failed), 10000);
            trigger.stopConsumer();
            assertEquals(before, orders.taken.size());
            assertTrue(MsgServer.logged(failed));
        } finally {
            ACLManager.setAclGroup("msgtest.orders:take", null);
        }
    }

    @Test
    @Order(4)
    void concurrentTriggerRunsUpToItsThreadsAtOnceAndEachMessageOnce() throws Exception {
        JMSTrigger trigger = (JMSTrigger) Namespace.current().getNode(NSName.create("msgtest:onJobs"));
        JMSTriggerFacade facade = new JMSTriggerFacade(trigger);
        assertTrue(facade.isConcurrent());
        assertEquals(4, facade.getMaxConcurrentThreads());
        Connection connection = JMSSubsystem.getInstance().getRuntimeConfiguration().getConnectionAlias("orders").getConnection();
        try (Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)) {
            MessageProducer producer = session.createProducer(session.createQueue("orders.jobs"));
            for (int i = 0; i < 16; i++) {
                producer.send(session.createTextMessage("job " + i));
            }
        }
        StartedServer.waitUntil(() -> orders.busyAs.size() >= 16, 20000);
        Thread.sleep(1000);
        trigger.stopConsumer();
        assertEquals(16, orders.busyAs.size());
        assertEquals(4, orders.mostRunning.get());
    }

    @Test
    @Order(5)
    void triggerOfADisabledPackageLeavesItsMessagesUntilEnabledAndAReloadKeepsOneSetOfConsumers() throws Exception {
        ((JMSTrigger) Namespace.current().getNode(NSName.create("msgtest:onJobs"))).register();
        int before = orders.busyAs.size();
        StartedServer.asAdministrator();
        StartedServer.invoke("wm.server.packages:packageDisable", "package", "MsgTest");
        Connection connection = JMSSubsystem.getInstance().getRuntimeConfiguration().getConnectionAlias("orders").getConnection();
        try (Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)) {
            MessageProducer producer = session.createProducer(session.createQueue("orders.jobs"));
            for (int i = 0; i < 8; i++) {
                producer.send(session.createTextMessage("waiting " + i));
            }
        }
        Thread.sleep(1500);
        StartedServer.invoke("wm.server.packages:packageEnable", "package", "MsgTest");
        StartedServer.waitUntil(() -> orders.busyAs.size() >= before + 8, 20000);
        assertEquals(before + 8, orders.busyAs.size());
        StartedServer.invoke("wm.server.packages:packageReload", "package", "MsgTest");
        StartedServer.invoke("wm.server.packages:packageReload", "package", "MsgTest");
        // the trigger's consumer threads: one for each of its 4 threads, as after its first load
        assertEquals(4, Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getName().equals("JMS Trigger msgtest:onJobs")).count());
    }

    @Test
    @Order(6)
    void triggerSavedOverItsOldSelfRunsOneSetOfConsumersWithItsNewSettings() throws Exception {
        StartedServer.asAdministrator();
        StartedServer.invoke("wm.server.ns:putNode", "node_nsName", "msgtest:onJobs", "node_pkg", "MsgTest",
                "node_type", "trigger", "trigger_type", "jms-trigger", "aliasName", "orders", "maxConcurrentThreads", "2",
                "destinations", new Values[] {new Values(new Object[][] {{"destinationName", "orders.jobs"}, {"destinationType", "QUEUE"}})},
                "routingRules", new Values[] {new Values(new Object[][] {{"name", "all"}, {"serviceName", "msgtest.orders:busy"}})});
        // the old node's 4 consumers stopped; the new node runs its 2
        assertEquals(2, Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getName().equals("JMS Trigger msgtest:onJobs")).count());
    }

    @Test
    @Order(7)
    void topicTriggerWithADurableSubscriberNameRunsWhatWasPublishedWhileItWasStopped() throws Exception {
        StartedServer.asAdministrator();
        StartedServer.invoke("wm.server.ns:putNode", "node_nsName", "msgtest:onNews", "node_pkg", "MsgTest",
                "node_type", "trigger", "trigger_type", "jms-trigger", "aliasName", "orders", "destinations", new Values[] {new Values(
                        new Object[][] {{"destinationName", "s.news"}, {"destinationType", "TOPIC"}, {"durableSubscriberName", "dsB"}})},
                "routingRules", new Values[] {new Values(new Object[][] {{"name", "all"}, {"serviceName", "msgtest.orders:take"}})});
        JMSTrigger trigger = (JMSTrigger) Namespace.current().getNode(NSName.create("msgtest:onNews"));
        assertTrue(trigger.isConsumerStarted());
        trigger.stopConsumer();
        Connection connection = JMSSubsystem.getInstance().getRuntimeConfiguration().getConnectionAlias("orders").getConnection();
        try (Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)) {
            MessageProducer producer = session.createProducer(session.createTopic("s.news"));
            for (String news : new String[] {"n4", "n5", "n6"}) {
                producer.send(session.createTextMessage(news));
            }
        }
        // started again, it runs what its subscription kept meanwhile
        trigger.register();
        StartedServer.waitUntil(() -> orders.taken.containsAll(Arrays.asList("n4", "n5", "n6")), 10000);
        assertTrue(orders.taken.containsAll(Arrays.asList("n4", "n5", "n6")), orders.taken.toString());
    }

    @Test
    @Order(8)
    void monitoringServiceOfATenantRunsWithTheTenantsAdministratorsOnlyForItsCall() throws Exception {
        JMSTriggerFacade.register("msgtest:onTenant");
        JMSTriggerFacade facade = new JMSTriggerFacade("msgtest:onTenant");
        facade.setResourceMonitoringSvcName(NSName.create("fld_t1_stage00.projects.p.integrations:check"));
        Config.setProperty("watt.server.iLive", "true");
        try {
            JMSTriggerResourceMonitor.getInstance().addTrigger(facade);
            // the monitor made the tenant's ACL for the call, and the trigger user left its group again
            StartedServer.waitUntil(() -> ACLManager.getGroup("t1_stage00_IntegrationLiveTenantExecutors") != null
                    && !UserManager.getUser("Administrator").hasMember("t1_stage00_Administrator"), 10000);
            assertNotNull(ACLManager.getGroup("t1_stage00_IntegrationLiveTenantExecutors"));
            assertFalse(UserManager.getUser("Administrator").hasMember("t1_stage00_Administrator"));
        } finally {
            JMSTriggerResourceMonitor.getInstance().removeTrigger(facade);
            Config.setProperty("watt.server.iLive", (String) null);
        }
    }
}
