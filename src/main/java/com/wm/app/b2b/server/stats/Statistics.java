/*
 * Collects server statistics and feeds two back ends: the v1 StatisticsImpl, which every recording
 * method updates, and the v2 collector, which is used only while the cached v2 flag is true.
 * checkMonitorStatisticsState refreshes that flag from the v2 implementation and reports whether
 * it changed or whether nothing is initialised, which init, serviceSubscription and run rely on.
 * init should come first; terminate clears lastInit, so the next state check reports a change and
 * run rebuilds both back ends. Service timing goes through startInvoke and endInvoke, guarded by
 * per-thread, per-service flags, with createStatus building the status objects v2 needs. Most
 * other methods forward unchanged to v1.
 */
package com.wm.app.b2b.server.stats;

import com.wm.app.b2b.server.ErrorInfo;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.ServiceDispatchEvent;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.stats.v1.StatisticsImpl;
import com.wm.app.b2b.server.stats.v2.StatisticsSubscriber;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSService;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Statistics is a class for collecting various kinds of statistics about the server.
 *  It tracks sessions, service invocations, errors, etc, and passes them on to the
 *  v1 statistics implementation and, when enabled, to the v2 statistics collector.
 *  This class implements Runnable; each run checks the statistics state and
 *  checkpoints the collected statistics.
 *
 */
@SuppressWarnings("deprecation")
public final class Statistics implements Runnable {
	
	public static final String STATSLOG_FILE_NAME = "watt.server.stats.logfile";
	public static final String STATSLOG_DEFAULT_FILE_NAME = "logs/stats.log";
  public static final String STATSLOG_DEFAULT_CSV_FILE_NAME = "logs/stats.csv";
  // Property for Max log file size to trigger log rollover
  public static final String STATSLOG_ROTATE_SIZE = "watt.server.stats.logRotateSize";
    //Property for number of rotated backup log files to keep
  public static final String STATSLOG_FILES_TO_KEEP = "watt.server.stats.logFilesToKeep";
  public static final String STATS_CLEAR_ON_LOGROTATE = "watt.server.stats.clearStatsOnLogRotate";
  /**
   * Event type key for subscriber lookup and registration; it equals the ServiceDispatchEvent
   * class name, which is also what the subscribe call passes.
   */
  public static final String STATISTICS_SUBSCRIBER_EVENT = ServiceDispatchEvent.class.getName();

  /**
   * Cached result of the last v2-enabled check. It gates every v2 call in this class, and init can
   * turn it off again if the v2 collector fails to initialise.
   */
  private static boolean              v2              = false;
  public static boolean               unitTests       = false;
  /**
   * Time in milliseconds of the last throttled state check in run; together with MIN_RUN_INTERVAL
   * (45 * 1000 = 45000 ms) it limits how often the state check and any rebuild can happen.
   */
  private static long                 lastRun         = 0l;
  private static long                 MIN_RUN_INTERVAL= 45 *1000; //wait 45 seconds between statistics state checks
  /**
   * -1 means not loaded yet; getMaxFiles replaces it on first use and setMaxFiles overwrites it.
   */
  private static int                  maxFiles = -1;

  // for re-entrancy check.
  static class Invoked {
    /**
     * start is true from a recorded startInvoke until the matching endInvoke; end is true from a
     * recorded endInvoke until the next recorded start.
     */
    public boolean start = false;
    public boolean end = false;
  }

  /**
   * One map per thread, so the re-entrancy flags never need locking. Entries are created on first
   * use for each service name.
   */
  private static ThreadLocal<Map<NSName, Invoked>> invokedState = new ThreadLocal<Map<NSName,Invoked>>();

  /**
   * Gets the Max number of log files that can be created for service statistics
   */
  public static int getMaxFiles() {
    // Reads the property once and caches it, so later changes to the property are not seen unless
    // setMaxFiles is called.
    if (maxFiles == -1) {
      maxFiles = Config.getIntProperty(0, STATSLOG_FILES_TO_KEEP);
    }
    return maxFiles;
  }

