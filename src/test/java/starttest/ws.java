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

    /** The pipelines the record service was run with, in order. */
    public static final BlockingQueue<Map<String, Object>> recorded = new LinkedBlockingQueue<>();

    private ws() {
    }

    public static void record(IData pipeline) {
        recorded.add(new HashMap<>(new IDataMap(pipeline)));
    }
}
