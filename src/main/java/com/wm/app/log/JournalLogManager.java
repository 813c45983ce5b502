package com.wm.app.log;

/**
 * Makes the consumers that take the journal log's entries.
 */
public class JournalLogManager {

    public JournalLogConsumer createConsumer() {
        return new JournalLogConsumer();
    }
}
