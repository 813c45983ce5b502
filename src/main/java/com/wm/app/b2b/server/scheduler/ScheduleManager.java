/*
 * Keeps the tasks in a shared map keyed by UUID; init loads the map and must come before start.
 * The scheduler thread wakes every second and, unless paused, starts a daemon worker for each
 * active task that is not running and whose next run is due. runTask invokes the service, computes
 * the next run and saves the task. Adding, cancelling and suspending write to the database first
 * and then change the map, while shutdown interrupts the loop and empties the map.
 */
package com.wm.app.b2b.server.scheduler;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.scheduler.resources.SchedBundle;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;
import com.wm.util.text.UUID;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the tasks of the users at their times. The tasks live in IS_USER_TASKS of the ISInternal
 * database; each due task runs its service as its user on a thread of its own, named as the
 * scheduler's threads that a forced quiesce interrupts, and its next run, state and last error
 * are saved after every run. A paused scheduler starts no task.
 */
public class ScheduleManager implements Runnable
{
    /**
     * A concurrent map, because the scheduler thread iterates it while callers add and remove
     * tasks.
     */
    private static final Map<String, UserTask> tasks = new ConcurrentHashMap<String, UserTask>();

    private static volatile boolean paused = false;

    /**
     * The current scheduler thread; a loop keeps running only while this field names its own
     * thread, so shutdown or a later start ends an older loop.
     */
    private static volatile Thread thread = null;

    private ScheduleManager()
    {
    }

    /** Reads the saved tasks, which a package's startup service may then see and change; start() runs them. */
    public static synchronized void init()
    {
        // Once a scheduler thread exists, the tasks are not loaded again.
        if (thread != null)
            return;
        try
        {
            for (UserTask t : ScheduleDB.load())
            {
                // An active task without a next run gets one computed; a task with a saved next
                // run keeps it.
                if ("active".equals(t.state) && t.nextRun == 0)
                    t.schedule();
                tasks.put(t.uuid, t);
            }
        }
        catch (Exception e)
        {
            // A failure is logged, not thrown, and the scheduler keeps whatever tasks were put
            // into the map before it.
            JournalLogger.logError(SchedBundle.NO_DATABASE, 137, e.getMessage());
        }
    }

    /** Starts the scheduler thread, which runs the tasks when they are due. */
    public static synchronized void start()
    {
        thread = new Thread(new ScheduleManager(), "Scheduler");
        thread.setDaemon(true);
        thread.start();
    }

    public static synchronized void shutdown()
    {
        if (thread != null)
            thread.interrupt();
        thread = null;
        tasks.clear();
    }

    public static boolean isPaused()
    {
        return paused;
    }

    public static void pause()
    {
        paused = true;
    }

    public static void resume()
    {
        paused = false;
    }

    public static boolean debugEnabled()
    {
        return JournalLogger.isLogEnabled(SchedBundle.DEBUG, 137, JournalLogger.TRACE);
    }

    public static void debug(String msg)
    {
        JournalLogger.log(SchedBundle.DEBUG, 137, JournalLogger.TRACE, msg);
    }

    public static void debug(Throwable t)
    {
        debug(Util.getStackTrace(t));
    }

    /** Saves a new task and schedules its first run; returns its id. */
    public static String addTask(UserTask t) throws ServiceException, SQLException
    {
        t.uuid = UUID.generate();
        // The first run is computed before the insert, so NEXTRUN and STATE are saved with the
        // row; the task joins the map only after the insert succeeds.
        t.schedule();
        ScheduleDB.insert(t);
        tasks.put(t.uuid, t);
        return t.uuid;
    }

    public static UserTask getTask(String uuid)
    {
        return tasks.get(uuid);
    }

    public static UserTask[] getTasks()
    {
        return tasks.values().toArray(new UserTask[0]);
    }

    public static void cancelTask(String uuid) throws SQLException
    {
        ScheduleDB.delete(uuid);
        tasks.remove(uuid);
    }

    public static void suspendTask(String uuid, boolean suspend) throws SQLException
    {
        UserTask t = tasks.get(uuid);
        // An expired task stays expired, and an unknown id does nothing.
        if (t != null && !"expired".equals(t.state))
        {
            t.state = suspend ? "suspended" : "active";
            ScheduleDB.update(t);
        }
    }

    public void run()
    {
        // The loop checks once a second, so a task starts up to about a second after its next run.
        while (thread == Thread.currentThread())
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                // An interrupt during the sleep, as shutdown sends, ends the loop.
                return;
            }
            if (paused)
                continue;
            long now = System.currentTimeMillis();
            for (final UserTask t : tasks.values())
            {
                if ("active".equals(t.state) && !t.running && t.nextRun <= now)
                {
                    // The flag is set here on the scheduler thread before the worker starts, so
                    // the next pass cannot start the task twice; runTask clears it.
                    t.running = true;
                    Thread worker = new Thread(() -> runTask(t), "Service Thread Pool - Scheduler - task " + t.uuid);
                    worker.setDaemon(true);
                    worker.start();
                }
            }
        }
    }

    /** Runs the task's service as its user, then saves when it runs next. */
    static void runTask(UserTask t)
    {
        try
        {
            // Each worker gets a fresh invoke state and a scheduler session, then runs as the
            // task's user, or as "Administrator" when no user is set.
            InvokeState.setCurrentState(new InvokeState());
            InvokeState.setCurrentSession(new Session("(scheduler)", 0L, "(scheduler)"));
            InvokeState.setCurrentUser(UserManager.getUser(t.runAsUser == null ? "Administrator" : t.runAsUser));
            Service.doInvoke(NSName.create(t.service), t.inputs == null ? IDataFactory.create() : t.inputs);
            t.lastError = null;
        }
        catch (Throwable e)
        {
            // A service failure is recorded as the last error and logged, and the next run is
            // still scheduled.
            t.lastError = e.toString();
            JournalLogger.logError(SchedBundle.TASK_FAILED, 137, new Object[] { t.uuid, t.service, e.getMessage() });
        }
        try
        {
            t.next(System.currentTimeMillis());
            ScheduleDB.update(t);
        }
        catch (Exception e)
        {
            Server.logError(e);
        }
        finally
        {
            // Cleared even when saving fails, so the task can start again at its next run.
            t.running = false;
        }
    }
}
