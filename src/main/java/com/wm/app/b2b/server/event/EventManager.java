package com.wm.app.b2b.server.event;

import com.wm.app.b2b.server.Server;
import com.wm.control.ControlException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.event.Event;
import com.wm.util.event.EventQueue;
import com.wm.util.event.EventSubscriber;
import com.wm.util.pool.ThreadPool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class EventManager {
    public static final int MIN_THREADS_DEF = 2;
    public static final int MAX_THREADS_DEF = 5;
    static final String MIN_THREADS_PROP = "watt.server.eventMgr.minThreads";
    static final String MAX_THREADS_PROP = "watt.server.eventMgr.maxThreads";
    static final String AUDIT_ASYNC_PROP = "watt.server.event.audit.async";
    static final String EXCEPTION_ASYNC_PROP = "watt.server.event.exception.async";
    static final String TX_ASYNC_PROP = "watt.server.event.tx.async";
    static final String GD_ASYNC_PROP = "watt.server.event.gd.async";
    static final String STAT_ASYNC_PROP = "watt.server.event.stat.async";
    static final String SESSION_ASYNC_PROP = "watt.server.event.session.async";
    static final String REPLICATION_ASYNC_PROP = "watt.server.event.replication.async";
    /**
     * LISTENER_ASYNC_PROP and ALARM_ASYNC_PROP hold the same key string as REPLICATION_ASYNC_PROP,
     * so setting any of them sets all three.
     */
    static final String LISTENER_ASYNC_PROP = "watt.server.event.replication.async";
    static final String ALARM_ASYNC_PROP = "watt.server.event.replication.async";
    static final String JMS_CSQ_ERROR_ASYNC_PROP = "watt.server.event.jmsDeliveryError.async";
    static final String JMS_RETRIEVAL_ERROR_ASYNC_PROP = "watt.server.event.jmsRetrievalError.async";
    static final String SECURITY_ASYNC_PROP = "watt.server.event.security.async";

    static EMThreadPool threadPool;
    // event queues keyed by event class name
    private static Hashtable queues = new Hashtable();
    // event queues keyed by event class
    private static Hashtable queuesbyclass = new Hashtable();
    private static Hashtable aliases = new Hashtable();
    private static int count = 0;
    private static Object countlock = new Object();
    private static boolean initialized = false;

    private static final String EVENTCONFIG_FILE = "eventcfg.bin";

    /**
     * When eventcfg.bin exists, its contents replace aliases, queues and count. Any read or decode
     * failure is logged, and the tables keep their current contents.
     */
    public static void loadCfg() {
        try {
            File f = new File(Server.getConfDir(), EVENTCONFIG_FILE);
            if (f.exists()) {
                IData config;
                IDataBinCoder coder = new IDataBinCoder();
                FileInputStream fis = new FileInputStream(f);
                config = coder.decode(new BufferedInputStream(fis));
                fis.close();
                setConfiguration(config);

                initialized = true;
            }
        } catch (Exception e) {
            Server.logError(e);
        }

    }

    /* sets up the event queues with their initial values. */
    public static void init() {
        loadCfg();
        boolean useAsync = true;

        useAsync = Boolean.valueOf(Config.getProperty("true", EventManager.AUDIT_ASYNC_PROP));
        updateQueue(useAsync, new AuditEvent(), "Audit Event", null);
        updateQueue(useAsync, new AuditErrorEvent(), "Audit Error Event", null);

        useAsync = Boolean.valueOf(Config.getProperty("true", EventManager.EXCEPTION_ASYNC_PROP));
        updateQueue(useAsync, new ExceptionEvent(), "Exception Event", null);
        updateQueue(useAsync, new ErrorEvent(), "Error Event", null);
        updateQueue(useAsync, new JournalEvent(), "Journal Event", null);


        // ReplicationEvent, AlarmEvent and PortStatusEvent all read REPLICATION_ASYNC_PROP, so
        // that one property decides sync or async for all three queues.
        useAsync = Boolean.valueOf(Config.getProperty("true", EventManager.REPLICATION_ASYNC_PROP));
        updateQueue(useAsync, new ReplicationEvent(), "Replication Event", null);


        useAsync = Boolean.valueOf(Config.getProperty("true", EventManager.STAT_ASYNC_PROP));
        updateQueue(useAsync, new StatEvent(), "Stat Event", new BaseSubscriber("*",
                "pub.event.stats:logToFile",
                "Default Stat Event Handler", true));

        // Service dispatch events are always asynchronous, whatever the configuration says.
        updateQueue(true, new ServiceDispatchEvent(), "Service Dispatch Event", null);
        // Only this call uses the two-argument updateQueue, so ShutDownEvent gets no alias and is
        // never listed by getEventTypes(). It is always asynchronous.
        updateQueue(true, new ShutDownEvent(0));

        useAsync = Boolean.valueOf(Config.getProperty("true", EventManager.SESSION_ASYNC_PROP));
        updateQueue(useAsync, new SessionStartEvent(), "Session Start Event", null);

        useAsync = Boolean.valueOf(Config.getProperty("true", EventManager.SESSION_ASYNC_PROP));
        updateQueue(useAsync, new SessionEndEvent(), "Session End Event", null);

        
        useAsync = Boolean.valueOf(Config.getProperty("true", EventManager.SESSION_ASYNC_PROP));
        updateQueue(useAsync, new SessionExpireEvent(), "Session Expire Event", null);

        useAsync = Boolean.valueOf(Config.getProperty("true", EventManager.REPLICATION_ASYNC_PROP));
        updateQueue(useAsync, new AlarmEvent(), "Alarm Event", null);

        useAsync = Boolean.valueOf(Config.getProperty("true", EventManager.TX_ASYNC_PROP));
        updateQueue(useAsync, new TxStartEvent(), "Tx Start Event", null);

        useAsync = Boolean.valueOf(Config.getProperty("true", EventManager.TX_ASYNC_PROP));
        updateQueue(useAsync, new TxEndEvent(), "Tx End Event", null);

        useAsync = Boolean.valueOf(Config.getProperty("true", EventManager.GD_ASYNC_PROP));
        updateQueue(useAsync, new GDStartEvent(), "GD Start Event", null);

        useAsync = Boolean.valueOf(Config.getProperty("true", EventManager.GD_ASYNC_PROP));
        updateQueue(useAsync, new GDEndEvent(), "GD End Event", null);

        useAsync = Boolean.valueOf(Config.getProperty("true", REPLICATION_ASYNC_PROP));
        updateQueue(useAsync, new PortStatusEvent(), "Port Status Event", null);

        useAsync = Boolean.valueOf(Config.getProperty("true", JMS_CSQ_ERROR_ASYNC_PROP));
        updateQueue(useAsync, new JMSDeliveryFailureEvent(), "JMS Delivery Failure Event", null);

        useAsync = Boolean.valueOf(Config.getProperty("true", JMS_RETRIEVAL_ERROR_ASYNC_PROP));
        updateQueue(useAsync, new JMSRetrievalFailureEvent(), "JMS Retrieval Failure Event", null);

        useAsync = Boolean.valueOf(Config.getProperty("true", SECURITY_ASYNC_PROP));
        updateQueue(useAsync, new SecurityEvent(), "Security Event", null);

        // The order matters here. shutdown() renumbers subscriber IDs from 0, writes eventcfg.bin
        // with the queues just built, and releases any existing pool; only after that does
        // setupThreadPool() create a fresh pool.
        initialized = true;
        shutdown();
        setupThreadPool();

    }

    /**
     * Updates the event queue based upon the event. Sets new queue.
     */
    static void updateQueue(boolean processAsync, Event sample, String aliasName, EventSubscriber defaultSub) {
        if (sample == null) {
            return;
        }
        EventQueue orig = getEventQueue(sample.getClassName());
        EventQueue newQueue = null;
        if (processAsync) {
            newQueue = new AsyncEventQueue();
        } else {
            newQueue = new BaseEventQueue();
        }
        if (aliasName != null) {
            addEventTypeAlias(aliasName, sample);
        }
        if (orig != null) {

            Enumeration e = orig.getSubscribers();
            while (e.hasMoreElements()) {
                Object temp = e.nextElement();
                if (temp instanceof EventSubscriber) {
                    newQueue.subscribe((EventSubscriber) temp);
                }
            }
        } else if (defaultSub != null) {
            newQueue.subscribe(defaultSub);
        }

        // addQueue ignores class names that already have a queue, so the old entry must be removed
        // first or the new queue would be dropped. queuesbyclass is overwritten inside addQueue.
        if (queues.containsKey(sample.getClassName())) {
            queues.remove(sample.getClassName());
        }
        addQueue(newQueue, sample);
    }

    /**
     * Updates the event queue based upon the event. Sets new queue.
     */
    static void updateQueue(boolean processAsync, Event event) {
        if (event == null) {
            return;
        }
        EventQueue orig = getEventQueue(event.getClassName());
        EventQueue newQueue = null;
        if (processAsync) {
            newQueue = new AsyncEventQueue();
        } else {
            newQueue = new BaseEventQueue();
        }
        if (orig != null) {

            Enumeration e = orig.getSubscribers();
            while (e.hasMoreElements()) {
                try {
                    EventSubscriber es = (EventSubscriber) e.nextElement();
                    newQueue.subscribe(es);
                } catch (Throwable t) {
                    JournalLogger.logError(77, 25, t.getLocalizedMessage());
                }
            }
        }


        if (queues.containsKey(event.getClassName())) {
            queues.remove(event.getClassName());
        }
        addQueue(newQueue, event);
    }


    /**
     * Set up our thread pool from config settings.
     */
    static void setupThreadPool() {
        int min, max;
        // get the min threads
        String s = Config.getProperty(MIN_THREADS_PROP);
        // A missing, blank or non-numeric property makes parseInt throw, so the default of 2 or 5
        // is used.
        s = s == null ? "" : s.trim();
        try {
            min = Integer.parseInt(s);
        } catch (Exception x) {
            min = MIN_THREADS_DEF;
        }

        // get the max threads
        s = Config.getProperty(MAX_THREADS_PROP);
        s = s == null ? "" : s.trim();
        try {
            max = Integer.parseInt(s);
        } catch (Exception x) {
            max = MAX_THREADS_DEF;
        }

        // check bounds
        if (min < 1) {
            min = 1; // at least one thread
        }
        if (min > max) {
            max = min + 1;  // keep max above min
        }

        threadPool = new EMThreadPool(min, max);

    }

    /**
     * Saves the configuration to disk and releases the thread pool.
     */
    public static void shutdown() {
        renumberSubscribers();
        try {
            // save configuration to disk
            File f = new File(Server.getConfDir(), EVENTCONFIG_FILE);
            IDataBinCoder coder = new IDataBinCoder();
            FileOutputStream fos = new FileOutputStream(f);
            coder.encode(
                    new BufferedOutputStream(fos),
                    getConfiguration());
            fos.close();
        } catch (Exception e) {
            // failures while saving are ignored
        }
        if (threadPool != null) {
            threadPool.releaseAll();
        }
    }

    public static ThreadPool getEventThreadPool() {
        return threadPool;
    }

    /**
     * This routine helps keep the subscriber IDs unique across server sessions
     */
    private static void renumberSubscribers() {
        synchronized (countlock) {
            count = 0;
            Enumeration e = queues.elements();
            while (e.hasMoreElements()) {
                EventQueue eq = (EventQueue) e.nextElement();
                Enumeration f = eq.getSubscribers();
                while (f.hasMoreElements()) {
                    EventSubscriber es = (EventSubscriber) f.nextElement();
                    es.setID(count);
                    count++;
                }
            }
        }
    }


    /**
     * The live tables are stored by reference rather than copied, so the encoder sees whatever
     * they hold at that moment.
     */
    private static IData getConfiguration() {
        IData idata = IDataFactory.create();
        IDataCursor idc = idata.getCursor();
        idc.last();
        idc.insertAfter("aliases", aliases);
        idc.insertAfter("queues", queues);
        idc.insertAfter("count", count);
        idc.destroy();
        return idata;
    }

    /**
     * A missing "aliases" or "queues" key sets that table to null. A null queues table makes the
     * keys() loop below throw, which loadCfg catches and logs. queuesbyclass is filled only for
     * class names that Class.forName can resolve; others are skipped.
     */
    private static void setConfiguration(IData idata) {
        IDataCursor idhc = idata.getCursor();
        if (idhc.first("aliases")) {
            aliases = (Hashtable) idhc.getValue();
        } else {
            aliases = null;
        }
        if (idhc.first("queues")) {
            queues = (Hashtable) idhc.getValue();
        } else {
            queues = null;
        }

        synchronized (countlock) {
            if (idhc.first("count")) {
                // This cast assumes the stored count was written as an Integer, which
                // getConfiguration does by autoboxing.
                count = (Integer) idhc.getValue();
            } else {
                count = 0;
            }
        }
        // Fill the queuesbyclass hashtable with the queues identified
        // by its class name
        Enumeration e = queues.keys();

        while (e.hasMoreElements()) {
            try {
                String eventtype = (String) e.nextElement();
                Class eventclass = Class.forName(eventtype);
                queuesbyclass.put(eventclass, (EventQueue) queues.get(eventtype));
            } catch (Exception e1) {
                // unknown event class, skipped
            }
        }
    }

    /**
     * Get the Event that matches the eventtype (event name or alias)
     */
    private static EventQueue getEventQueue(String eventtype) {

        // if alias is used, get the event name
        if (!queues.containsKey(eventtype) && aliases.containsKey(eventtype)) {
            eventtype = (String) aliases.get(eventtype);
        }
        return (EventQueue) queues.get(eventtype);
    }

    /**
     * Check if an event type has subscribers. This only matches the exact event
     * class.
     */
    public static boolean hasSubscribers(String eventtype) {
        boolean hasSubs = false;
        EventQueue eq = getEventQueue(eventtype);
        if (eq != null) {
            hasSubs = eq.getSubscriberCount() > 0;
        }
        return hasSubs;
    }

    /**
     * Subscribe to an event type.
     *
     * @param eventtype A string containing either an event class name or alias
     * @param eventsub  An EventSubscriber to receive event notifications
     * @summary Adds an EventSubscriber to receive event notifications
     * @description This is the way to add an EventSubscriber to receive event
     * notifications.
     */
    public static boolean subscribe(String eventtype, EventSubscriber eventsub) {
        EventQueue eq = getEventQueue(eventtype);
        if (eq != null) {
            synchronized (countlock) {
                eventsub.setID(count);
                count++;
            }
            eq.subscribe(eventsub);
            return true;
        }
        return false;
    }

    /**
     * Remove an EventSubscriber from receiving event notification.
     *
     * @param eventtype The event type - an event class name or alias
     * @param subID     The ID of the EventSubscriber to remove
     * @invocation Call to remove the subscription of a specific EventSubscriber
     * to a specific event type.
     */
    public static boolean unsubscribe(String eventtype, int subID) {
        EventQueue eq = getEventQueue(eventtype);
        if (eq != null) {
            eq.unsubscribe(subID);
            return true;
        }
        return false;
    }


    /**
     * Enable or disable an EventSubscriber for an event type
     */
    public static void enableSubscriber(String eventtype, int subID, boolean enable) {
        EventQueue eq = getEventQueue(eventtype);
        if (eq != null) {
            eq.enableSubscriber(subID, enable);
        }

    }

    /**
     * Adds an alias to the event type to be sent to the GUI
     */
    public static void addEventTypeAlias(String eventalias, Event sample) {
        aliases.put(eventalias, sample.getClassName());
    }

    /**
     * Return Enumeration of alias keys
     */
    public static Enumeration getEventTypes() {
        return aliases.keys();
    }

    /**
     * Called by the server to send an event. All subscribers to this event will
     * be notified in turn.
     */
    public static void sendEvent(Event event) {
        Class thisclass = event.getClass();
        Enumeration e = queuesbyclass.keys();
        while (e.hasMoreElements()) {
            Class eventclass = (Class) e.nextElement();
            if (eventclass.isAssignableFrom(thisclass)) {
                EventQueue eq = (EventQueue) queuesbyclass.get(eventclass);
                if (eq != null) {
                    eq.sendEvent(event);
                }
            }
        }
    }

    /**
     * Adds a queue to an event type.
     */
    public static void addQueue(EventQueue eq, Event sample) {
        // The first queue registered for a class name is kept, and later calls for that name do
        // nothing.
        if (queues.containsKey(sample.getClassName()) == true) {
            // The queue for this event already exists.
            return;
        }
        queues.put(sample.getClassName(), eq);
        Class claz = sample.getClass();
        queuesbyclass.put(claz, eq);
    }

    /**
     * Get Subscribed events.
     */
    public static Enumeration getSubscribers(String eventtype) {
        EventQueue eq = getEventQueue(eventtype);
        if (eq != null) {
            return eq.getSubscribers();
        }
        // Returns null, not an empty enumeration, when the event type is unknown.
        return null;
    }

    /**
     * Step up the thread pool by the given units.
     *
     * @param units number of units to step up
     * @throws ControlException
     */
    public static void stepUp(int units) throws ControlException {
        threadPool.stepUp(units);
    }

    /**
     * Step down the thread pool by the given units.
     *
     * @param units number of units to step down
     * @throws ControlException
     */
    public static void stepDown(int units) throws ControlException {
        threadPool.stepDown(units);
    }

    /**
     * Step up the thread pool.
     */
    public static void stepUp() throws ControlException {
        threadPool.stepUp();
    }

    /**
     * Step down the thread pool.
     */
    public static void stepDown() throws ControlException {
        threadPool.stepDown();
    }

    /**
     * Suspend the thread pool.
     *
     * @throws ControlException
     */
    public static void suspend() throws ControlException {
        threadPool.suspend();
    }

    /**
     * Resume the thread pool.
     *
     * @throws ControlException
     */
    public static void resume() throws ControlException {
        threadPool.resume();
    }

    /**
     * Get the thread pool priority.
     *
     * @return int the thread pool priority.
     * @throws ControlException
     */
    public static int getPriority() throws ControlException {
        return threadPool.getPriority();
    }


    /**
     * Get the thread pool's identity string.
     *
     * @return String the thread pool's identity string.
     * @throws ControlException
     */
    public static String getIdentity() throws ControlException {
        return threadPool.getIdentity();
    }

    /**
     * Reset the thread pool.
     *
     * @throws ControlException
     */
    public static void reset() throws ControlException {
        threadPool.reset();
    }


}
