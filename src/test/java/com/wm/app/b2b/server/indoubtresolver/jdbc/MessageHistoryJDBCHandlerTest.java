/*
 * Starts a server on a MsgServer home, then drives MessageHistoryJDBCHandler through insert,
 * lookup, expiry purge and delete, checking the row count each call returns and the rows left
 * behind.
 */
package com.wm.app.b2b.server.indoubtresolver.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.talrero.is.oauth.StartedServer;

import java.util.Arrays;
import java.util.List;

import msgtest.MsgServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The document history of exactly-once triggers in the embedded database the start makes,
 * through the DocumentHistory JDBC function: ids are kept per trigger, found, deleted and purged
 * once expired.
 */
class MessageHistoryJDBCHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        StartedServer.start(MsgServer.home(true, ""));
    }

    @AfterAll
    static void stop() throws Exception {
        StartedServer.stop();
    }

    @Test
    void historyKeepsFindsDeletesAndPurgesIds() throws Exception {
        MessageHistoryJDBCHandler history = MessageHistoryJDBCHandler.getInstance(null);
        // Expiry strings are epoch milliseconds: doc-1 expired a second before now, while doc-2
        // and doc-3 expire ten minutes after it, so the purge below finds exactly one row.
        long now = System.currentTimeMillis();
        assertEquals(1, history.insertUUID("msgtest:onDoc", "doc-1", "D", String.valueOf(now - 1000)));
        assertEquals(1, history.insertUUID("msgtest:onDoc", "doc-2", "P", String.valueOf(now + 600000)));
        assertEquals(1, history.insertUUID("msgtest:other", "doc-3", "D", String.valueOf(now + 600000)));
        // getUUID returns a list whose first entry is the row itself, as a list of trigger, id,
        // status and expiry string.
        List<?> row = (List<?>) history.getUUID("msgtest:onDoc", "doc-2").get(0);
        assertEquals(Arrays.asList("msgtest:onDoc", "doc-2", "P", String.valueOf(now + 600000)), row);

        assertEquals(1, history.deleteExpiredUUID(now));
        // When no row matches, getUUID returns null, not an empty list.
        assertNull(history.getUUID("msgtest:onDoc", "doc-1"));
        // A null id deletes the trigger's remaining row, and doc-3 under msgtest:other is left, as
        // the last check shows.
        assertEquals(1, history.deleteUUID("msgtest:onDoc", null));
        assertNull(history.getUUID("msgtest:onDoc", "doc-2"));
        assertEquals(1, history.getUUID("msgtest:other", "doc-3").size());
    }
}
