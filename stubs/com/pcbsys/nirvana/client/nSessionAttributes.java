// Stand-in for the messaging realm's client API (com.pcbsys.nirvana.client): an in-memory realm in this JVM, the realm a session connects to and how.
package com.pcbsys.nirvana.client;

public class nSessionAttributes {

    private final String realm;
    private String name;
    private boolean followTheMaster;
    private boolean reconnectImmediately;
    private long reconnectInterval;

    public nSessionAttributes(String realm, int initialRetryCount) throws nIllegalArgumentException {
        if (realm == null || realm.trim().isEmpty()) {
            throw new nIllegalArgumentException("no realm URL");
        }
        // initialRetryCount is ignored in this stub; the real attributes use it to set how many
        // times the first connection is tried.
        this.realm = realm.trim();
    }

    public String getRealm() {
        return realm;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setFollowTheMaster(boolean followTheMaster) {
        this.followTheMaster = followTheMaster;
    }

    public boolean getFollowTheMaster() {
        return followTheMaster;
    }

    public void setReconnectImmediately(boolean reconnectImmediately) {
        this.reconnectImmediately = reconnectImmediately;
    }

    public boolean getReconnectImmediately() {
        return reconnectImmediately;
    }

    public void setReconnectInterval(long reconnectInterval) {
        this.reconnectInterval = reconnectInterval;
    }

    public long getReconnectInterval() {
        return reconnectInterval;
    }
}