  /**
   * Sets the Max number of log files that can be created for service statistics
   */
  public static void setMaxFiles(int maxFilesNumber) {
    // Negative values are rejected with only a debug log entry, leaving the current value
    // unchanged; zero is accepted.
    if (maxFilesNumber < 0) {
      JournalLogger.logDebugPlus(9998, 109, new Object[]{"Failed to set the maximum number of stats log files to " + maxFilesNumber});
    } else {
      maxFiles = maxFilesNumber;
    }
  }
  /**
   * v2 collector, fetched lazily by getStatsV2 and then reused.
   */
  private static IStatisticsCollector stats                     = null;
  /**
   * Zero means not initialised. terminate sets it back to zero, which makes
   * checkMonitorStatisticsState report a change.
   */
  private static long                 lastInit                  = 0l;
  /**
   * Static, so the skipped first run is shared by every Statistics instance, not tracked per
   * instance.
   */
  private static boolean              ranOnce;

  public static boolean               debug                     = false;
  public static final String          WATT_SERVER_STATS_DEBUG   = "watt.server.statistics.debug";
	
	public static void setLog(String logfile){
		StatisticsImpl.setLog(logfile);
	}
					
	public static String getLogFile(){
		return StatisticsImpl.getLogFile();
	}	
  static IStatisticsCollector getStatsV2() {
    // Fetched on first use instead of at class load, so the v2 implementation is only touched once
    // a v2 call is made.
    if (stats == null) {
      stats = com.wm.app.b2b.server.stats.v2.StatisticsImpl.get();
    }
    return stats;
  }

  public static boolean checkMonitorStatisticsState() {
    boolean stateChange = false;

	// A change is a flip in either direction, for example false to true when v2 is switched on.
	// The flag is then overwritten with the current setting.
	stateChange = v2 != com.wm.app.b2b.server.stats.v2.StatisticsImpl.isV2StatsEnabled();
	v2 = com.wm.app.b2b.server.stats.v2.StatisticsImpl.isV2StatsEnabled();

    // Before the first init, or after terminate, a change is always reported, even if the v2
    // setting itself is unchanged.
    if (lastInit == 0l) {
      stateChange = true;
    }
    return stateChange;
  }
  /**
   * init Initializes the service's statistics environment. This needs to be called (once)
   * before any other operations are performed.
   *
   */	
	public static void init(){
    // Refreshes the v2 flag so the v2 step below follows the current setting; the returned change
    // indicator is ignored here.
    checkMonitorStatisticsState();

    StatisticsImpl.init();

    if (v2) {
      // The collector's init result replaces the flag, so a failed v2 init leaves v2 off and every
      // later v2 call is skipped.
      v2 = getStatsV2().init();
    }

    // A non-zero timestamp marks the statistics as initialised for checkMonitorStatisticsState.
    lastInit = System.currentTimeMillis();
	}

  public static void serviceSubscription() {
    checkMonitorStatisticsState();

    // Nothing is subscribed while v2 is off.
    if (v2) {
      boolean subscribed = false;
      // Scans existing subscribers so that repeated calls register at most one
      // StatisticsSubscriber for the event type.
      Enumeration en = EventManager.getSubscribers(STATISTICS_SUBSCRIBER_EVENT);
      while (en.hasMoreElements()) {
        Object obj = en.nextElement();
        if (obj instanceof StatisticsSubscriber) {
          subscribed = true;
          break;
        }
      }
      if (!subscribed) {
        EventManager.subscribe(ServiceDispatchEvent.class.getName(), new StatisticsSubscriber());
      }
    }
  }

  public static final IServiceStatus createStatus(Throwable t) {
    // With v2 off, every createStatus overload returns null, and the v1 path never uses a status.
    if (!v2) {
      return null;
    }
    int code = 0;
    char statusCh = 'U';
    final Exception theException = (Exception) t;
    // A null throwable means success: status 1 with 'Y'. Any throwable gives -1 with 'N', and the
    // throwable is returned by both exception getters.
    if (t == null) {
      statusCh = 'Y';
      code = 1;
    } else {
      statusCh = 'N';
      code = -1;
    }
    final int statusCode = code;
    final char theStatusChar = statusCh;
    return new IServiceStatus() {

      @Override
      public int getStatus() {
        return statusCode;
      }

      @Override
      public Exception getException() {
        return theException;
      }

      @Override
      public Throwable getThrownException() {
        return theException;
      }

      @Override
      public char getStatusChar() {
        return theStatusChar;
      }
    };

  }

