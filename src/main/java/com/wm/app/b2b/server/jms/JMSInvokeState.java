/*
 * Holds the JMS state of one service invoke, each part built on first use: the name of the trigger
 * that started it, the transacted sessions enlisted in its transaction, the on-demand consumers it
 * opened and the reply contexts it waits on. ExecutionTask sets the trigger name and, for a
 * transacted session, calls enlistTransactedSession. That method enlists the session, records it
 * by alias in the session map and registers a completion listener, so the session's work ends with
 * the service.
 */
package com.wm.app.b2b.server.jms;

import com.wm.app.b2b.server.invoke.ServiceCompletionImpl;
import com.wm.app.b2b.server.jms.consumer.OnDemandConsumerList;
import com.wm.app.b2b.server.jms.producer.WaitForReplyContextMap;

import javax.jms.Session;
import javax.transaction.Transaction;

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
    private OnDemandConsumerList onDemandConsumerList;
    private WaitForReplyContextMap waitForReplyContextMap;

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
    public TransactedSession enlistTransactedSession(String aliasName, Session session,
            Transaction transaction) throws Exception {
        // The session is enlisted before it is stored, so an enlist that throws leaves no entry in
        // the map and registers no listener. A second enlist for the same alias replaces the
        // earlier entry.
        TransactedSession ts = new TransactedSession(session);
        ts.enlist(transaction);
        getTransactedSessionMap().put(aliasName, ts);
        ServiceCompletionImpl.getInstance().addListener(new ServiceCompletionJMSListener());
        return ts;
    }

    /** The consumers the invoke opened, made on first use. */
    public synchronized OnDemandConsumerList getOnDemandConsumerList() {
        if (onDemandConsumerList == null) {
            onDemandConsumerList = new OnDemandConsumerList();
        }
        return onDemandConsumerList;
    }

    /** The replies the invoke waits for, made on first use. */
    public synchronized WaitForReplyContextMap getWaitForReplyContextMap() {
        if (waitForReplyContextMap == null) {
            waitForReplyContextMap = new WaitForReplyContextMap();
        }
        return waitForReplyContextMap;
    }
}
