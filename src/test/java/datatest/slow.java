/*
 * Java services that block the calling thread for a fixed time or suspend every scheduler task,
 * leaving public traces for callers to read.
 */
package datatest;

import com.wm.app.b2b.server.scheduler.ScheduleManager;
import com.wm.app.b2b.server.scheduler.UserTask;
import com.wm.data.IData;

/**
 * The Java services of the data test package: nap takes two seconds, doze thirty; suspend
 * suspends each task of the scheduler.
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
        // Stored before the sleep, so another thread can find this one for the whole 30 s; an
        // interrupt ends the sleep with InterruptedException.
        dozing = Thread.currentThread();
        Thread.sleep(30000);
    }

    /** The ids of the tasks suspend suspended. */
    public static final java.util.List<String> suspended = new java.util.concurrent.CopyOnWriteArrayList<>();

    public static void suspend(IData pipeline) throws Exception {
        for (UserTask t : ScheduleManager.getTasks()) {
            ScheduleManager.suspendTask(t.getUUID(), true);
            // Each id is added only after its suspendTask call returns, so if a suspension throws,
            // that task is not listed and the loop stops there.
            suspended.add(t.getUUID());
        }
    }
}
