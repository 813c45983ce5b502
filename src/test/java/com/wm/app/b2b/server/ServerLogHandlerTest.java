/*
 * Checks two ways a ServerLogHandler is torn down by destroy. One handler writes to the console
 * and must not close System.out. The other queues entries and must finish destroy even after its
 * log thread has ended. Both build the handler over a fresh JournalLogManager, and each test
 * restores the JVM-wide state it changed (System.out, or the date-stamp property) in a finally
 * block.
 */
package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.wm.app.log.JournalLogEntry;
import com.wm.app.log.JournalLogManager;
import com.wm.util.JournalLogger;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * The server log handler of a plain journal log manager.
 */
class ServerLogHandlerTest {

    @Test
    void aHandlerWritingToTheConsoleLeavesItOpenWhenDestroyed() throws Exception {
        // The flag lives in a one-element array so the anonymous stream can set it while the
        // captured variable stays effectively final.
        boolean[] closed = {false};
        PrintStream console = System.out;
        System.setOut(new PrintStream(new FilterOutputStream(new ByteArrayOutputStream()) {
            @Override
            public void close() {
                closed[0] = true;
            }
        }));
        try {
            new ServerLogHandler(new JournalLogManager(), null, false, false).destroy();
        } finally {
            // The real console is put back before the assertion, so a failure here cannot leave
            // later tests writing into the buffer.
            System.setOut(console);
        }
        assertFalse(closed[0]);
    }

    @Test
    void aQueuedHandlerWhoseLogThreadHasEndedIsDestroyed() throws Exception {
        // SimpleDateFormat knows no 'f', so writing the entry ends the log thread
        System.setProperty("watt.server.dateStampFmt", "yyyy-MM-dd HH:mm:ss.fff");
        try {
            ServerLogHandler handler = new ServerLogHandler(new JournalLogManager(), null, false, true);
            // The entry is handed straight to the handler's _logCon consumer.
            handler._logCon.consume(new JournalLogEntry("ISS", 25, 1, JournalLogger.INFO, "started", null));
            // Running destroy under a preemptive ten-second limit turns a destroy that waits
            // forever into a failure instead of a hung build.
            assertTimeoutPreemptively(Duration.ofSeconds(10), handler::destroy);
        } finally {
            System.clearProperty("watt.server.dateStampFmt");
        }
    }
}
