/*
 * Builds a server home in a temporary folder and starts an Artemis broker on loopback, then the
 * JMS subsystem on that home. It checks JNDI provider aliases and JMS connection aliases: what
 * startup makes and stores, and the creation, connection, stop, enable and deletion of an alias.
 * It also covers a store into an unreadable file and aliases built from namespace nodes. All tests
 * share one RuntimeConfiguration and one config folder, so each test deletes or stops the alias it
 * connects.
 */
package com.wm.app.b2b.server.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.is.oauth.StartedServer;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jndi.JNDIConfigurationManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The JMS subsystem as the start runs it, on a server home in a temp folder, with a JMS broker
 * on loopback reached through a JNDI provider alias.
 */
class JMSSubsystemTest {

    static EmbeddedActiveMQ broker;
    static Path home;
    static String url;

    @BeforeAll
    static void start() throws Exception {
        // One URL serves as the broker's acceptor, the JNDI provider URL and the connection
        // factory address.
        url = "tcp://127.0.0.1:" + StartedServer.freePort();
        home = Files.createTempDirectory("jms");
        // Resources must be set before the password store is initialised, because init is given
        // its config folder, and before startUp, so that everything the subsystem writes lands in
        // the temporary home.
        Server.setResources(new Resources(home.toFile(), true));
        OutboundPasswordAdministrator.init(Server.getResources().getConfigDir());
        // With persistence and security off, the broker needs no journal on disk and no
        // credentials from its clients.
        broker = new EmbeddedActiveMQ().setConfiguration(new ConfigurationImpl()
                .setPersistenceEnabled(false).setSecurityEnabled(false)
                .addAcceptorConfiguration("tcp", url));
        broker.start();
        JMSSubsystem.getInstance().startUp();
    }

    @AfterAll
    static void stop() throws Exception {
        // The subsystem shuts down before the broker, so connected aliases close while the broker
        // still answers.
        JMSSubsystem.getInstance().shutdown();
        broker.stop();
    }

    static RuntimeConfiguration runtime() {
        return JMSSubsystem.getInstance().getRuntimeConfiguration();
    }

