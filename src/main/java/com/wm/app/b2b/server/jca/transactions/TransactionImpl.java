/*
 * All enlisted resources share one Xid, built per transaction from a counter shared by the
 * process. enlistResource and delistResource bracket each resource's work with start and end.
 * commit runs the synchronizations, prepares when there is more than one resource, then commits
 * each resource; on failure it rolls back or reports a mixed outcome. Every public method is
 * synchronized on the transaction.
 */
package com.wm.app.b2b.server.jca.transactions;

import java.util.ArrayList;
import java.util.List;

import javax.transaction.HeuristicMixedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * A transaction of the server's transaction manager: the resources enlisted in it are started on
 * one branch and completed together, in one phase when there is one resource, else in two.
 */
public class TransactionImpl implements Transaction {

    /**
     * Seeded with the start time, and incremented only through nextId under the class lock.
     */
    private static long lastId = System.currentTimeMillis();

    private final Xid xid;
    private final List<XAResource> resources = new ArrayList<XAResource>();
    private final List<Synchronization> synchronizations = new ArrayList<Synchronization>();
    private int status = Status.STATUS_ACTIVE;

    public TransactionImpl() {
        // The global id is the decimal text of the counter, so it differs for each TransactionImpl
        // within this process; the branch qualifier is the same for all of them.
        final byte[] gtrid = Long.toString(nextId()).getBytes();
        xid = new Xid() {
            public int getFormatId() { return 0x574D; }
            public byte[] getGlobalTransactionId() { return gtrid; }
            public byte[] getBranchQualifier() { return new byte[] {1}; }
        };
    }

    private static synchronized long nextId() {
        return ++lastId;
    }

    /** The number of resources enlisted so far. */
    public synchronized int enlistedResources() {
        return resources.size();
    }

    public synchronized boolean enlistResource(XAResource xar) throws RollbackException, SystemException {
        if (status == Status.STATUS_MARKED_ROLLBACK) {
            throw new RollbackException();
        }
        if (status != Status.STATUS_ACTIVE) {
            return false;
        }
        try {
            // A resource already in the list is resumed rather than started and is not added
            // again. A failing start returns false without adding the resource.
            xar.start(xid, resources.contains(xar) ? XAResource.TMRESUME : XAResource.TMNOFLAGS);
        } catch (XAException e) {
            return false;
        }
        if (!resources.contains(xar)) {
            resources.add(xar);
        }
        return true;
    }

    public synchronized boolean delistResource(XAResource xar, int flag) throws SystemException {
        if (!resources.contains(xar)) {
            return false;
        }
        try {
            xar.end(xid, flag);
            return true;
        } catch (XAException e) {
            // A failed end marks the transaction for rollback: the next enlist throws
            // RollbackException, and commit rolls back.
            status = Status.STATUS_MARKED_ROLLBACK;
            return false;
        }
    }

    public synchronized void commit() throws RollbackException, HeuristicMixedException, SystemException {
        if (status == Status.STATUS_MARKED_ROLLBACK) {
            rollback();
            throw new RollbackException();
        }
        beforeCompletion();
        status = Status.STATUS_PREPARING;
        try {
            // With one resource, prepare is skipped and commit is called with onePhase true. With
            // no resources nothing is called, and the transaction still ends as committed.
            if (resources.size() > 1) {
                for (XAResource xar : resources) {
                    xar.prepare(xid);
                }
            }
            status = Status.STATUS_COMMITTING;
            for (XAResource xar : resources) {
                xar.commit(xid, resources.size() == 1);
            }
        } catch (XAException e) {
            // The status tells which phase failed. A failed prepare leads to a rollback of all
            // resources. A failure while committing may leave some resources committed, so the
            // status becomes UNKNOWN and a HeuristicMixedException is thrown.
            if (status == Status.STATUS_PREPARING) {
                rollback();
                throw (RollbackException) new RollbackException(e.toString()).initCause(e);
            }
            status = Status.STATUS_UNKNOWN;
            throw (HeuristicMixedException) new HeuristicMixedException(e.toString()).initCause(e);
        }
        status = Status.STATUS_COMMITTED;
        afterCompletion();
    }

    public synchronized void rollback() throws SystemException {
        status = Status.STATUS_ROLLING_BACK;
        SystemException error = null;
        for (XAResource xar : resources) {
            try {
                xar.rollback(xid);
            } catch (XAException e) {
                // Every resource is asked to roll back even after one fails. Only the last failure
                // is thrown, and only after the synchronizations have run.
                error = (SystemException) new SystemException(e.toString()).initCause(e);
            }
        }
        status = Status.STATUS_ROLLEDBACK;
        afterCompletion();
        if (error != null) {
            throw error;
        }
    }

    public synchronized int getStatus() {
        return status;
    }

    public synchronized void setRollbackOnly() {
        // Only an active transaction can be marked; other states are left as they are.
        if (status == Status.STATUS_ACTIVE) {
            status = Status.STATUS_MARKED_ROLLBACK;
        }
    }

    public synchronized void registerSynchronization(Synchronization sync) {
        synchronizations.add(sync);
    }

    private void beforeCompletion() {
        for (Synchronization sync : synchronizations) {
            sync.beforeCompletion();
        }
    }

    private void afterCompletion() {
        for (Synchronization sync : synchronizations) {
            // Each synchronization receives the final status, COMMITTED or ROLLEDBACK.
            sync.afterCompletion(status);
        }
    }
}
