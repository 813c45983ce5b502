/*
 * Reads messaging.cnf from the given directory into a map of connection aliases keyed by alias
 * name. Each Configuration record becomes a UM or Broker alias, and the connection of each one
 * that is enabled and able to start is opened. Lookups, listings and shutdown all go through that
 * one map under the object's lock. load must run first, because only it sets the default alias
 * name. A record that fails is logged under its alias name and skipped, so one bad alias does not
 * stop the others from loading.
 */
package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.app.b2b.broker.sync.BrokerSynchronizer;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The messaging connection aliases of the server by name.
 */
public class RuntimeConfiguration {
    /**
     * The TreeMap keeps aliases sorted by name, so names and data are listed alphabetically. An
     * alias added under a name already present replaces the earlier one.
     */
    private final Map<String, ConnectionAlias> aliases = new TreeMap<String, ConnectionAlias>();
    /**
     * Null until load reads defaultAlias. It stays null when the file is missing or has no such
     * key.
     */
    private String defaultAliasName;

    /**
     * The aliases of config/messaging.cnf (its Configuration records, by type UM or BROKER); the
     * enabled aliases that open their own connection are started, and a Broker alias's Broker
     * administration connection is opened when the Broker is configured.
     */
    public static RuntimeConfiguration load(File configDir) {
        RuntimeConfiguration rc = new RuntimeConfiguration();
        File cnf = new File(configDir, "messaging.cnf");
        // A missing file gives an empty configuration with no default alias, and nothing is
        // logged.
        if (!cnf.exists()) {
            return rc;
        }
        try {
            IDataCursor c = new IDataXMLCoder().readFromFile(cnf).getCursor();
            IData[] records = IDataUtil.getIDataArray(c, "Configuration");
            // The default name is not checked against the records, so getDefaultConnectionAlias
            // can still fail later when no alias has that name.
            rc.defaultAliasName = IDataUtil.getString(c, "defaultAlias");
            c.destroy();
            // A file without Configuration records leaves records null and the loop does not run.
            for (int i = 0; records != null && i < records.length; i++) {
                IDataCursor recordCursor = records[i].getCursor();
                String type = IDataUtil.getString(recordCursor, "type");
                String name = IDataUtil.getString(recordCursor, "aliasName");
                // The cursor is only needed for the type and name; the alias constructors take the
                // whole record and read it themselves.
                recordCursor.destroy();
                try {
                    // Only the exact, case-sensitive texts "UM" and "BROKER" are recognised. Any
                    // other type, including a missing one, gives null and the record is dropped
                    // without a log entry.
                    ConnectionAlias alias = "UM".equals(type) ? new UMConnectionAlias(records[i])
                            : "BROKER".equals(type) ? new BrokerConnectionAlias(records[i]) : null;
                    if (alias != null) {
                        // The alias is registered before its connection starts. If startConnection
                        // throws, the alias stays in the map unconnected and the failure is logged
                        // below.
                        rc.addConnectionAlias(alias);
                        if (alias.isEnabled() && alias.canStart()) {
                            alias.startConnection();
                        } else if (alias instanceof BrokerConnectionAlias) {
                            // the Broker alias's connection is the Broker administration connection
                            BrokerSynchronizer.current().reconnect();
                        }
                    }
                } catch (Exception e) {
                    JournalLogger.logError(4, 153, name, e.toString());
                }
            }
        } catch (Exception e) {
            // A failure to read or decode the file itself is logged once, and the aliases added
            // before it are kept.
            JournalLogger.logError(3, 153, e.toString());
        }
        // Logged on every path that reaches here, whether or not errors were logged above.
        JournalLogger.logInfo(0, 153);
        return rc;
    }

    public synchronized void addConnectionAlias(ConnectionAlias alias) {
        aliases.put(alias.getAliasName(), alias);
    }

    public synchronized ConnectionAlias getConnectionAlias(String name) throws MessagingSubsystemException {
        ConnectionAlias alias = aliases.get(name);
        if (alias == null) {
            throw new MessagingSubsystemException("No messaging connection alias " + name);
        }
        return alias;
    }

    /** The alias documents are published on when their type names none (defaultAlias of messaging.cnf). */
    public synchronized ConnectionAlias getDefaultConnectionAlias() throws MessagingSubsystemException {
        if (defaultAliasName == null) {
            throw new MessagingSubsystemException("No default messaging connection alias");
        }
        // Delegating means a default name with no matching alias fails with the same exception as
        // any unknown name.
        return getConnectionAlias(defaultAliasName);
    }

    /** The settings of every connection alias, under "aliasDataList". */
    public synchronized IData getAsData() {
        List<IData> list = new ArrayList<IData>();
        // The list follows the map's alphabetical order of alias names.
        for (ConnectionAlias alias : aliases.values()) {
            list.add(alias.getAsData(false));
        }
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, "aliasDataList", list.toArray(new IData[0]));
        c.destroy();
        return data;
    }

    public synchronized String[] getConnectionAliasNames() {
        // The returned array is new, so changing it does not touch the map.
        return aliases.keySet().toArray(new String[0]);
    }

    /** Closes the connections of the aliases (the server stops). */
    public synchronized void shutdown() {
        for (ConnectionAlias alias : aliases.values()) {
            // Every alias in the map is asked to stop, whether or not it was enabled or started.
            // The aliases themselves stay registered.
            alias.stopConnection();
        }
        JournalLogger.logInfo(1, 153);
    }
}
