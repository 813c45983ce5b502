/*
 * Routes entries to log4j when an SCLogListener is set, filtering by per-logger levels that fall
 * back to the inherited filter level; without one it behaves as the base consumer.
 */
package com.wm.app.log.impl.sc;

import com.wm.app.log.JournalLogConsumer;
import com.wm.app.log.JournalLogEntry;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Level;

/**
 * A consumer that gives entries to log4j through its SCLogListener. A logger may carry a level of
 * its own (loggers.cnf); other entries are filtered by the consumer's level.
 */
public class SCLogConsumer extends JournalLogConsumer {

    /**
     * Logger name to server level code; names not present use filterLevel.
     */
    private final ConcurrentHashMap<String, Integer> loggerLevels = new ConcurrentHashMap<>();
    private volatile SCLogListener scListener;

    /**
     * Overloads rather than overrides the inherited setListener, so the two listeners are held
     * separately.
     */
    public void setListener(SCLogListener listener) {
        this.scListener = listener;
    }

    /**
     * Give a logger its own level; null returns it to the consumer's level.
     */
    public void setFilter(String logger, Level level) {
        if (level == null) {
            loggerLevels.remove(logger);
        } else {
            loggerLevels.put(logger, LevelTranslator.findISLevelCode(level));
        }
    }

    public boolean isEnabled(String logger, int level) {
        Integer own = logger == null ? null : loggerLevels.get(logger);
        return level <= (own != null ? own.intValue() : filterLevel);
    }

    @Override
    public void consume(JournalLogEntry entry) {
        SCLogListener l = scListener;
        if (l == null) {
            super.consume(entry);
        } else if (isEnabled(entry.getLoggerName(), entry.getLevel())) {
            l.processEntry(entry, LevelTranslator.findLog4jLevel(entry.getLevel()), entry.getLoggerName());
        }
    }
}
