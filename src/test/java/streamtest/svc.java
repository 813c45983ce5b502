/*
 * Trigger targets that queue deep copies of the pipelines they get, keyed by each pipeline's first
 * key. Alongside them are a target that fails once, a transform step and an availability check.
 * Tests block on take until a matching pipeline arrives or the wait ends.
 */
package streamtest;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Java service of the test package StreamTest (folder streamtest.svc): the target of its
 * event triggers.
 */
public final class svc {

    /** The pipelines the triggers handed over, by their first key (the label or the result's name). */
    static final Map<String, LinkedBlockingQueue<IData>> received = new ConcurrentHashMap<>();

    static LinkedBlockingQueue<IData> queue(String key) {
        // Creates the queue on first use, so a test can wait on a key before any pipeline with it
        // arrives, and both sides share one queue.
        return received.computeIfAbsent(key, k -> new LinkedBlockingQueue<>());
    }

    /** The next pipeline handed over under the key, or null after the wait. */
    public static IData take(String key, int seconds) throws InterruptedException {
        // Removes the pipeline it returns, so each one is taken only once.
        return queue(key).poll(seconds, TimeUnit.SECONDS);
    }

    public static boolean isEmpty(String key) {
        return queue(key).isEmpty();
    }

    private svc() {
    }

    /** The pipelines the retried trigger handed over once it succeeded. */
    public static final LinkedBlockingQueue<IData> retried = new LinkedBlockingQueue<>();

    /** Calls of the retried trigger's target; the first fails as a transient error. */
    public static final AtomicInteger flakyCalls = new AtomicInteger();

    public static void record(IData pipeline) throws java.io.IOException {
        IDataCursor c = pipeline.getCursor();
        // Only the first key in cursor order picks the queue; an empty pipeline is dropped.
        if (c.next()) {
            // A deep clone, so later changes the caller makes to the pipeline do not alter what
            // the test reads.
            queue(c.getKey()).add(IDataUtil.deepClone(pipeline));
        }
        // Released on both paths, after the key has been read.
        c.destroy();
    }

    public static void flaky(IData pipeline) throws java.io.IOException {
        // Every call counts, failed or not: call 1 throws a transient error and call 2 adds the
        // pipeline to retried.
        if (flakyCalls.incrementAndGet() == 1) {
            throw new ISRuntimeException("the resource is not there yet");
        }
        retried.add(IDataUtil.deepClone(pipeline));
    }

    /** The transform step of the relay trigger: the key of its event in capitals. */
    public static void shout(IData pipeline) {
        IDataCursor c = IDataUtil.getIData(pipeline.getCursor(), "order").getCursor();
        // Changes the order document in place, so the uppercase key is what the trigger passes on;
        // "a-1" becomes "A-1".
        IDataUtil.put(c, "key", IDataUtil.getString(c, "key").toUpperCase());
    }

    /** The resource monitoring service of the retried trigger. */
    public static void available(IData pipeline) {
        // Always reports the resource as available.
        IDataUtil.put(pipeline.getCursor(), "isAvailable", "true");
    }
}
