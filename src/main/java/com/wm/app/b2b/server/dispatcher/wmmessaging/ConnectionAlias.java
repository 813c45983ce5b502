package com.wm.app.b2b.server.dispatcher.wmmessaging;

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
}