  /**
   * createStatus
   *
   * @param state
   * @return
   * @exclude
   */
  public static IServiceStatus createStatus(ProtocolState state) {
    if (!v2) return null;
    
    int code = 0;
    char statusCh = 'U';
    Exception exc = null;
    // Only an HTTP state supplies a response code. For example, 200 gives 'Y' and 404 or 500 gives
    // 'N', and the code itself becomes the status.
    if (state != null && state instanceof HTTPState) {
      code = ((HTTPState)state).getResponseCode();
      if ( code < 400){
        statusCh = 'Y';
      }else{
        statusCh = 'N';
      }
    } 
    // A non-HTTP state, or an HTTP code of 0 or less, falls back to the InvokeState overload. A
    // null state passes null on, which yields status 0 with 'U'.
    if ( code <= 0 ){
      return createStatus(state == null ? null : state.getInvokeState() );
    }else{
      final int statusCode = code;
      final Exception theException = exc;
      final char theStatusChar = statusCh;
      return new IServiceStatus() {
        public int getStatus(){ return statusCode; }
        public Exception getException(){ return theException; }
        public Throwable getThrownException(){ return theException; }
        public char getStatusChar(){ return theStatusChar; }

      };
    }
  }

  /**
   * createStatus generate a status object from an invoke State
   *
   * @param invokeState
   * @return
   * @exclude
   */
	public static IServiceStatus createStatus(InvokeState invokeState){
	    if (!v2) return null;
	    
      int code=0;
      char statusCh = 'U';
      Exception exc = null;

      // With no invoke state the result stays undetermined: status 0, 'U' and no exception.
      if(invokeState != null) {
        ErrorInfo err = null;
        err = invokeState.getErrorInfoFormatted();
        // Formatted error info marks a failure. Its error dump is wrapped in a new
        // RuntimeException so callers get an Exception object to inspect.
        if(err != null){
          code = -1;
          exc = new RuntimeException(err.getErrorDump());
          statusCh = 'N';
        }else{
          code = 1;
          statusCh = 'Y';
        }
      }
      final int statusCode = code;
      final Exception theException = exc;
      final char theStatusChar = statusCh;
	    return new IServiceStatus() {
	      public int getStatus(){ return statusCode; }
	      public Exception getException(){ return theException; }
	      public Throwable getThrownException(){ return theException; }
	      public char getStatusChar(){ return theStatusChar; }
	    };

	}

	/**
	 * terminate Terminates the stats environment.
	 *
	 */	
	public static void terminate(){
    	// Cleared first so a concurrent or following run sees the uninitialised state and
    	// rebuilds.
    	lastInit = 0l;
		StatisticsImpl.terminate();

    	if (v2) {
    	  getStatsV2().destroy(); 
    	} 
	}
	
  public void run() {
	  // The first call on any instance only sets the flag and returns, so no check or checkpoint
	  // happens on it.
	  if (!ranOnce) {
      ranOnce = true;
	    return;
	  }

    long now = System.currentTimeMillis();
    // Held on the class lock, which the synchronized cache methods share, so checkpointing does
    // not interleave with those updates.
    synchronized(Statistics.class) {
      // The state check and any rebuild happen at most once per 45000 ms. The v2 run and the v1
      // checkpoint below still happen on every call after the first.
      if (now - lastRun > MIN_RUN_INTERVAL) {  
        boolean changed = checkMonitorStatisticsState();
        if (changed) {
          // On a change both back ends are torn down, v2 even if it is now off, and then rebuilt.
          // v2 is initialised again only if the refreshed flag is true.
          StatisticsImpl.terminate();
          com.wm.app.b2b.server.stats.v2.StatisticsImpl.get().destroy();
        
          StatisticsImpl.init();
          if (v2) {
            com.wm.app.b2b.server.stats.v2.StatisticsImpl.get().init();        

          }
        }
        lastRun = now;
      }
      // finally invoke run on the stats collector.
      if (v2) {
        getStatsV2().run();
      }
      StatisticsImpl.checkPointStats();
    }
  }


	/**
	 * The getters and adders from here on forward to the v1 implementation only, unless a v2 call
	 * is written out.
	 */
	public static int getServiceRate() {
		return StatisticsImpl.getServiceRate();
	}


	public static void addBrokerXportSent(long count) {
		StatisticsImpl.addBrokerXportSent(count);
	}
	

