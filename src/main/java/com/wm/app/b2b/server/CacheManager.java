/*
 * Caches service results and runs the background thread that keeps the cache maintained. The cache
 * key is the service name plus a hash of only the inputs named in the service's input signature.
 * init() starts a daemon thread that initializes ServerCache and then loops, sleeping about
 * flushInterval between passes. startSweeper() loads the cache and turns on sweeping and periodic
 * GC in that loop, and terminate() shuts the cache down and ends the loop. invoke() uses a per-key
 * lock with a second lookup, so callers that miss the same key run one at a time and recheck the
 * cache first.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.ostore.CacheStore;
import com.wm.app.b2b.server.ostore.OStoreException;
import com.wm.app.b2b.server.ostore.ServerCache;
import com.wm.app.b2b.server.ostore.ServiceCache;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSignature;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class CacheManager implements Runnable {
    /**
     * Set only after the worker thread has signalled that ServerCache.init() finished; init,
     * startSweeper and terminate all check it.
     */
    static boolean running = false;
    static boolean doSweep = false;

    /**
     * Both intervals are in milliseconds, derived from minute values in system properties.
     */
    static long flushInterval;
    static long gcInterval;

    /**
     * Template session that each prefetch call clones; it is created in startSweeper, so
     * prefetchInvoke needs startSweeper to have run.
     */
    static Session session;

    static Thread myThread;

    /**
     * Serializes building a service's input signature table so only one thread stores it on the
     * ServiceCache.
     */
    static Object sync = new Object();

    long lastGC = System.currentTimeMillis();

    private static boolean cancelled = false;

    private static String STRICT_OPTION = "watt.server.serviceResults.cache.strict";

    /**
     * One lock per "serviceName_hash" key, shared by every invoke of that key.
     */
    private static Map<String, ReentrantLock> cacheKeyLocks = new ConcurrentHashMap<>();

    // ---( interface methods )---
    private CacheManager() {
    }

    public static void init() {
	if (running) return;

	String flushTime = System.getProperty("watt.server.cache.flushMins", "1");
	int flushMins = 0;
	try {
	    flushMins = Integer.parseInt(flushTime);
	    // For example, the default "1" gives 1 * 1000 * 60 = 60000 ms.
	    flushInterval = flushMins * 1000 * 60;
	} catch (NumberFormatException nfe) {
	    flushInterval = 60 * 1000;
	}

	String gcTime = System.getProperty("watt.server.cache.gcMins", "10");
	int gcMins = 0;
	try {
	    gcMins = Integer.parseInt(gcTime);
	    // The default "10" gives 600000 ms, matching the fallback below.
	    gcInterval = gcMins * 1000 * 60;
	} catch (NumberFormatException nfe) {
	    gcInterval = 600 * 1000;
	}

	CacheManager cm = new CacheManager();

	myThread = new ServerThread(cm);
	myThread.setName("webM IS Cache Manager");
	myThread.setDaemon(true);

	// for safety, wait until thread has finished init
	synchronized (cm) {
	    myThread.start();
	    try {
		cm.wait();
	    }
	    catch (Exception e) {
	    }
	}

	JournalLogger.logInfo(12, 25);

	// Set last, so the other entry points only act once the cache is initialized.
	running = true;
    }

    public static void startSweeper() {
	if (!running) return;

	ServerCache.load();

	session = new Session("(cachemgr)", 0L, "(cachemgr)");
	// Until this is set, the run loop only sleeps.
	doSweep = true;

	JournalLogger.logInfo(13, 25);
    }

    public static void terminate() {
	if (!running) return;

	synchronized (myThread) {
            ServerCache.shutdown();
	    running = false;
	    // The interrupt wakes the thread from sleep, and cancelled makes the loop exit.
	    cancelled = true;
	    myThread.interrupt();
	}
    }

    /**
     * Stores output under the same hash that invoke would compute. With no input signature, the
     * hash is "1" and the stored input is an empty IData.
     */
    public static void addCacheEntry(NSName name,
				     IData input,
				     IData output)
            throws Exception {

	IData[] placeHolder = new IData[1];

	BaseService bs = Namespace.getService(name);
	String hashID = CacheManager.getHashCode(bs, input, placeHolder);
	IData svcSigData = placeHolder[0];
	IData inputClone = null;

	if (svcSigData != null) {
	    inputClone = IDataUtil.deepClone(svcSigData);
	} else {
	    inputClone = IDataFactory.create();
	    svcSigData = inputClone;
	}

	ServerCache.put(name, hashID, Values.use(inputClone), Values.use(output));
    }

    public static void deleteCacheEntry(NSName name, IData input)
            throws Exception {
        
        IData[] placeHolder = new IData[1];
        
        BaseService bs = Namespace.getService(name);
        String hashID = CacheManager.getHashCode(bs, input, placeHolder);
        IData svcSigData = placeHolder[0];
        IData inputClone = null;
        
        if (svcSigData != null) {
            inputClone = IDataUtil.deepClone(svcSigData);
        } else {
            inputClone = IDataFactory.create();
            svcSigData = inputClone;
        }

        ServerCache.delete(name, hashID);
    }
    
    /**
     * When inReinvoke is true, the service result is returned but not stored.
     */
    public static IData invoke(BaseService se, IData input, boolean inReinvoke)
	throws Exception
    {
	//first, determine the hash code for the service
	IData[] placeHolder= new IData[1];
	String hashID= getHashCode(se, input, placeHolder);
	IData svcSigData= placeHolder[0];
	IData inputClone= null;
	if (svcSigData != null) {
	    inputClone= IDataUtil.deepClone(svcSigData);
	}
	else {
	    inputClone= IDataFactory.create();
	    svcSigData= inputClone;
	}

	// see if it's cached
	IData output= null;
	// For example, "folder:svc_12345". Each distinct hash of a service gets its own lock.
	String readlockKey = se.getNSName().toString() + "_" + hashID;
	ReentrantLock cacheLock = getRELock(readlockKey);
	try {
	    // Lock-free fast path for hits.
	    output= ServerCache.get(se.getNSName(), hashID, Values.use(svcSigData));
	    if (output != null) {
		IDataUtil.merge(output, input);
		// it's cached
		return output;
	    }

		try {
			cacheLock.lock();
			// Checked again under the lock, because a thread that held the lock before may have
			// just stored this result.
			output= ServerCache.get(se.getNSName(), hashID, Values.use(svcSigData));
			if (output != null) {
				IDataUtil.merge(output, input);
				// it's cached
				return output;
			}
			output = se.baseInvoke(input);
			if (!inReinvoke)
			{
				// Boolean.getBoolean reads the system property, not the Config settings.
				if (Boolean.getBoolean(STRICT_OPTION)) {
					output = ServiceUtils.enforceStrictOption(se,output);
				}
				
				ServerCache.put(se.getNSName(), hashID, Values.use(inputClone), Values.use(output));
			}
		}
		finally {
			cacheLock.unlock();
		}
	}
	catch (Exception e) {
	    // Logs and rethrows, so the caller still gets the original exception.
	    JournalLogger.logCritical(14, 16, se.getNSName().getFullName());
	    JournalLogger.logCritical(9999, 16, Server.getErrorText(e));
	    throw e;
	}	

	return output;
    }

    public static Values prefetchInvoke(BaseService svc, Values input) {
	InvokeState.setCurrentSession((Session)session.clone());
	// Prefetch runs under a clone of the cache manager session and a user whose name comes from
	// Config. It returns null if the service fails.
	String userName = Config.getProperty("Administrator", "watt.server.cache.prefetchUser");
	InvokeState.setCurrentUser(new User(userName));
	try {
	    return svc.baseInvoke(input);
	}
	catch (Exception e) {
	    JournalLogger.logDebugPlus(3, 9998, 16, e);
	}
	return null;
    }

    // The hash code of a call is the sum of the hash codes of the input values
    // named in the service's input signature. Services without an input
    // signature always get "1".
    public static String getHashCode(BaseService service,
				     IData input,
				     IData[] inputSigHolder) {
	long h = 0;

	NSSignature sig = service.getSignature();

	if ( sig != null && sig.getInput() != null ) {
	    CacheStore cacheStore = null;
	    ServiceCache sc = null;
	    Hashtable<String, Integer> sigTable = null;
	    try {
		cacheStore= ServerCache.getCacheStore();
		// The store is released right after the read, and also on failure if it was obtained.
		sc= cacheStore.getForRead(service.getNSName().toString());
		cacheStore.release();
	    } catch (OStoreException e) {
		JournalLogger.logDebugPlus(3, 9998, 16, e);
		if (cacheStore != null) cacheStore.release();
	    }
 	    if (sc != null)
		sigTable= sc.getServiceInputModel();

	    synchronized (sync) {
		if (sigTable == null) {
		    NSRecord record= sig.getInput();
		    NSField[] fields= record.getFieldNodes();
		    sigTable= createServiceSigTable(fields);
		    if (sc != null)
			sc.setServiceInputModel(sigTable);
		}
	    }

	    IDataCursor cr= input.getCursor();
	    // we don't want to mutate the input
	    IData svcIpData= IDataFactory.create();
	    IDataCursor svcIpCr= svcIpData.getCursor();
	    String key;

	    // For each signature name, successive input values with that name are taken with first()
	    // and then next(), up to the field count. For example, with {a=2} and input a="x", a="y",
	    // both values are copied and h is "x".hashCode() + "y".hashCode().
	    Enumeration<String> e= sigTable.keys();
	    while (e.hasMoreElements()) {
		key= e.nextElement();
		int count= sigTable.get(key);
		boolean foundKey= false;
		int i;
		for (i= 0; i < count; i++) {
		    if (i == 0) {
			foundKey= cr.first(key);
		    }
		    else {
			foundKey= cr.next(key);
		    }
		    if (foundKey) {
			Object value= cr.getValue();
			svcIpCr.insertAfter(key, value);
			h+= calculateHashCode(value);
		    }
		}
	    }
	    // Hands the copied signature inputs back to the caller, which clones them for storage and
	    // uses them in the lookup.
	    inputSigHolder[0]= svcIpData;
	    return String.valueOf(Math.abs(h) % Long.MAX_VALUE);
	}

	return "1";
    }

    private static long calculateHashCode(Object o) {
	// Null counts as 1, so a null value still changes the sum.
	if (o == null) return 1;

	long h= 0;
	// Arrays and IData are hashed as the sum of their elements. For example, ["a", null] gives 97
	// + 1 = 98, and an empty array gives 0.
	if (o instanceof Object[]) {
	    Object[] a= (Object[]) o;
	    for (int i= 0; i < a.length; i++)
		h+= calculateHashCode(a[i]);
	    return h;
	}
	else if (o instanceof IData) {
	    IDataCursor cr= ((IData)o).getCursor();
	    while (cr.next())
		h+= calculateHashCode(cr.getValue());
	    return h;
	}

	return o.hashCode();
    }

    // Maps each input field name to the number of fields with that name
    public static Hashtable<String, Integer> createServiceSigTable(NSField[] svcIpSig) {
	// For example, fields a, b, a give {a=2, b=1}, which tells getHashCode how many values to read
	// for each name.
	int fieldCount = svcIpSig.length;
	Hashtable<String, Integer> fieldHash = new Hashtable<>(fieldCount);

	for (int i = 0; i < fieldCount; i++) {
	    String name = svcIpSig[i].getName();
	    Integer count = fieldHash.get(name);
	    fieldHash.put(name, (count == null ? 1 : count.intValue() + 1));
	}

	return fieldHash;
    }

    public static boolean isInitialized() {
	return(ServerCache.isInitialized());
    }

    public static boolean isJSR() {
	return(ServerCache.isJSR());
    }


    // ---( internal methods )---

    @Override
    public void run() {
        ServerCache.init();
        synchronized (this) {
            // Wakes init(), which is waiting on this same object.
            this.notify();  /* signal init() that the cache is ready */
        }

        while (!cancelled) {
            try {
                long delta= 0;
                if (doSweep && running) {
                    long start= System.currentTimeMillis();

                    // Skip sweeping while the server is in quiesce mode
                    QuiesceModeManager quiesceManager = QuiesceModeManager.getInstance();
                    // Sweeping is skipped in quiesce mode, but the GC check below still runs.
                    if (!quiesceManager.isQuiesceMode()) {
                        ServerCache.sweep();
                    }
                    long time= System.currentTimeMillis();
                    long interval= time - lastGC;
                    if (interval > gcInterval) {
                        lastGC= time;
                        ServerCache.gc();
                        JournalLogger.logDebugPlus(3, 9999, 16, "Persistent GC ms=" + interval);
                    }

                    delta= System.currentTimeMillis() - start;
                }

                // Subtracts the time spent working. For example, with an interval of 60000 and a
                // 5000 ms sweep, it sleeps 55000; if the work took longer than the interval, the
                // next pass starts at once.
                long sleepTime= flushInterval - delta;
                if (sleepTime > 0)
                    Thread.sleep(sleepTime);
            }
            catch (InterruptedException e) { 
        	// the loop re-checks the cancelled flag
            } catch (Throwable t) {
                // Other errors are logged and the loop continues, so one failed sweep does not
                // stop maintenance.
                JournalLogger.logWarning(9998, 16, t);
            }
        }
    }

    // Returns the lock shared by all callers for the given cache key
    private static ReentrantLock getRELock(String key) {
        ReentrantLock lock = cacheKeyLocks.get(key);
        if( lock == null ) {
            // computeIfAbsent is atomic, so threads that race on a new key all get the same lock.
            // The plain get() first avoids that call on hits.
            lock = cacheKeyLocks.computeIfAbsent(key, k -> new ReentrantLock());
        }
        return lock;
            
    }
}
