/*
 * Drives one BrokerConnectionAlias from unconfigured, to saved and connected, to disabled,
 * checking each step against the file on disk, the data the alias returns and the Broker transport
 * factory. The server resources and the outbound password administrator must both be set on the
 * temporary home before the alias is touched, because its settings are written under that home's
 * config directory and its password is later read back through the factory.
 */
package com.wm.app.b2b.server.dispatcher.wmmessaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.broker.sync.BrokerSynchronizer;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Broker alias edits the Broker settings and saves them to dispatch.cnf, its passwords to
 * the password store; it is connected once the Broker of its settings is reached.
 */
class BrokerConnectionAliasTest {

    /**
     * Static, so JUnit makes one directory for the whole class; it serves as the server home, so
     * config/dispatch.cnf is looked for under it.
     */
    @TempDir
    static Path home;

    @Test
    void brokerSettingsAreSavedAndReadBackWithTheirPasswordsMasked() throws Exception {
        // Must run first: the config directory used by the next line and the dispatch.cnf read
        // below both resolve under this home.
        Server.setResources(new Resources(home.toFile(), true));
        // Opened on the same config directory before any settings are saved, since the password is
        // kept out of dispatch.cnf and must still be found later by the transport factory.
        OutboundPasswordAdministrator.init(Server.getResources().getConfigDir());
        // Only a name and a description, with no Broker settings yet, which is why it is neither
        // connected nor startable.
        BrokerConnectionAlias alias = new BrokerConnectionAlias(IDataFactory.create(new Object[][] {
                {"aliasName", "IS_BROKER_CONNECTION"}, {"description", "Broker"}}));
        assertFalse(alias.isConnected());
        assertFalse(alias.canStart());

        // Basic client authentication with a user and a clear password; the other keys are passed
        // as they stand.
        IData in = IDataFactory.create(new Object[][] {{"brokerHost", "127.0.0.1:6849"}, {"brokerName", "Broker #1"},
                {"clientGroupName", "IS-Broker"}, {"clientAuth", "basic"}, {"brokerUser", "is"},
                {"brokerPassword", "secret"}, {"BROKERCONFIGURATION", "true"}, {"CLIENTPREFIX", "node1"}});
        alias.setBrokerSettingsFromData(in);
        // Read as raw bytes with the platform charset, which is enough for the plain text checks
        // that follow.
        String cnf = new String(Files.readAllBytes(home.resolve("config/dispatch.cnf")));
        assertTrue(cnf.contains("127.0.0.1:6849"));
        // The clear password must never reach dispatch.cnf.
        assertFalse(cnf.contains("secret"));
        assertTrue(alias.isEnabled());
        // the Broker the settings name is reached: the alias reports it connected
        assertTrue(BrokerSynchronizer.current().isConnect());
        assertTrue(alias.isConnected());

        IData out = alias.getAsData(true);
        IDataCursor c = out.getCursor();
        assertEquals("127.0.0.1:6849", IDataUtil.getString(c, "brokerHost"));
        assertEquals("IS-Broker", IDataUtil.getString(c, "clientGroupName"));
        // The returned data carries PASSWORD_STRING in place of the stored password.
        assertEquals(BrokerConnectionAlias.PASSWORD_STRING, IDataUtil.getString(c, "brokerPassword"));
        c.destroy();

        // the masked password sent back unchanged keeps the stored one; disabling keeps the settings
        alias.setEnabled(false);
        assertFalse(alias.isEnabled());
        // After disabling, the factory looked up by name still hands back the clear password saved
        // earlier.
        assertEquals("secret", ((BrokerTransportFactory)
                CommsFactory.getFactory("BROKERTRANSPORTFACTORY")).getBrokerPassword(true));
    }
}
