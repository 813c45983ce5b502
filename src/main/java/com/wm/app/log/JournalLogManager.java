package com.wm.app.log;

import java.util.Vector;

/**
 * Hands each logged entry to the consumers it created.
 */
public class JournalLogManager {

    protected final Vector<JournalLogConsumer> consumers = new Vector<>();

    public JournalLogConsumer createConsumer() {
        return register(new JournalLogConsumer());
    }

    protected <C extends JournalLogConsumer> C register(C consumer) {
        consumers.add(consumer);
        return consumer;
    }

    public void removeConsumer(JournalLogConsumer consumer) {
        consumers.remove(consumer);
    }

    /**
     * Give the entry to every consumer.
     */
    public void log(JournalLogEntry entry) {
        for (JournalLogConsumer c : consumers.toArray(new JournalLogConsumer[0])) {
            c.consume(entry);
        }
    }
}