	public static void addBrokerXportRecv(long count) {
		StatisticsImpl.addBrokerXportRecv(count);
	}
	

	public static long getBrokerXportRecvCount() {
		return StatisticsImpl.getBrokerXportRecvCount();
	}
	

	public static long getBrokerXportSentCount() {
		return StatisticsImpl.getBrokerXportSentCount();
	}

  /**
   * This method will be used to add information about duplicated documents.
   *
   * @param triggerName for which the duplicate document count should be incremented
   * @param documentDetails document details like mapping field and field's value
   */
  public static void addDupeOrInDoubtDocInfo(String triggerName, HashMap documentDetails) {
    StatisticsImpl.addDupeOrInDoubtDocInfo(triggerName, documentDetails);
  }

  /**
   * Returns a Hashtable containing the Dupe or In-Doubt docs stats, keyed by trigger name.
   *
   * @return Hashtable containing Dupe or In-Doubt docs stats details.
   */
  public static Hashtable getDupeOrInDoubtDocsInfo() {
    return StatisticsImpl.getDupeOrInDoubtDocsInfo();
  }

  /**
   * This method will be used to clear the duplicate document stats with all the details about the duplicated
   * documents.
   *
   */
  public static void clearDupeOrInDoubtDocsStat() {
    StatisticsImpl.clearDupeOrInDoubtDocsStat();
  }

  /**
   * This method will be used to clear the duplicate document stats of the specific trigger name with all the
   * details about the duplicated documents.
   *
   * @param triggerName Trigger name.
   */
  public static void clearTriggerDupeOrInDoubtDocsStat(String triggerName) {
    StatisticsImpl.clearTriggerDupeOrInDoubtDocsStat(triggerName);
  }

  public static void clearSysErrors() {
	  StatisticsImpl.clearSysErrors();
	}
	
	
	public static void addPackageLoadError(String pkgName) {
		StatisticsImpl.addPackageLoadError(pkgName);
	}

	
	public static void addUnknownError() {
	  StatisticsImpl.addUnknownError();
	  // Both this and addServiceError update the v1 counter every time. They add a v2 per-service
	  // error only when v2 is on and the thread has a current invoke state.
	  if (v2 && InvokeState.getCurrentState() != null) {
      getStatsV2().addServiceError(InvokeState.getCurrentState().getService());
    }
	}
	
	public static void addServiceError() {
	  StatisticsImpl.addServiceError();
    if (v2 && InvokeState.getCurrentState() != null) {
      getStatsV2().addServiceError(InvokeState.getCurrentState().getService());
    }
	}
	
	
	/**
	 * This overload updates only v1, even when v2 is on.
	 */
	public static void addServiceError(NSName se) {
		StatisticsImpl.addServiceError(se);
	}

	
	public static long getNumServiceErrors(NSName se) {
		return StatisticsImpl.getNumServiceErrors(se);
	}
	
	
	public static void addTransientError(NSName se) {
		StatisticsImpl.addTransientError(se);
	}

	public static long getNumTransientErrors(NSName se) {
		return StatisticsImpl.getNumServiceErrors(se);
	}
	
	
	public static void addServiceRetries(NSName se) {
		StatisticsImpl.addServiceRetries(se);
	}
	
	
	public static long getNumServiceRetries(NSName se) {
		return StatisticsImpl.getNumServiceRetries(se);
	}
	
	
	public static long startSession() {
		return StatisticsImpl.startSession();
	}
	
	
	public static long startStatefulSession() {
		return StatisticsImpl.startStatefulSession();
	}
	
	
	public static long endSession(long start) {
		return StatisticsImpl.endSession(start);
	}
					

	public static long endStatefulSession(long start) {
		return StatisticsImpl.endStatefulSession(start);
	}
	
	
	public static long startInvoke(NSName svc) {
	  // Creates the thread's map and the service's flags on first use, so the flag check below
	  // never sees null.
	  Map<NSName, Invoked> invokeMap = invokedState.get();
    if (invokeMap == null) {
      invokeMap = new HashMap<>();
      invokedState.set(invokeMap);
    }
    Invoked invoked  = invokeMap.get(svc);
    if (invoked == null) {
      invoked = new Invoked();
      invokeMap.put(svc, invoked);
    }
    // A second start for the same service on this thread, with no recorded end in between, returns
    // 0 and records nothing in either back end.
    if (invoked.start) {
      return 0;
    }
    invoked.start = true;
    invoked.end = false;

    
    // v1 always records the start. When v2 is on, the value returned is v2's result instead of
    // v1's timestamp, so callers pass back whichever back end produced it.
    long ts = StatisticsImpl.startInvoke(svc);

    if (v2) {
      long alt = ts;
      ts = getStatsV2().startInvoke(toNSService(svc));
    }
    
    return ts;
	}
	
