package datatest;

import com.wm.data.IData;

/**
 * The Java services of the data test package: nap takes two seconds, doze thirty.
 */
public final class slow {

    private slow() {
    }

    public static void nap(IData pipeline) throws InterruptedException {
        Thread.sleep(2000);
    }

    /** The thread that last ran doze. */
    public static volatile Thread dozing;

    public static void doze(IData pipeline) throws InterruptedException {
        dozing = Thread.currentThread();
        Thread.sleep(30000);
    }
}