    /**
     * Builds the pipeline that createConnectionAlias takes for an alias over the local_broker JNDI
     * alias. The connection factory is looked up as cf, the client ID is the alias name plus
     * _client, and enabled is passed as the string given.
     */
    static IData alias(String name, String enabled) {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, "aliasName", name);
        IDataUtil.put(c, "clientID", name + "_client");
        IDataUtil.put(c, "jndi_jndiAliasName", "local_broker");
        IDataUtil.put(c, "jndi_connectionFactoryLookupName", "cf");
        IDataUtil.put(c, "enabled", enabled);
        c.destroy();
        return data;
    }

    @Test
    void aliasesAreCreatedStoredConnectedAndDeleted() throws Exception {
        // with no config/jms.cnf the start made the default aliases, disabled, and stored them
        assertTrue(runtime().doesConnectionAliasExist(RuntimeConfiguration.DEFAULT_CONNECTION_ALIAS));
        assertFalse(runtime().getConnectionAlias(RuntimeConfiguration.DEFAULT_CONNECTION_ALIAS).isEnabled());
        // Startup also wrote a properties file for the default JNDI provider.
        assertTrue(new File(home.toFile(), "config/jndi/jndi_DEFAULT_IS_JNDI_PROVIDER.properties").isFile());

        // the JNDI provider alias is made through the wm.server.jndi services; its credential
        // goes to the password store, not to the file
        IData in = IDataFactory.create(new Object[][] {{"jndiAliasName", "local_broker"},
                {"description", "loopback broker"},
                {"initialContextFactory", "org.apache.activemq.artemis.jndi.ActiveMQInitialContextFactory"},
                {"providerURL", url}, {"otherProps", "connectionFactory.cf=" + url},
                {"securityPrincipal", "guest"}, {"securityCredentials", "secret"}});
        // The connectionFactory.cf entry in otherProps makes the Artemis initial context bind a
        // connection factory named cf at the broker URL, which the lookup and the aliases below
        // rely on.
        wm.server.jndi.setJNDIAliasData(in);
        String file = new String(Files.readAllBytes(home.resolve("config/jndi/jndi_local_broker.properties")));
        // The file holds a handle key in place of the credential, and getJNDIConfiguration
        // resolves that key back to the clear value.
        assertTrue(file.contains("jndi_local_broker_credsHandle"));
        assertFalse(file.contains("secret"));
        assertEquals("secret", JNDIConfigurationManager.getInstance().getJNDIConfiguration("local_broker")
                .getProperty("java.naming.security.credentials"));
        IData out = IDataFactory.create(new Object[][] {{"jndiAliasName", "local_broker"}});
        wm.server.jndi.getJNDIAliasData(out);
        IDataCursor oc = out.getCursor();
        // The array holds at least the default provider and local_broker.
        assertTrue(IDataUtil.getIDataArray(oc, "aliasDataAry").length >= 2);
        oc.destroy();
        IData lookup = IDataFactory.create(new Object[][] {{"jndiAliasName", "local_broker"}, {"lookupName", "cf"}});
        // testJNDILookup writes its result, under the key test, into the same pipeline it was
        // given.
        wm.server.jndi.testJNDILookup(lookup);
        IDataCursor lc = lookup.getCursor();
        assertEquals("success", IDataUtil.getString(lc, "test"));
        lc.destroy();

        // Because it is created enabled, the alias connects at once and is written to jms.cnf
        // together with the default alias.
        runtime().createConnectionAlias(0, alias("orders", "true"));
        ConnectionAlias orders = runtime().getConnectionAlias("orders");
        assertTrue(orders.isConnected());
        assertTrue(orders.keepAlive());
        String stored = new String(Files.readAllBytes(home.resolve("config/jms.cnf")));
        assertTrue(stored.contains("orders"));
        assertTrue(stored.contains(RuntimeConfiguration.DEFAULT_CONNECTION_ALIAS));

        // the alias's connection carries messages to the broker and back
        Connection connection = orders.getConnection();
        // receive waits at most five seconds; if nothing arrives it returns null, and the getText
        // call then fails the test instead of hanging.
        try (Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)) {
            Queue queue = session.createQueue("orders.in");
            MessageConsumer consumer = session.createConsumer(queue);
            MessageProducer producer = session.createProducer(queue);
            producer.send(session.createTextMessage("order 1"));
            assertEquals("order 1", ((TextMessage) consumer.receive(5000)).getText());
        }

        // Stopping with true also disables the alias, as the next check shows.
        runtime().stopConnectionAlias("orders", true);
        assertFalse(orders.isConnected());
        assertFalse(orders.isEnabled());
        // Enabling connects the alias again.
        runtime().enableConnectionAlias("orders");
        assertTrue(runtime().getConnectionAlias("orders").isConnected());

        // Deleting disconnects the alias object still held and removes it from the runtime, where
        // a later lookup throws rather than returning null. It also drops the alias from the
        // stored records that getAliasesData reads from the home folder.
        runtime().deleteConnectionAlias("orders");
        assertFalse(orders.isConnected());
        assertFalse(runtime().doesConnectionAliasExist("orders"));
        assertThrows(JMSSubsystemException.class, () -> runtime().getConnectionAlias("orders"));
        IData[] records = JMSSubsystem.getAliasesData(home.toFile());
        assertNotNull(records);
        for (IData r : records) {
            IDataCursor c = r.getCursor();
            assertFalse("orders".equals(IDataUtil.getString(c, "aliasName")));
            c.destroy();
        }
    }

    @Test
    void aJmsCnfThatCannotBeReadIsNotOverwrittenWhenOneAliasIsStored() throws Exception {
        // A separate file with content that cannot be parsed, so the real jms.cnf stays as it is
        // for the other tests.
        File cnf = home.resolve("config/unreadable_jms.cnf").toFile();
        Files.write(cnf.toPath(), "not a configuration".getBytes());
        ConnectionAlias alias = runtime().getConnectionAlias(RuntimeConfiguration.DEFAULT_CONNECTION_ALIAS);
        // Storing one alias with UPDATE into this file throws IOException, and the file is left as
        // it was.
        assertThrows(IOException.class,
                () -> new ConfigurationIO(cnf).storeSingleAliasConfiguration(alias, ConfigurationIO.UPDATE));
        assertEquals("not a configuration", new String(Files.readAllBytes(cnf.toPath())));
    }

    @Test
    void anAliasWhoseConnectionFactoryIsNotFoundStaysDisconnectedWithItsError() throws Exception {
        // A provider with no connectionFactory entry, so the cf lookup on it cannot find a
        // factory.
        Properties jndi = new Properties();
        jndi.setProperty("java.naming.factory.initial", "org.apache.activemq.artemis.jndi.ActiveMQInitialContextFactory");
        jndi.setProperty("java.naming.provider.url", url);
        JNDIConfigurationManager.getInstance().setJNDIConfiguration("no_factory", jndi, "no connection factory");
        IData data = alias("broken", "true");
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, "jndi_jndiAliasName", "no_factory");
        c.destroy();
        // Creation does not throw: the failure is kept on the alias as its last error, and the
        // alias holds no connection.
        runtime().createConnectionAlias(0, data);
        ConnectionAlias broken = runtime().getConnectionAlias("broken");
        assertFalse(broken.isConnected());
        assertNotNull(broken.getLastError());
        assertNull(broken.getConnection());
        // Deleted so that it stays neither in the runtime nor in jms.cnf for the other tests.
        runtime().deleteConnectionAlias("broken");
    }

    @Test
    void aPackagesJndiConnectionNodeBecomesAStartedAlias() throws Exception {
        // the node as a package's node.ndf holds it: its own JNDI settings under connectionDetails
        IData details = IDataFactory.create(new Object[][] {{"aliasName", "jmstest.aliases:orders"},
                {"associationType", "2"}, {"enabled", "true"}, {"clientID", "node_client"},
                {"initialContextFactory", "org.apache.activemq.artemis.jndi.ActiveMQInitialContextFactory"},
                {"providerURL", url}, {"otherProps", "connectionFactory.nodecf=" + url},
                {"jndi_connectionFactoryLookupName", "nodecf"}});
        // The node subtype selects the JNDI alias kind, which the instanceof check confirms, and
        // node_pkg and node_nsName tie the alias to a package node.
        IData node = IDataFactory.create(new Object[][] {{"node_type", "connectionConfiguration"},
                {"node_subtype", JMSJNDIConnectionAliasData.SUB_TYPE}, {"node_nsName", "jmstest.aliases:orders"},
                {"node_pkg", "JMSTest"}, {"connectionDetails", details}});
        // This overload builds the alias from a node in the current namespace rather than from a
        // pipeline, and it connects the alias because its details say enabled.
        runtime().createConnectionAlias(ConnectionDataNode.create(Namespace.current(), node));
        ConnectionAlias alias = runtime().getConnectionAlias("jmstest.aliases:orders");
        assertTrue(alias instanceof JMSJNDIConnectionAlias);
        assertTrue(alias.isConnected());
        assertNotNull(alias.getConnectionDataNode());
        // Stopped rather than deleted, so it leaves no open connection to the broker.
        alias.stopConnection();
    }

    @Test
    void aJndiNodeAliasWithoutAFolderIsRefusedAndNothingIsWritten() throws Exception {
        // The Default package folder exists and the package is registered, so the refusal below
        // can only come from the alias name, which has no folder part, unlike
        // jmstest.aliases:orders above.
        Files.createDirectories(home.resolve("packages/Default"));
        Namespace.current().addPackage(new com.wm.app.b2b.server.Package("Default"));
        IData data = IDataFactory.create(new Object[][] {{"aliasName", "noFolder"}, {"package", "Default"},
                {"enabled", "true"}, {"clientID", "noFolder_client"},
                {"initialContextFactory", "org.apache.activemq.artemis.jndi.ActiveMQInitialContextFactory"},
                {"providerURL", url}, {"otherProps", "connectionFactory.cf=" + url},
                {"jndi_connectionFactoryLookupName", "cf"}});
        // With a package given and a first argument of 2, the call throws JMSSubsystemException,
        // and its message gives the reason.
        JMSSubsystemException e = assertThrows(JMSSubsystemException.class, () -> runtime().createConnectionAlias(2, data));
        assertTrue(e.getMessage().contains("needs a folder"), e.getMessage());
        assertFalse(runtime().doesConnectionAliasExist("noFolder"));
        // Nothing was written anywhere: there is no ns folder in the package, no namespace node
        // and no jms.cnf entry.
        assertFalse(Files.exists(home.resolve("packages/Default/ns/noFolder")));
        assertNull(Namespace.current().getNode(NSName.create("noFolder")));
        assertFalse(new String(Files.readAllBytes(home.resolve("config/jms.cnf"))).contains("noFolder"));
    }
}
