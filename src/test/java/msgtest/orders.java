/*
 * Trigger target services that record each delivery in shared static lists and counters, and that
 * fail the first delivery of marked messages. Tests use them to watch redelivery, retry, resource
 * monitoring, run-as users and concurrency. The lists are copy-on-write and the counters atomic
 * because server threads write them while the test thread reads.
 */
package msgtest;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Java service of the test package MsgTest that its JMS trigger runs.
 */
public final class orders {

    /** Each message body taken, with "+redelivered" when the provider delivered it again. */
    public static final List<String> taken = new CopyOnWriteArrayList<String>();

    private orders() {
    }

    /** The user take last ran as. */
    public static volatile String takenAs;

    /**
     * Takes a JMSMessage; a message whose body is "fail-once" fails the first time it comes, one
     * whose body is "transient-once" fails transiently the first time.
     */
    public static void take(IData pipeline) throws ServiceException {
        IDataMap message = new IDataMap(pipeline).getAsIDataMap("JMSMessage");
        String body = message.getAsIDataMap("body").getAsString("string");
        // Only the exact string "true" in the JMSRedelivered header counts as a redelivery.
        boolean again = "true".equals(message.getAsIDataMap("header").getAsString("JMSRedelivered"));
        // Recorded before any throw, so a failed delivery still shows: "fail-once" first, then
        // "fail-once+redelivered" on the redelivery.
        taken.add(body + (again ? "+redelivered" : ""));
        takenAs = InvokeState.getCurrentUser().getName();
        if ("fail-once".equals(body) && !again) {
            throw new ServiceException("first delivery fails");
        }
        if ("transient-once".equals(body) && !again) {
            // ISRuntimeException marks this failure as transient, unlike the ServiceException
            // above.
            throw new ISRuntimeException("resource not there");
        }
    }

    /** The ids of the msgtest.docs:Order documents a messaging-realm trigger handed over. */
    public static final List<String> docs = new CopyOnWriteArrayList<String>();

    /** Takes an Order; one marked retry fails, transiently, the first time it comes. */
    public static void onDoc(IData pipeline) {
        String id = new IDataMap(pipeline).getAsIDataMap("msgtest.docs:Order").getAsString("id");
        // Decided before the id is added, so the first arrival sees first as true and every later
        // one sees false. docs keeps duplicates, so a retried id appears twice.
        boolean first = !docs.contains(id);
        docs.add(id);
        // retry must be the string "true"; an Order without it never throws.
        if (first && "true".equals(new IDataMap(pipeline).getAsIDataMap("msgtest.docs:Order").getAsString("retry"))) {
            throw new ISRuntimeException("try again later");
        }
    }

    /** Whether the resource a JMS trigger monitors is back. */
    public static volatile boolean resourceBack;

    /** A JMS trigger's resource monitoring service: whether the resource is available. */
    public static void available(IData pipeline) {
        // Answers "true" or "false" as a string, following resourceBack at the moment of the call.
        new IDataMap(pipeline).put("isAvailable", String.valueOf(resourceBack));
    }

    /** The user each run of busy ran as; the runs of busy going on, and the most there were at once. */
    public static final List<String> busyAs = new CopyOnWriteArrayList<String>();
    public static final AtomicInteger running = new AtomicInteger();
    public static final AtomicInteger mostRunning = new AtomicInteger();

    /** Takes any document for a while. */
    public static void busy(IData pipeline) throws InterruptedException {
        // mostRunning takes the larger of itself and the new running count, so it keeps the peak
        // of overlapping runs.
        mostRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
        Thread.sleep(300);
        running.decrementAndGet();
        // The user is recorded after the sleep, so busyAs lists only runs that have finished.
        busyAs.add(InvokeState.getCurrentUser().getName());
    }
}
