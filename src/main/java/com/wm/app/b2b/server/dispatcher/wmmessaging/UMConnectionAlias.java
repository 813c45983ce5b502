/*
 * Holds a UM alias's realm URL, user, authentication type and follow-the-master flag, all read
 * from IData by setFromData, plus one nSession. startConnection opens that session and
 * stopConnection closes it. Channel lookup, creation and deletion run through the session; they
 * throw or return false when it is not open. isConnected and waitForReconnect read the volatile
 * session without taking the lock. Registering a named object on a channel differs only in the
 * serial flag passed to the durable manager.
 */
package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.pcbsys.nirvana.client.nChannel;
import com.pcbsys.nirvana.client.nChannelAttributes;
import com.pcbsys.nirvana.client.nDurable;
import com.pcbsys.nirvana.client.nSession;
import com.pcbsys.nirvana.client.nSessionAttributes;
import com.pcbsys.nirvana.client.nSessionFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.data.IData;
import com.wm.lang.ns.EventDescription;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * A messaging connection alias to a messaging realm (um_rname, e.g. nsp://host:9000), signing in
 * as umUser with basic authentication (clientAuthType basic) when a user is set. Started, it holds a session
 * to the realm; triggers open sessions of their own.
 */
public class UMConnectionAlias extends ConnectionAlias {

    private String url;
    private String user;
    private String authType;
    private boolean followTheMaster;
    /**
     * Volatile so that readers outside the synchronized methods see the latest session. Null means
     * the alias is not started or has been stopped.
     */
    private volatile nSession session;

    public UMConnectionAlias(IData data) throws MessagingSubsystemException {
        init(data);
    }

    @Override
    public void setFromData(IData data) throws MessagingSubsystemException {
        super.setFromData(data);
        IDataCursor c = data.getCursor();
        // Each key overrides the current value only when it is present, so a partial IData updates
        // just the fields it names and keeps the rest.
        url = IDataUtil.getString(c, "um_rname") != null ? IDataUtil.getString(c, "um_rname") : url;
        user = IDataUtil.getString(c, "umUser") != null ? IDataUtil.getString(c, "umUser") : user;
        authType = IDataUtil.getString(c, "clientAuthType") != null ? IDataUtil.getString(c, "clientAuthType") : authType;
        String ftm = IDataUtil.getString(c, "um_followTheMasterForSubscribe");
        if (ftm != null) {
            // Only the text "true", in any case, gives true; any other present value sets the flag
            // to false.
            followTheMaster = Boolean.parseBoolean(ftm);
        }
        c.destroy();
    }

    @Override
    public ConnectionAlias.TYPE getType() {
        return ConnectionAlias.TYPE.UM;
    }

    public String getRnameString() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public boolean isAuthTypeBasic() {
        // Accepts "basic" in any letter case; a null authType gives false.
        return "BASIC".equalsIgnoreCase(authType);
    }

    public boolean isFollowTheMasterEnabledForSubscribe() {
        return followTheMaster;
    }

    /** This alias keeps no keystore or truststore, so its sessions take no certificates. */
    public void setSessionAttributesForSSL(nSessionAttributes sa) {
    }

    @Override
    protected synchronized void startConnection() throws Exception {
        // A session that is already open is kept, so a second start opens no second session.
        if (session == null) {
            nSessionAttributes sa = new nSessionAttributes(url, 0);
            sa.setName("IS alias: " + getAliasName());
            // Credentials are sent only when the auth type is basic and a user is set; otherwise
            // the session is created without them. The stored password may be null.
            nSession s = isAuthTypeBasic() && user != null
                    ? nSessionFactory.create(sa, null, user, UMClientAuthSettings.retrievePassword(getAliasName()))
                    : nSessionFactory.create(sa, null);
            // The session is published only after init succeeds. If init fails the field stays
            // null and a later start tries again.
            s.init();
            session = s;
        }
    }

    @Override
    protected synchronized void stopConnection() {
        if (session != null) {
            session.close();
            // Clearing the field after close lets a later startConnection open a fresh session.
            session = null;
        }
    }

    @Override
    public boolean isConnected() {
        // Copying to a local makes the null check and the isConnected call use the same session,
        // even if stopConnection runs at the same time.
        nSession s = session;
        return s != null && s.isConnected();
    }

    /** Waits at most waitTime ms for the alias to be connected again; whether it is. */
    public boolean waitForReconnect(int waitTime) {
        // Example: with waitTime 5000 the loop polls every 100 ms for about 5 s. With 0 or a
        // negative value it does not wait and just returns the current state.
        long end = System.currentTimeMillis() + waitTime;
        while (!isConnected() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and waiting stops; the result still reflects the
                // connection state at that moment.
                Thread.currentThread().interrupt();
                break;
            }
        }
        return isConnected();
    }

    public nChannel lookupChannel(nSession s, String channelName) throws Exception {
        return s.findChannel(new nChannelAttributes(channelName));
    }

    /** The channel of the alias's own session. */
    public nChannel lookupChannel(String channelName) throws Exception {
        nSession s = session;
        if (s == null) {
            throw new MessagingSubsystemException("Messaging connection alias " + getAliasName() + " is not connected");
        }
        return lookupChannel(s, channelName);
    }

    /** The realm channel of a provider event type name: the name itself, under wm::is::. */
    public String formatChannelName(String eventTypeName) {
        // Example: "a" becomes "wm::is::a", while a name that already has the prefix is returned
        // unchanged, so formatting twice is harmless.
        return eventTypeName.startsWith("wm::is::") ? eventTypeName : "wm::is::" + eventTypeName;
    }

    /** Makes the channel of the document type's event type on the realm. */
    public void createChannel(EventDescription ed) throws Exception {
        nSession s = session;
        if (s == null) {
            throw new MessagingSubsystemException("Messaging connection alias " + getAliasName() + " is not connected");
        }
        s.createChannel(new nChannelAttributes(formatChannelName(ed.getBrokerEventTypeName().toString())));
    }

    /** Deletes the channel of the document type's event type; false if the realm had none. */
    public boolean deleteChannel(EventDescription ed) throws MessagingSubsystemException {
        nSession s = session;
        if (s == null) {
            // Without an open session this reports false, the same answer as for a missing
            // channel.
            return false;
        }
        nChannelAttributes attributes = new nChannelAttributes(formatChannelName(ed.getBrokerEventTypeName().toString()));
        try {
            // Looking the channel up first makes a missing channel raise
            // nChannelNotFoundException, which gives false, before any delete is attempted. Other
            // client exceptions are wrapped.
            s.findChannel(attributes);
            s.deleteChannel(attributes);
            return true;
        } catch (com.pcbsys.nirvana.client.nChannelNotFoundException e) {
            return false;
        } catch (com.pcbsys.nirvana.client.nBaseClientException e) {
            throw new MessagingSubsystemException(e);
        }
    }

    /** The trigger's serial named object on the channel: its events come one at a time, in order. */
    public nDurable registerSerialNamedObject(nChannel channel, String name, Trigger trigger) {
        // Both register methods add the name to the channel's durable manager and differ only in
        // the boolean: true here, false in the shared variant.
        return channel.getDurableManager().add(name, true);
    }

    /** The trigger's shared named object on the channel: its events may be processed side by side. */
    public nDurable registerSharedNamedObject(nChannel channel, String name, Trigger trigger) {
        return channel.getDurableManager().add(name, false);
    }
}