	@Deprecated
	public static long endInvoke(NSName svc, long start) {
	  return endInvoke(svc, start, null);
	}
	public static long endInvoke(NSName svc, long start, IServiceStatus status) {
    Map<NSName, Invoked> invokeMap = invokedState.get();
    if (invokeMap == null) {
      invokeMap = new HashMap<>();
      invokedState.set(invokeMap);
    }
    Invoked invoked  = invokeMap.get(svc);
    if (invoked == null) {
      invoked = new Invoked();
      invokeMap.put(svc, invoked);
    }
    // A second end without a recorded start in between returns 0 and records nothing. Otherwise
    // the flags flip so the next start is accepted.
    if (invoked.end) {
      return 0;
    }
    invoked.start = false;
    invoked.end = true;
	  
	  
		// v1 is ended with the caller's start value. With v2 on, v2 also receives the status,
		// which may be null, as the deprecated two-argument overload passes.
		long ts = StatisticsImpl.endInvoke(svc, start);
		
		if (v2) {
		  long alt = ts;
		  ts = getStatsV2().endInvoke(toNSService(svc), start, status);
		}
		
		return ts;
	}

  public static long endInvoke(NSName svc, long start, int responseCode, char statusChar, long reqSize, long respSize) { 
    Map<NSName, Invoked> invokeMap = invokedState.get();
    if (invokeMap == null) {
      invokeMap = new HashMap<>();
      invokedState.set(invokeMap);
    }
    Invoked invoked  = invokeMap.get(svc);
    if (invoked == null) {
      invoked = new Invoked();
      invokeMap.put(svc, invoked);
    }
    if (invoked.end) {
      return 0;
    }
    invoked.start = false;
    invoked.end = true;
    // Only the v2 collector receives this overload's response code, status character and sizes.
    // With v2 off, nothing is recorded and 0 is returned, although the flags are still updated.
    long ts = 0;

    if (v2 ) {
      ts = getStatsV2().endInvoke(toNSService(svc), start, responseCode, statusChar, reqSize, respSize);
    }
    return ts;
  }

	
	public static void startServiceThreadCount(NSName svc) {
		StatisticsImpl.startServiceThreadCount(svc);
	}
	
	
	public static void endServiceThreadCount(NSName svc, long start) {
		StatisticsImpl.endServiceThreadCount(svc, start);
	}

	
	/**
	 * This and the other cache methods lock the Statistics class, the same lock run holds while
	 * checkpointing.
	 */
	public static synchronized void cacheHit(NSName svc) {
		StatisticsImpl.cacheHit(svc);
	}
		
		
	public static synchronized void prefetch(NSName svc){
		StatisticsImpl.prefetch(svc);
	}
	

	public static synchronized void addCacheEntry(NSName svc) {
		StatisticsImpl.addCacheEntry(svc);
	}
	

	public static synchronized void delCacheEntry(NSName svc) {
		StatisticsImpl.delCacheEntry(svc);
	}
	

	public static synchronized void clearCacheEntry(NSName svc) {
		StatisticsImpl.clearCacheEntry(svc);
	}
		
	
	public static synchronized void setCacheParams(NSName svc, boolean isCached, boolean isPrefetched) {
		StatisticsImpl.setCacheParams(svc, isCached, isPrefetched);
	}
	
	
	public static long getCulmulativeRunTime(NSName svc) {
		return StatisticsImpl.getCulmulativeRunTime(svc);
	}
		
