package com.wm.app.b2b.server.jms;

/**
 * JMS state of an invoke (transacted sessions, on-demand consumers, wait-for-reply contexts).
 */
public class JMSInvokeState {

    /** The JMS trigger whose message started the invoke, if any. */
    private String jmsTriggerName;

    public String getJMSTriggerName() {
        return jmsTriggerName;
    }

    public void setJMSTriggerName(String name) {
        jmsTriggerName = name;
    }

    private TransactedSessionMap transactedSessionMap;
    private com.wm.app.b2b.server.jms.consumer.OnDemandConsumerList onDemandConsumerList;
    private com.wm.app.b2b.server.jms.producer.WaitForReplyContextMap waitForReplyContextMap;

    /** The transacted sessions enlisted in the invoke's transaction, made on first use. */
    public synchronized TransactedSessionMap getTransactedSessionMap() {
        if (transactedSessionMap == null) {
            transactedSessionMap = new TransactedSessionMap();
        }
        return transactedSessionMap;
    }

    /**
     * Enlists a transacted session of an alias in the invoke's transaction; the session's work is
     * delisted, and the session's uses ended, when the invoke's service completes.
     */
    public TransactedSession enlistTransactedSession(String aliasName, javax.jms.Session session,
            javax.transaction.Transaction transaction) throws Exception {
        TransactedSession ts = new TransactedSession(session);
        ts.enlist(transaction);
        getTransactedSessionMap().put(aliasName, ts);
        com.wm.app.b2b.server.invoke.ServiceCompletionImpl.getInstance().addListener(new ServiceCompletionJMSListener());
        return ts;
    }

    /** The consumers the invoke opened, made on first use. */
    public synchronized com.wm.app.b2b.server.jms.consumer.OnDemandConsumerList getOnDemandConsumerList() {
        if (onDemandConsumerList == null) {
            onDemandConsumerList = new com.wm.app.b2b.server.jms.consumer.OnDemandConsumerList();
        }
        return onDemandConsumerList;
    }

    /** The replies the invoke waits for, made on first use. */
    public synchronized com.wm.app.b2b.server.jms.producer.WaitForReplyContextMap getWaitForReplyContextMap() {
        if (waitForReplyContextMap == null) {
            waitForReplyContextMap = new com.wm.app.b2b.server.jms.producer.WaitForReplyContextMap();
        }
        return waitForReplyContextMap;
    }
}
