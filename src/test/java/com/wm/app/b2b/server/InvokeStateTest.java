/*
 * Checks that an InvokeState belongs to one thread: a plain new thread sees none of the test
 * thread's state, while a ServerThread sees the state handed to it before start. It also checks
 * that a listener key marks the current state stateless only when the key's port is in the
 * comma-separated watt.server.portStateless setting. Both tests clear the current state in
 * finally, so later tests on this thread start with none.
 */
package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.wm.util.Config;

class InvokeStateTest {

    @Test
    void eachThreadHasItsOwnStateAndServerThreadsCarryTheirs() throws Exception {
        InvokeState mine = new InvokeState();
        InvokeState.setCurrentState(mine);
        try {
            // Each thread writes only its own slot, and the test reads the slots only after join,
            // so both writes are visible here.
            InvokeState[] seen = new InvokeState[2];
            ServerThread st = new ServerThread(() -> seen[0] = InvokeState.getCurrentState());
            InvokeState carried = new InvokeState();
            st.setInvokeState(carried);
            st.start();
            st.join();
            Thread plain = new Thread(() -> seen[1] = InvokeState.getCurrentState());
            plain.start();
            plain.join();
            assertSame(carried, seen[0]);
            assertNull(seen[1]);
            assertSame(mine, InvokeState.getCurrentState());
        } finally {
            InvokeState.setCurrentState(null);
        }
        // without a state the current user cannot be set
        InvokeState.setCurrentUser(null);
        assertNull(InvokeState.getCurrentState());
    }

    @Test
    void statelessPortsComeFromTheListenerKey() {
        Config.setProperty("watt.server.portStateless", "5556, 5557");
        try {
            // The host part of the key is dropped, which leaves the port 5555.
            assertEquals("5555", InvokeState.getPortFromListenerKey("HTTPListener@127.0.0.1:5555"));
            // Port 5556 is in the list, so the flag is set, and a current state exists on this
            // thread afterwards although none was set before.
            InvokeState.setStatelessPort("HTTPListener@5556");
            assertTrue(InvokeState.getCurrentState().isStatelessPort());
            // Port 5555 is not in the list, so the same state's flag is cleared again.
            InvokeState.setStatelessPort("HTTPSListener@5555");
            assertFalse(InvokeState.getCurrentState().isStatelessPort());
        } finally {
            InvokeState.setCurrentState(null);
            // Restores an empty list, so later tests see no stateless ports.
            Config.setProperty("watt.server.portStateless", "");
        }
    }
}
