package com.wm.app.b2b.server;

/**
 * A thread of the server. It carries its own InvokeState, which is the current state of the
 * work it runs.
 */
public class ServerThread extends Thread {

    private InvokeState invokeState;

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
        if (invokeState == null && Thread.currentThread() == this) {
            invokeState = new InvokeState();
        }
        return invokeState;
    }

    public void setInvokeState(InvokeState state) {
        this.invokeState = state;
    }
}
