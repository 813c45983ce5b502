/*
 * Base for messaging connection aliases: it holds the settings every kind of alias shares and
 * moves them to and from IData maps. setFromData reads only the keys that are present, so a
 * partial map updates just those settings; init and updateFromData both go through it. getAsData
 * writes the settings as strings under the same keys that setFromData reads, so its output can be
 * fed back in. The connection, status and client-side queue methods return fixed defaults for
 * subclasses to override.
 */
package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * A messaging connection alias: its name and the client prefix its clients use, which other
 * servers may share.
 */
public abstract class ConnectionAlias {
    private String aliasName;
    private String prefix;
    private boolean clientPrefixShared;

    public String getAliasName() {
        return aliasName;
    }

    /**
     * Returns the same value as getAliasName.
     */
    public String getName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public boolean isClientPrefixShared() {
        return clientPrefixShared;
    }

    public void setClientPrefixShared(boolean shared) {
        clientPrefixShared = shared;
    }

    /** The kind of messaging provider an alias connects to. */
    public enum TYPE {
        BROKER, UM, LOCAL, DAPP
    }

    private String description;
    private boolean enabled;

    /** The provider kind; each kind of alias names its own. */
    public TYPE getType() {
        return null;
    }

    /** Takes the common settings (aliasName, description, clientPrefix, isClientPrefixShared, enabled). */
    protected void init(IData data) throws MessagingSubsystemException {
        setFromData(data);
    }

    public void setFromData(IData data) throws MessagingSubsystemException {
        IDataCursor c = data.getCursor();
        String name = IDataUtil.getString(c, "aliasName");
        if (name != null) {
            aliasName = name;
        }
        String desc = IDataUtil.getString(c, "description");
        if (desc != null) {
            description = desc;
        }
        String clientPrefix = IDataUtil.getString(c, "clientPrefix");
        if (clientPrefix != null) {
            prefix = clientPrefix;
        }
        String enabledFlag = IDataUtil.getString(c, "enabled");
        if (enabledFlag != null) {
            // Boolean.parseBoolean gives true only for "true" in any letter case; any other text,
            // such as yes or 1, sets false.
            enabled = Boolean.parseBoolean(enabledFlag);
        }
        String shared = IDataUtil.getString(c, "isClientPrefixShared");
        if (shared != null) {
            clientPrefixShared = Boolean.parseBoolean(shared);
        }
        // The cursor is released before the check, so it is destroyed even when the method throws.
        c.destroy();
        // The check comes after reading, so an alias that already has a name passes with a map
        // that lacks aliasName, while a new alias needs the key. When this throws, the other
        // settings read from the map stay applied.
        if (aliasName == null) {
            throw new MessagingSubsystemException("Missing required parameter: aliasName");
        }
    }

    /** Changes the settings of the alias. */
    public void updateFromData(IData data) throws MessagingSubsystemException {
        setFromData(data);
    }

    /** The common settings; with the runtime data also whether the alias is connected. */
    public IData getAsData(boolean includeRuntimeData) {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, "aliasName", aliasName);
        IDataUtil.put(c, "description", description);
        IDataUtil.put(c, "clientPrefix", prefix);
        // Booleans are written as text, which setFromData parses back.
        IDataUtil.put(c, "isClientPrefixShared", String.valueOf(clientPrefixShared));
        // Goes through isEnabled, so a subclass that overrides it changes what is written.
        IDataUtil.put(c, "enabled", String.valueOf(isEnabled()));
        if (includeRuntimeData) {
            // Added only with runtime data; the base class always reports false.
            IDataUtil.put(c, "isConnected", String.valueOf(isConnected()));
        }
        c.destroy();
        return data;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isConnected() {
        return false;
    }

    /** Whether the alias opens its connection itself. */
    public boolean canStart() {
        return true;
    }

    protected void startConnection() throws Exception {
    }

    protected void stopConnection() {
    }

    /** Whether documents are held on the client side while the provider cannot be reached. */
    public boolean useCSQ() {
        return true;
    }

    /** The number of documents held on the client side. */
    public long getCSQCount() {
        return 0;
    }
}
