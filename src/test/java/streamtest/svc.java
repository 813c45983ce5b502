package streamtest;

import com.wm.data.IData;
import com.wm.data.IDataUtil;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The Java service of the test package StreamTest (folder streamtest.svc): the target of its
 * event triggers.
 */
public final class svc {

    /** The pipelines the triggers handed over. */
    public static final LinkedBlockingQueue<IData> received = new LinkedBlockingQueue<>();

    private svc() {
    }

    public static void record(IData pipeline) throws java.io.IOException {
        received.add(IDataUtil.deepClone(pipeline));
    }
}
