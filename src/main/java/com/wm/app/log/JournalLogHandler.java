package com.wm.app.log;

import java.beans.PropertyChangeEvent;
import java.util.function.Function;

/**
 * Writes the entries of the journal log somewhere (the server log).
 */
public interface JournalLogHandler {

    void setFilterLevel(int level);

    int getFilterLevel();

    /**
     * What to do when the logging configuration changes under the handler.
     */
    Function<PropertyChangeEvent, Boolean> handleConfigurationChange() throws Exception;

    void destroy();
}
