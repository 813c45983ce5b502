package com.wm.app.log;

/**
 * Receives the entries a consumer lets through.
 */
public interface JournalLogListener {

    void processEntry(JournalLogEntry entry);
}
