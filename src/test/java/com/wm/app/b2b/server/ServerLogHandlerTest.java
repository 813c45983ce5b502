package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.wm.app.log.JournalLogManager;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * The server log handler of a plain journal log manager.
 */
class ServerLogHandlerTest {

    @Test
    void aHandlerWritingToTheConsoleLeavesItOpenWhenDestroyed() throws Exception {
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
            System.setOut(console);
        }
        assertFalse(closed[0]);
    }
}
