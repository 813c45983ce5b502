// Stand-in for the messaging realm's client API (com.pcbsys.nirvana.client): an in-memory realm in this JVM, a named object: the events of a channel kept for one subscriber until acknowledged.
package com.pcbsys.nirvana.client;

import java.util.ArrayDeque;
import java.util.Deque;

public class nDurable {

    private final String name;
    private final boolean serial;
    private final Deque<nConsumeEvent> pending = new ArrayDeque<nConsumeEvent>();
    private nEventListener listener;
    private int window;
    private int inFlight;
    private boolean paused;
    private boolean closed;
    private Thread delivery;

    nDurable(String name, boolean serial) {
        this.name = name;
        this.serial = serial;
    }

    public String getName() {
        return name;
    }

    public boolean isSerial() {
        return serial;
    }

    synchronized void offer(nConsumeEvent event) {
        pending.add(event);
        notifyAll();
    }

    synchronized void subscribe(nEventListener l, int windowSize) {
        listener = l;
        window = windowSize;
        paused = false;
        if (delivery == null) {
            delivery = new Thread(this::deliver, "realm named object " + name);
            delivery.setDaemon(true);
            delivery.start();
        }
        notifyAll();
    }

    synchronized void unsubscribe(nEventListener l) {
        if (listener == l) {
            listener = null;
            inFlight = 0;
        }
    }

    synchronized void setPaused(nEventListener l, boolean pause) {
        if (listener == l) {
            paused = pause;
            notifyAll();
        }
    }

    synchronized void close() {
        closed = true;
        pending.clear();
        notifyAll();
    }

    /** An event was processed: the next may come. */
    synchronized void ack(nConsumeEvent event) {
        inFlight = Math.max(0, inFlight - 1);
        notifyAll();
    }

    /** An event was not processed: with redeliver it comes again, before the others. */
    synchronized void rollback(nConsumeEvent event, boolean redeliver) {
        inFlight = Math.max(0, inFlight - 1);
        if (redeliver && !closed) {
            pending.addFirst(event.copy(event.getChannelName(), event.getEventID(), this));
        }
        notifyAll();
    }

    private void deliver() {
        while (true) {
            nEventListener l;
            nConsumeEvent event;
            synchronized (this) {
                while (!closed && (listener == null || paused || inFlight >= window || pending.isEmpty())) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (closed) {
                    return;
                }
                l = listener;
                event = pending.poll();
                inFlight++;
            }
            l.go(event);
        }
    }
}
