package streamtest;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Java service of the test package StreamTest (folder streamtest.svc): the target of its
 * event triggers.
 */
public final class svc {

    /** The pipelines the triggers handed over. */
    public static final LinkedBlockingQueue<IData> received = new LinkedBlockingQueue<>();

    private svc() {
    }

    /** The pipelines the retried trigger handed over once it succeeded. */
    public static final LinkedBlockingQueue<IData> retried = new LinkedBlockingQueue<>();

    /** Calls of the retried trigger's target; the first fails as a transient error. */
    public static final AtomicInteger flakyCalls = new AtomicInteger();

    public static void record(IData pipeline) throws java.io.IOException {
        received.add(IDataUtil.deepClone(pipeline));
    }

    public static void flaky(IData pipeline) throws java.io.IOException {
        if (flakyCalls.incrementAndGet() == 1) {
            throw new ISRuntimeException("the resource is not there yet");
        }
        retried.add(IDataUtil.deepClone(pipeline));
    }

    /** The resource monitoring service of the retried trigger. */
    public static void available(IData pipeline) {
        IDataUtil.put(pipeline.getCursor(), "isAvailable", "true");
    }
}
