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

    public InvokeState getInvokeState() {
        return invokeState;
    }

    public void setInvokeState(InvokeState state) {
        this.invokeState = state;
    }
}
