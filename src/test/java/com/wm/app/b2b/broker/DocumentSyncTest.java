/*
 * Before the server starts, start writes a messaging.cnf whose only alias, IS_UM_CONNECTION, is
 * also the default and points at REALM. It also writes a trigger node on msgtest.docs:Order. The
 * test submits the document type, checks the event type name it was given and that the trigger now
 * has a consumer, finds the channel with its own client session on the realm, deletes the type on
 * the provider, and checks the channel is gone. A realm must answer at REALM for any of this to
 * pass.
 */
package com.wm.app.b2b.broker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pcbsys.nirvana.client.nChannelAttributes;
import com.pcbsys.nirvana.client.nChannelNotFoundException;
import com.pcbsys.nirvana.client.nSession;
import com.pcbsys.nirvana.client.nSessionAttributes;
import com.pcbsys.nirvana.client.nSessionFactory;
import com.talrero.is.oauth.StartedServer;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import java.nio.file.Path;

import msgtest.MsgServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A publishable document type pushed to the messaging realm of the default alias: its offline
 * event type name becomes wm::is::..., the realm gets its channel (a trigger on it that could not
 * subscribe is registered again), and deleting it on the provider deletes the channel.
 */
class DocumentSyncTest {

    /**
     * Used both for the alias's um_rname and for the test's own admin session, so both reach the
     * same realm.
     */
    static final String REALM = "nsp://127.0.0.1:9001";

    @BeforeAll
    static void start() throws Exception {
        Path home = MsgServer.home(false, "");
        // Written before start, so the server reads the alias at startup. deleteOnProvider later
        // looks it up by this same name.
        new IDataXMLCoder().writeToFile(home.resolve("config/messaging.cnf").toFile(), new IDataMap(
                "Configuration", new IData[] {new IDataMap("aliasName", "IS_UM_CONNECTION", "type", "UM",
                        "um_rname", REALM, "enabled", "true").getIData()},
                "defaultAlias", "IS_UM_CONNECTION").getIData());
        // a trigger on the document type, which can't subscribe before the realm has its channel
        Values condition = new Values(new Object[][] {{"name", "orders"}, {"serviceName", "msgtest.orders:onDoc"},
                {"messageTypeFilterPairs", new Values[] {new Values(new Object[][] {{"messageType", "msgtest.docs:Order"}})}}});
        // The folder ns/msgtest/onDoc in package MsgTest makes the trigger's name msgtest:onDoc,
        // which the test looks up.
        StartedServer.writeNode(home.resolve("packages/MsgTest/ns/msgtest/onDoc"), new Values(new Object[][] {
                {"node_type", "trigger"}, {"trigger_type", "broker-trigger"}, {"conditions", new Values[] {condition}}}));
        StartedServer.start(home);
    }

    @AfterAll
    static void stop() throws Exception {
        StartedServer.stop();
    }

    @Test
    void documentTypeIsSubmittedToTheRealmAndDeletedThere() throws Exception {
        Trigger trigger = (Trigger) Namespace.current().getNode(NSName.create("msgtest:onDoc"));
        // Before the submit the realm has no channel for the type, so the trigger has no consumer.
        assertFalse(trigger.hasConsumer());
        IDataMap result = new IDataMap(BrokerUtil.submitMany(new String[] {"msgtest.docs:Order"}, false));
        assertArrayEquals(new String[] {"msgtest.docs:Order"}, result.getAsStringArray("successfulPDTs"));
        NSRecord record = (NSRecord) Namespace.current().getNode(NSName.create("msgtest.docs:Order"));
        // The name is the node name with its dots and colon turned into "::" after the prefix
        // wm::is, so msgtest.docs:Order becomes wm::is::msgtest::docs::Order.
        assertEquals("wm::is::msgtest::docs::Order", record.getEventDescription().getBrokerEventTypeName().toString());
        // the trigger that could not subscribe is registered again on the channel now made
        assertTrue(trigger.hasConsumer());
        // The trigger is unregistered before the channel is deleted.
        TriggerManager.getDefault().unregisterTrigger(trigger, true);

        nSession admin = nSessionFactory.create(new nSessionAttributes(REALM, 0), null);
        admin.init();
        nChannelAttributes channel = new nChannelAttributes("wm::is::msgtest::docs::Order");
        // findChannel throws when the channel is missing, so this line asserts that the submit
        // made the channel.
        admin.findChannel(channel);

        UMUtil.deleteOnProvider(record, (UMConnectionAlias) DispatchFacade.getRuntimeConfiguration()
                .getConnectionAlias("IS_UM_CONNECTION"));
        // The same lookup after the delete must throw nChannelNotFoundException.
        assertThrows(nChannelNotFoundException.class, () -> admin.findChannel(channel));
        admin.close();
    }
}
