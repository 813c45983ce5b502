/*
 * A service that copies each pipeline it gets, together with the running user, into a queue that
 * tests read.
 */
package starttest;

import com.talrero.is.util.IDataMap;
import com.wm.data.IData;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The Java services of the test package StartTest (folder starttest.ws).
 */
public final class ws {

    /** The pipelines the record service was run with, in order, each with the user it ran as. */
    public static final BlockingQueue<Map<String, Object>> recorded = new LinkedBlockingQueue<>();

    private ws() {
    }

    public static void record(IData pipeline) {
        // A shallow copy taken now, so later top-level changes to the pipeline do not reach the
        // recorded map.
        Map<String, Object> run = new HashMap<>(new IDataMap(pipeline));
        // Overwrites any pipeline key named user with the name of the running user.
        run.put("user", com.wm.app.b2b.server.InvokeState.getCurrentUser().getName());
        recorded.add(run);
    }
}
