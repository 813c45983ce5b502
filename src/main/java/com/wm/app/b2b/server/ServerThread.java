/*
 * Server worker thread that owns one InvokeState and acts as the lifecycle handler for the service
 * runs on it. getInvokeState creates the state lazily, but only when the thread itself calls it.
 * getServiceName and canCancel both look at the bottom of the state's call stack through
 * outermostService. Listeners are kept in a copy-on-write list, so firing an event can iterate
 * while listeners are added or removed.
 */
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSService;
import com.wm.util.lifecycle.LifecycleEvent;
import com.wm.util.lifecycle.LifecycleHandler;
import com.wm.util.lifecycle.LifecycleListener;

import java.util.List;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A thread of the server. It carries its own InvokeState, which is the current state of the
 * work it runs, and is the lifecycle handler of the services it runs: its run of a service may
 * be stopped, and the listeners registered for the run are told of it.
 */
public class ServerThread extends Thread implements LifecycleHandler {

    /**
     * The field is volatile so that a state set or lazily created on this thread is seen by other
     * threads that inspect it.
     */
    private volatile InvokeState invokeState;
    private final List<LifecycleListener> listeners = new CopyOnWriteArrayList<LifecycleListener>();

    public ServerThread() {
        super();
    }

    public ServerThread(Runnable target) {
        super(target);
    }

    public ServerThread(Runnable target, String name) {
        super(target, name);
    }

    /**
     * The state of the work the thread runs; work that starts without one (a pooled thread's
     * next job) gets a fresh state, as the code run on server threads takes one for granted.
     */
    public InvokeState getInvokeState() {
        // The thread check stops another thread from attaching a state to this thread; such a
        // caller gets null instead.
        if (invokeState == null && Thread.currentThread() == this) {
            invokeState = new InvokeState();
        }
        return invokeState;
    }

    public void setInvokeState(InvokeState state) {
        this.invokeState = state;
    }

    /** The full name of the outermost service the thread runs now, or null. */
    public String getServiceName() {
        NSService svc = outermostService();
        return svc == null ? null : svc.getNSName().getFullName();
    }

    /**
     * Whether the thread runs a service of a users' package, a run counted as a service thread
     * and waited for by a quiesce; the server's own services (the quiesce itself) are not.
     */
    public boolean canCancel() {
        NSService svc = outermostService();
        // A system BaseService at the bottom of the stack makes the run non-cancelable; any other
        // service counts as cancelable.
        return svc != null && !(svc instanceof BaseService && ((BaseService) svc).isSystemService());
    }

    /** The first service on the call stack of the thread's state, or null. */
    private NSService outermostService() {
        // The field is read once, so a concurrent setInvokeState cannot swap the state between the
        // null check and its use.
        InvokeState state = invokeState;
        Stack stack = state == null ? null : state.getCallStack();
        if (stack == null) {
            return null;
        }
        // Locking makes isEmpty and firstElement one step, so a pop between them cannot throw;
        // element 0 is the first pushed, which is the outermost call.
        synchronized (stack) {
            return stack.isEmpty() ? null : (NSService) stack.firstElement();
        }
    }

    public void addLifecycleListener(LifecycleListener l) {
        listeners.add(l);
    }

    public void removeLifecycleListener(LifecycleListener l) {
        listeners.remove(l);
    }

    public void fireLifecycleEvent(LifecycleEvent e) {
        // Listeners get the event in registration order, and an exception from one of them stops
        // the rest.
        for (LifecycleListener l : listeners) {
            l.update(e);
        }
    }
}
