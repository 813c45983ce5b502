/*
 * Holds a name-keyed map of per-logger extension settings, read from the auditing defaults file in
 * the server config directory when the singleton is first created. All access goes through
 * synchronized methods. Changes stay in memory until save writes the whole map back as XML. init
 * clears the map and re-reads the file, discarding any unsaved changes.
 */
package com.wm.app.b2b.server.audit.config;

import com.wm.app.audit.config.AuditLoggerConfigExt;
import com.wm.app.b2b.server.Server;
import com.wm.app.audit.config.AuditConfigConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's own settings of each logger that the auditing configuration has no place for
 * (enabled, level, default database and file destinations), kept in config/auditing.cnf.
 */
public class ISAuditConfigurator {
    private static ISAuditConfigurator instance;

    /**
     * Insertion-ordered, so save writes loggers in the order they were read or added; a later
     * entry with the same name replaces the earlier one.
     */
    private final Map<String, AuditLoggerConfigExt> loggers = new LinkedHashMap<String, AuditLoggerConfigExt>();
    private File file;

    private ISAuditConfigurator() {
        load();
    }

    public static synchronized ISAuditConfigurator instance() {
        if (instance == null) {
            instance = new ISAuditConfigurator();
        }
        return instance;
    }

    /** Reads the file again. */
    public synchronized void init() {
        loggers.clear();
        load();
    }

    private void load() {
        file = new File(Server.getConfDir(), AuditConfigConstants.AUDIT_CFG_DEFAULTS_FILE);
        // A missing file leaves the map empty, so getLogger returns null and the rule helpers fall
        // back to built-in defaults.
        if (!file.isFile()) {
            return;
        }
        try {
            IData data = new IDataXMLCoder().readFromFile(file);
            IDataCursor c = data.getCursor();
            while (c.next()) {
                // Only nested IData values become loggers; other top-level entries are ignored.
                if (c.getValue() instanceof IData) {
                    AuditLoggerConfigExt l = AuditLoggerConfigExt.fromIData(c.getKey(), (IData) c.getValue());
                    loggers.put(l.getLoggerName(), l);
                }
            }
            c.destroy();
        } catch (IOException e) {
            // A read error is logged, and any loggers read before it stay in the map.
            Server.logError(e);
        }
    }

    public synchronized AuditLoggerConfigExt getLogger(String loggerName) {
        return loggers.get(loggerName);
    }

    public synchronized void addLogger(List<AuditLoggerConfigExt> list) {
        for (AuditLoggerConfigExt l : list) {
            loggers.put(l.getLoggerName(), l);
        }
    }

    public synchronized void addLogger(AuditLoggerConfigExt logger) {
        loggers.put(logger.getLoggerName(), logger);
    }

    public synchronized void updateLogger(AuditLoggerConfigExt logger) {
        loggers.put(logger.getLoggerName(), logger);
    }

    /** Points every logger that may write to files at the audit directory. */
    public synchronized void updateFSDestinationDefault(String dir) {
        for (AuditLoggerConfigExt l : loggers.values()) {
            // Loggers with no file URI are left alone, so database-only loggers never gain one; a
            // bare path gets the "dir:" prefix.
            if (l.getFSDestinationUri() != null) {
                l.setFSDestinationUri(dir.startsWith("dir:") ? dir : "dir:" + dir);
            }
        }
    }

    public synchronized void save() throws IOException {
        save(file);
    }

    public synchronized void save(File to) throws IOException {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        for (AuditLoggerConfigExt l : loggers.values()) {
            c.insertAfter(l.getLoggerName(), l.toIData());
        }
        c.destroy();
        new IDataXMLCoder().writeToFile(to, data);
        // Later calls to save() with no argument write to the file written last.
        file = to;
    }
}
