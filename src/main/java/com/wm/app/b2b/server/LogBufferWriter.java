/*
 * Writes log entries through LogWriter and also keeps the most recent ones in a list in memory.
 * write appends each entry and drops the oldest once the list is longer than
 * watt.server.log.maxEntries (35 by default). getBuffer returns a copy of the list in either
 * order. Both methods hold the writer's lock.
 */
package com.wm.app.b2b.server;

import com.wm.util.Config;

import java.io.IOException;
import java.util.LinkedList;

/**
 * A log file writer that also keeps its last entries in memory (watt.server.log.maxEntries), so
 * they can be shown without reading the file.
 */
public class LogBufferWriter extends LogWriter {

    // filled from the first write, which may come from LogWriter's constructor
    private LinkedList<String> buffer;

    LogBufferWriter(String path, boolean addStartEnd, boolean includeTimestamp, String header, boolean append) throws IOException {
        super(path, addStartEnd, includeTimestamp, header, append);
    }

    LogBufferWriter(String path, String encoding, boolean addStartEnd, boolean includeTimestamp, String header, boolean append) throws IOException {
        super(path, encoding, addStartEnd, includeTimestamp, header, append);
    }

    @Override
    public synchronized void write(char[] msg, char separator, int off, int len) {
        super.write(msg, separator, off, len);
        // Read on every write, so a changed limit applies from the next entry.
        int max = Config.getIntProperty(35, "watt.server.log.maxEntries");
        // Made here rather than in a field initialiser, because an initialiser would run after
        // LogWriter's constructor and could discard entries that constructor already wrote.
        if (buffer == null) {
            buffer = new LinkedList<>();
        }
        buffer.addLast(new String(msg, off, len));
        // A limit of zero or below empties the list; the isEmpty check ends the loop there.
        while (buffer.size() > max && !buffer.isEmpty()) {
            buffer.removeFirst();
        }
    }

    /**
     * The kept entries, oldest first, or newest first when reverse.
     */
    public synchronized String[] getBuffer(boolean reverse) {
        String[] out = buffer == null ? new String[0] : buffer.toArray(new String[0]);
        if (reverse) {
            // Swaps from both ends in place. Example: [a, b, c] becomes [c, b, a].
            for (int i = 0, j = out.length - 1; i < j; i++, j--) {
                String t = out[i];
                out[i] = out[j];
                out[j] = t;
            }
        }
        return out;
    }
}
