/*
 * Runs one service invocation as a Runnable and hands its outcome back to the thread that set it
 * up. init records the service, input and session, and builds a fresh InvokeState from the
 * session's user and the caller's tenant and workspace, so it must run on the caller's thread
 * before the task is scheduled. run executes the service under that state, keeps the output or any
 * Throwable, and releases a one-shot latch. getIData waits on the latch, then rethrows the failure
 * or returns the output.
 */
package com.wm.app.b2b.server;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;

/**
 * Runs one service on a thread of the thread manager, for the session that asked; the caller
 * takes the result with getIData(), which waits for the service to end.
 */
public class ServiceThread implements Runnable {

    protected NSName service;
    protected IData input;
    protected Session session;
    protected InvokeState state;

    /**
     * Without the latch, await and getIData return at once, so the caller must know by other means
     * that the run has finished.
     */
    private final boolean useLatch;
    private CountDownLatch latch;
    private volatile IData output;
    private volatile Throwable error;

    public ServiceThread() {
        this(true);
    }

    /** With useLatch, getIData() waits until the service has run. */
    public ServiceThread(boolean useLatch) {
        this.useLatch = useLatch;
    }

    public ServiceThread(NSName service, Session session, IData input) {
        this(true);
        init(service, session, input);
    }

    public void init(NSName service, Session session, IData input) {
        this.service = service;
        this.input = input;
        // Clearing the old results and making a new latch lets one instance be initialized and run
        // again, since a counted-down latch cannot be reset.
        this.output = null;
        this.error = null;
        this.latch = useLatch ? new CountDownLatch(1) : null;
        init(session);
    }

    /** Sets up the state the service runs in: the session and the caller's user. */
    protected void init(Session session) {
        this.session = session;
        InvokeState caller = InvokeState.getCurrentState();
        state = new InvokeState();
        state.setSession(session);
        // A session without a user falls back to the user of the calling thread's state.
        User user = session != null && session.getUser() != null ? session.getUser() : InvokeState.getCurrentUser();
        state.setUser(user);
        if (caller != null) {
            state.setTenantID(caller.getTenantID());
            state.setWorkspaceId(caller.getWorkspaceIdOrRoot());
        }
    }

    public void run() {
        try {
            execute();
        } catch (Throwable t) {
            // Throwable is caught, not only Exception, so errors also reach getIData instead of
            // being lost with the worker thread.
            error = t;
        } finally {
            if (latch != null) {
                latch.countDown();
            }
        }
    }

    /** Runs the service under this thread's state. */
    protected void execute() throws Exception {
        InvokeState saved = InvokeState.getCurrentState();
        InvokeState.setCurrentState(state);
        try {
            output = invokeService();
        } finally {
            // The thread's previous state is restored even on failure, so a pooled thread does not
            // keep this run's state.
            InvokeState.setCurrentState(saved);
        }
    }

    protected IData invokeService() throws Exception {
        return Service.doInvoke(service, session, input);
    }

    /** Waits at most millis for the service to end; false if it still runs. */
    public boolean await(long millis) throws InterruptedException {
        return latch == null || latch.await(millis, TimeUnit.MILLISECONDS);
    }

    /** The output of the service, once it has run; its failure is thrown here. */
    public IData getIData() throws ServiceException {
        if (latch != null) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                // The interrupt flag is set again before wrapping, so callers further up still see
                // the interruption.
                Thread.currentThread().interrupt();
                throw new ServiceException(e);
            }
        }
        Throwable t = error;
        // A ServiceException is rethrown unchanged, keeping its status code; any other failure is
        // wrapped.
        if (t instanceof ServiceException) {
            throw (ServiceException) t;
        }
        if (t != null) {
            throw new ServiceException(t);
        }
        return output;
    }
}
