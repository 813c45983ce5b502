package com.wm.app.b2b.broker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pcbsys.nirvana.client.nChannelAttributes;
import com.pcbsys.nirvana.client.nChannelNotFoundException;
import com.pcbsys.nirvana.client.nSession;
import com.pcbsys.nirvana.client.nSessionAttributes;
import com.pcbsys.nirvana.client.nSessionFactory;
import com.talrero.is.oauth.StartedServer;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.util.coder.IDataXMLCoder;

import java.nio.file.Path;

import msgtest.MsgServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A publishable document type pushed to the messaging realm of the default alias: its offline
 * event type name becomes wm::is::..., the realm gets its channel, and deleting it on the
 * provider deletes the channel.
 */
class DocumentSyncTest {

    static final String REALM = "nsp://127.0.0.1:9001";

    @BeforeAll
    static void start() throws Exception {
        Path home = MsgServer.home(false, "");
        new IDataXMLCoder().writeToFile(home.resolve("config/messaging.cnf").toFile(), new IDataMap(
                "Configuration", new IData[] {new IDataMap("aliasName", "IS_UM_CONNECTION", "type", "UM",
                        "um_rname", REALM, "enabled", "true").getIData()},
                "defaultAlias", "IS_UM_CONNECTION").getIData());
        StartedServer.start(home);
    }

    @AfterAll
    static void stop() throws Exception {
        StartedServer.stop();
    }

    @Test
    void documentTypeIsSubmittedToTheRealmAndDeletedThere() throws Exception {
        IDataMap result = new IDataMap(BrokerUtil.submitMany(new String[] {"msgtest.docs:Order"}, false));
        assertArrayEquals(new String[] {"msgtest.docs:Order"}, result.getAsStringArray("successfulPDTs"));
        NSRecord record = (NSRecord) Namespace.current().getNode(NSName.create("msgtest.docs:Order"));
        assertEquals("wm::is::msgtest::docs::Order", record.getEventDescription().getBrokerEventTypeName().toString());

        nSession admin = nSessionFactory.create(new nSessionAttributes(REALM, 0), null);
        admin.init();
        nChannelAttributes channel = new nChannelAttributes("wm::is::msgtest::docs::Order");
        admin.findChannel(channel);

        UMUtil.deleteOnProvider(record, (UMConnectionAlias) DispatchFacade.getRuntimeConfiguration()
                .getConnectionAlias("IS_UM_CONNECTION"));
        assertThrows(nChannelNotFoundException.class, () -> admin.findChannel(channel));
        admin.close();
    }
}