 /**
 * <b>getPerProtocolCulmulativeRunTime</b> returns
 * cumulative runtime of a service over a given protocol.
 * <p>
 * @param svc service name space name
 * @param protocolId source protocol id
 * @return cumulative runtime of the service
 */
 public static long getPerProtocolCulmulativeRunTime(NSName svc,int protocolId) {
	 return StatisticsImpl.getPerProtocolCulmulativeRunTime(svc, protocolId);
 }
/**
 * <b>getPerProtocolNumInvokes</b> returns
 * number of invocations of a service over a given protocol.
 * <p>
 * @param svc service name space name
 * @param protocolId source protocol id
 * @return  number of invocations of the service over protocol ID given
 */
 public static long getPerProtocolNumInvokes(NSName svc,int protocolId){
	 return StatisticsImpl.getPerProtocolNumInvokes(svc, protocolId);
 }
	
	public static Values getStatValues() {
    return StatisticsImpl.getStatValues();
	}
	
	
	public static Values getStatValues(Locale loc) {
    return StatisticsImpl.getStatValues(loc);

	}

  public static Values getCircuitBreakerValues() {
    return StatisticsImpl.getCircuitBreakerValues();
  }


  public static Values getSvcStatValues(boolean cachedOnly) {
    return StatisticsImpl.getSvcStatValues(cachedOnly);
  }


  public static Values getSvcStatValues(boolean cachedOnly, boolean prometheus) {
    return StatisticsImpl.getSvcStatValues(cachedOnly, prometheus);

  }


  public static HashMap<String, String > getRunningServices() {
    return StatisticsImpl.getRunningServices();
  }

  public static String toLong(long l) {
    return StatisticsImpl.toLong(l);
  }

  public static String toDate(long l) {
    return StatisticsImpl.toDate(l);
  }

  public static  NSService toNSService(NSName nsName) {
    NSService nss = null;
    NSPackage nsPkg = null;
    // The service is resolved in order: first the namespace node, if it is an NSService, then the
    // current thread's invoked service, and finally a StatsService placeholder.
    NSNode node = Namespace.current().getNode(nsName);
    if ( node instanceof NSService){
      nss = (NSService)node;
    }
    if ( nss == null) {
      InvokeState invokeState = InvokeState.getCurrentState();
      if (invokeState != null) {
        // The service comes from the invoke state, not from nsName, so it can differ from the name
        // requested.
        nss = invokeState.getService();
      } 
    }
    // The placeholder is built with a null package and logged at debug level, so the method never
    // returns null.
    if ( nss == null) {
      nss = new StatsService(nsName, nsPkg);
      JournalLogger.logDebugPlus(7, 8, 109, nsName);
    }
    return nss;
  }

  public static long getFreeMem() {
    return StatisticsImpl.getFreeMem();
  }

  public static long getTotalMem() {
    return StatisticsImpl.getTotalMem();
  }

  public static long getMaxMem() {
    return StatisticsImpl.getMaxMem();
  }

  public static long getNumThreads() {
    return StatisticsImpl.getNumThreads();
  }

  public static long getConns() {
    return StatisticsImpl.getConns();
  }

  public static long getConnsStateful() {
    return StatisticsImpl.getConnsStateful();
  }

  public static long getReqBeg() {
    return StatisticsImpl.getReqBeg();
  }

  public static long getReqEnd() {
    return StatisticsImpl.getReqEnd();
  }

  public static long getServiceThreadsCount() {
    return StatisticsImpl.getServiceThreadsCount();
  }

  @Deprecated
  public static synchronized void oldStatLogger(Values in) {
    StatisticsImpl.oldStatLogger(in.immutable());
  }

  public static long getServiceThreadPeak() { return StatisticsImpl.getServiceThreadPeak(); }
  public static long getServiceThreadCount() { return StatisticsImpl.getServiceThreadCount(); }
  public static int getServiceErrCountForLastMinute() {return StatisticsImpl.getServiceErrCountForLastMinute(); }

  /**
   * In-flight counts are kept per service name by v1 only; callers must pair each add with a
   * decrement for the count to return to zero.
   */
  public static void addInFlightServiceCount(NSName svcName) {
    StatisticsImpl.addInFlightServiceCount(svcName);
  }
  public static void decrementInFlightServiceCount(NSName svcName) {
    StatisticsImpl.decrementInFlightServiceCount(svcName);
  }
  public static long getInFlightServiceCount(NSName svcName) {
    return StatisticsImpl.getInFlightServiceCount(svcName);
  }
  public static List<NSName> getInFlightServices() { 
    return StatisticsImpl.getInFlightServices(); 
  }
  public static boolean isServiceInFlight(NSName svcName) {
    return StatisticsImpl.isServiceInFlight(svcName);
  }
  public static void incrServiceCount() {
    StatisticsImpl.incrServiceCount();
  }

