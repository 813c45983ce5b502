package com.wm.app.b2b.server.jca.transactions;

import javax.resource.ResourceException;
import javax.resource.spi.LocalTransaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Lets a transaction drive a resource's local transaction as an XA resource: the branch begins it
 * and commit or rollback ends it. A local transaction cannot be prepared; it takes part as the
 * last resource.
 */
public class WmLocalXAResource implements XAResource {

    private final LocalTransaction localTransaction;
    private int timeout;

    public WmLocalXAResource(LocalTransaction localTransaction) {
        this.localTransaction = localTransaction;
    }

    public void start(Xid xid, int flags) throws XAException {
        if (flags == TMNOFLAGS) {
            try {
                localTransaction.begin();
            } catch (ResourceException e) {
                throw error(e);
            }
        }
    }

    public void end(Xid xid, int flags) {
    }

    public int prepare(Xid xid) {
        return XA_OK;
    }

    public void commit(Xid xid, boolean onePhase) throws XAException {
        try {
            localTransaction.commit();
        } catch (ResourceException e) {
            throw error(e);
        }
    }

    public void rollback(Xid xid) throws XAException {
        try {
            localTransaction.rollback();
        } catch (ResourceException e) {
            throw error(e);
        }
    }

    public void forget(Xid xid) {
    }

    public Xid[] recover(int flag) {
        return new Xid[0];
    }

    public boolean isSameRM(XAResource other) {
        return other == this;
    }

    public int getTransactionTimeout() {
        return timeout;
    }

    public boolean setTransactionTimeout(int seconds) {
        timeout = seconds;
        return true;
    }

    private static XAException error(ResourceException e) {
        XAException xe = new XAException(XAException.XAER_RMERR);
        xe.initCause(e);
        return xe;
    }
}
