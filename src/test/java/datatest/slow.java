package datatest;

import com.wm.data.IData;

/**
 * The Java service of the data test package: it takes two seconds.
 */
public final class slow {

    private slow() {
    }

    public static void nap(IData pipeline) throws InterruptedException {
        Thread.sleep(2000);
    }
}