  public static void incrServiceCount(long cnt) {
    StatisticsImpl.incrServiceCount(cnt);
  }

  public static void decrServiceCount() {
    StatisticsImpl.decrServiceCount();
  }

  public static void decrServiceCount(long cnt) {
    StatisticsImpl.decrServiceCount(cnt);
  }

  public static long getServiceCount() {
    return StatisticsImpl.getServiceCount();
  }

  public static void incrAdapterCount() {
    StatisticsImpl.incrAdapterCount();
  }

  public static void decrAdapterCount() {
    StatisticsImpl.decrAdapterCount();
  }

  public static long getAdapterCount() {
    return StatisticsImpl.getAdapterCount();
  }

  /**
   * Increments the number of Packages
  **/
  public static void incrPackageCount() {
    StatisticsImpl.incrPackageCount();
  }

  public static void decrPackageCount() {
    StatisticsImpl.decrPackageCount();
  }

  public static long getPackageCount() {
    return StatisticsImpl.getPackageCount();
  }

  public static void incrSystemPackageCount() {
    StatisticsImpl.incrSystemPackageCount();
  }

  public static void decrSystemPackageCount() {
    StatisticsImpl.decrSystemPackageCount();
  }

  public static long getSystemPackageCount() {
    return StatisticsImpl.getSystemPackageCount();
  }

  public static void incrCloudStreamCount() {
    StatisticsImpl.incrCloudStreamCount();
  }

  public static void decrCloudStreamCount() {
    StatisticsImpl.decrCloudStreamCount();
  }

  public static long getCloudStreamCount() {
    return StatisticsImpl.getCloudStreamCount();
  }

//! Count the number of running threads in this JVM. Start at twice
//! the number of active threads (as reported by the ThreadGroup)
//! then increase as necessary when the enumeration returns the
//! maximum number of threads available.
  public static int countThreads() {
    ThreadGroup tGroup = Thread.currentThread().getThreadGroup();
    boolean     maxTooLow = true;
    // Starting with twice the active count allows for threads created between the estimate and the
    // enumeration. For example, 10 active threads give an array of 20.
    int         maxThreadCount = tGroup.activeCount() * 2, returnCount = 0;
    while (maxTooLow) {
      returnCount = countThreadsInGroup(tGroup, maxThreadCount);
      // enumerate drops threads that do not fit, so a full array means the count may be short.
      // With 20 slots all filled, the loop retries with 40 and stops once fewer than 40 are found.
      if (returnCount < maxThreadCount) {
        maxTooLow = false;
      } else {
        maxThreadCount *= 2;
      }
    }
    return returnCount;
  }
    // count the active threads in this thread group. Recurse into any child groups
    public static int countThreadsInGroup(ThreadGroup inGroup, int inMaxCount) {
      // Counting starts from the given group and, with the recursive flag true, includes its
      // subgroups. Starting from the current thread's group, groups that are not below it are not
      // counted.
      Thread enumResults[] = new Thread[inMaxCount];
      inGroup.enumerate(enumResults, true);
      int returnCount = 0;
      // Counts non-null slots instead of using enumerate's return value; because enumerate fills
      // from index 0, both give the number of threads stored.
      for (int ndx = 0; ndx < enumResults.length; ndx++) 
        if (enumResults[ndx] != null) returnCount++;
      return returnCount;
    }

  /**
   * Git connection counters, like the package and cloud stream counters, are kept only by v1;
   * increments and decrements are not range-checked here.
   */
  public static void incrGitConnectionCount() {
    StatisticsImpl.incrGitConnectionCount();
  }

  public static void decrGitConnectionCount() {
    StatisticsImpl.decrGitConnectionCount();
  }

  public static long getGitConnectionCount() {
    return StatisticsImpl.getGitConnectionCount();
  }

  public static long getGitConnectionErrorCount() {
    return StatisticsImpl.getGitConnectionErrorCount();
  }

  public static void incrGitConnectionErrorCount() {
    StatisticsImpl.incrGitConnectionErrorCount();
  }

  public static void decrGitConnectionErrorCount() {
    StatisticsImpl.decrGitConnectionErrorCount();
  }

}
