/*
 * Starts one full server for the class and calls ILiveOnPremUtil against it; the account class of
 * the test services records every status it receives in its static statuses list. The second test
 * checks that the connection check leaves the calling thread's invoke state as it was.
 */
package com.wm.app.b2b.server.ilive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.is.oauth.StartedServer;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;

import java.util.Collections;

import msgtest.MsgServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wm.client.integrationlive.account;

/**
 * An edge server asks the cloud whether it is connected and sends it its status, through the
 * cloud account services, as the administrator.
 */
class ILiveOnPremUtilTest {

    @BeforeAll
    static void start() throws Exception {
        // One server serves both tests and is stopped once after them.
        StartedServer.start(MsgServer.home(false, ""));
    }

    @AfterAll
    static void stop() throws Exception {
        StartedServer.stop();
    }

    @Test
    void edgeServerAsksItsConnectionAndSendsItsStatusToTheCloud() throws Exception {
        assertTrue(ILiveOnPremUtil.isEdgeServerConnected());
        ILiveOnPremUtil.sendStatusToCloud("CONNECTED", "tenant1");
        // Each record reads status, tenant and the calling user; exactly one entry is expected, so
        // no other test may send a status.
        assertEquals(Collections.singletonList("CONNECTED tenant1 by Administrator"), account.statuses);
    }

    @Test
    void callerKeepsItsUserAndAccessChecksAfterTheConnectionCheck() throws Exception {
        InvokeState state = new InvokeState();
        // Installs a state with the default user on this thread before the check runs.
        InvokeState.setCurrentState(state);
        User user = UserManager.getDefaultUser();
        state.setUser(user);
        assertTrue(ILiveOnPremUtil.isEdgeServerConnected());
        // The same user and the pending access check both survive the call, so whatever identity
        // the call uses internally does not stay on the thread.
        assertSame(user, InvokeState.getCurrentUser());
        assertTrue(state.needAccessCheck());
    }
}
