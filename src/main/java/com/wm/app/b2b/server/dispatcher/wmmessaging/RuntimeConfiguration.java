package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;

import java.util.Map;
import java.util.TreeMap;

/**
 * The messaging connection aliases of the server by name.
 */
public class RuntimeConfiguration {
    private final Map<String, ConnectionAlias> aliases = new TreeMap<String, ConnectionAlias>();

    public synchronized void addConnectionAlias(ConnectionAlias alias) {
        aliases.put(alias.getAliasName(), alias);
    }

    public synchronized ConnectionAlias getConnectionAlias(String name) throws CommException {
        ConnectionAlias alias = aliases.get(name);
        if (alias == null) {
            throw new CommException("No messaging connection alias " + name);
        }
        return alias;
    }

    public synchronized String[] getConnectionAliasNames() {
        return aliases.keySet().toArray(new String[0]);
    }
}
