package com.wm.app.b2b.server.invoke;

import com.talrero.g11n.util.iContext;
import com.talrero.is.circuitbreaker.CircuitBreakerExecutor;
import com.talrero.is.circuitbreaker.CircuitBreakerManager;
import com.talrero.is.monitor.api.API;
import com.talrero.wmio.metering.WMIOMeteringService;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.AuditRuntimeInfo;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.CacheManager;
import com.wm.app.b2b.server.ErrorManager;
import com.wm.app.b2b.server.HTTPServerUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeException;
import com.wm.app.b2b.server.InvokeSource;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ServiceUtils;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.b2b.server.cache.ServiceResultsCacheUtil;
import com.wm.app.b2b.server.diagnostic.ThreadDumper;
import com.wm.app.b2b.server.event.ServiceDispatchEvent;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.ServiceExceptionBundle;
import com.wm.app.b2b.server.resources.UnknownServiceExceptionBundle;
import com.wm.app.b2b.server.util.metering.ServiceMetering;
import com.wm.app.b2b.server.util.metering.ServiceMeteringSimulator;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.net.EncodeURL;
import com.wm.net.HttpHeader;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.Strings;
import com.wm.util.coder.IDataJSONCoder;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicLong;

public class InvokeManager implements InvokeChainProcessor {
  public static final boolean monitorThreadNames;

  private static AtomicLong serviceCtr;

  private static final boolean debug = false;

  static boolean Initialized;

  private static final String CONFIG_FILE = "invokemanager.cnf";

  private static final String TRIGGER_RETRY_INTERRUPT_PROPERTY = "watt.server.trigger.interruptRetryOnShutdown";
  public static final boolean TRIGGER_RETRY_INTERRUPT_DEFAULT = false;

  private static String STRICT_OPTION;

  static InvokeManager Singleton;

  protected boolean _initialized;

  public static InvokeManager getDefault() {
    if (Singleton == null)
      init();
    return Singleton;
  }

  public static synchronized void init() {
    // init() is synchronized, but getDefault() checks Singleton without a lock. A repeated call
    // returns early here once the first call has finished.
    if (Initialized)
      return;
    Singleton = new InvokeManager();
    DispatchProcessor dp = new DispatchProcessor();
    ACLManager aclP = new ACLManager();
    ValidateProcessor vp = new ValidateProcessor();
    AuditLogManager auditMgr = AuditLogManager.getInstance();
    StatisticsProcessor statsP = new StatisticsProcessor();
    ServiceCompletionImpl svcComp = ServiceCompletionImpl.getInstance();
    PipelineProcessor pipelineProcessor = new PipelineProcessor();
    ConcurrentRequestLimitProcessor concurrentRequestLimitProcessor = new ConcurrentRequestLimitProcessor();

    // Built-in processors, registered in chain order
    Singleton.registerProcessor(Singleton);
    Singleton.registerProcessor(auditMgr);
    Singleton.registerProcessor(concurrentRequestLimitProcessor);
    Singleton.registerProcessor(dp);
    Singleton.registerProcessor(aclP);
    if (PipelineProcessor.isPipelineProcessorEnabled()) {
      // only when enabled
      Singleton.registerProcessor(pipelineProcessor);
    }
    Singleton.registerProcessor(vp);
    Singleton.registerProcessor(svcComp);
    Singleton.registerProcessor(statsP);

    // Now load the invokemanager.cnf file (if any) to get the list of
    // extension processors to use.
    Singleton.getInvokeManagerConfig();

    // Write the current extension processors back to the cnf file.
    Singleton.initInvokeManagerConfig();

    JournalLogger.logInfo(18, 25);
    Initialized = true;
  }

  static {
    // Configure thread name augmentation
    //
    // Set the system property to false to disable thread name augmentation
    if (Config.getProperty("watt.server.diagnostic.threadNameWithService") == null) {
      Config.setProperty("watt.server.diagnostic.threadNameWithService", false);
    }

    monitorThreadNames = Config.getBooleanProperty(true, "watt.server.diagnostic.threadNameWithService");

    serviceCtr = new AtomicLong();

    // property to enforce strict mode (remove undeclared values)
    STRICT_OPTION = "watt.server.serviceResults.returnDeclaredOutputOnly";
  }

  protected List _processors = new ArrayList();

  protected int _builtInProcessorCount;

  protected boolean isMicroservicesLicensed = KeyInfo.getISComponentInfo().isMicroservicesLicensed();

  public void setMicroservicesLicensed(boolean isMicroservicesLicensed) {
    this.isMicroservicesLicensed = isMicroservicesLicensed;
    CircuitBreakerManager.getInstance().setMicroservicesLicensed(isMicroservicesLicensed);
  }

  private boolean getInvokeManagerConfig() {
    // Every processor registered so far is built in, except this manager at the tail. With the
    // pipeline processor enabled there are 9 entries, so the count is 8; extension processors are
    // then inserted at index 8 and onward, before the manager.
    _builtInProcessorCount = _processors.size() - 1; // The -1 accounts for
                                                     // this service being
                                                     // installed already.
    File config = new File(Server.getResources().getConfigDir(),
        CONFIG_FILE);
    if (config.exists()) {
      IDataXMLCoder coder = new IDataXMLCoder();
      String[] processorArray = null;
      try {
        IData data = coder.readFromFile(config);
        IDataCursor c = data.getCursor();
        if (c.first("processorArray"))
          processorArray = (String[]) c.getValue();
        c.destroy();

        // A file that has no processorArray is valid and simply adds no extensions.
        if (processorArray == null)
          return true;

        for (int i = 0; i < processorArray.length; i++) {
          try {
            if (processorArray[i] != null) {
              // Each extension class needs a public no-argument constructor. A name that fails to
              // load or construct is logged and skipped, and the other names are still loaded.
              MethodHandle mh = MethodHandles.lookup().findConstructor(loadClass(processorArray[i]),
                  MethodType.methodType(void.class));
              InvokeChainProcessor processor = (InvokeChainProcessor) mh.invoke();
              registerProcessor(processor);
            }
          } catch (Throwable t) {
            Object[] o = { t.toString(), processorArray[i], config.toString() };
            JournalLogger.logError(2, 15, o);
          }
        }
      } catch (Throwable t) {
        // A file that cannot be read at all makes this return false, and no extension processors
        // are added.
        Object[] o = { t.toString(), null, config.toString() };
        JournalLogger.logError(3, 15, o);
        return false;
      }
      return true;
    } else {
      return false;
    }
  }

  private boolean initInvokeManagerConfig() {
    File config = new File(Server.getResources().getConfigDir(), CONFIG_FILE);
    String[] processorNames = getProcessorNames();
    Object[][] o = new Object[][] { { "processorArray", processorNames } };
    IData data = IDataFactory.create(o);
    try {
      IDataXMLCoder coder = new IDataXMLCoder();
      coder.writeToFile(config, data);
    } catch (Throwable t) {
      Object[] o1 = { t.toString(), null, config.toString() };
      JournalLogger.logError(3, 15, o1);
      return false;
    }
    return true;
  }

  protected String[] getProcessorNames() {
    // On an empty chain this returns null, and null is what gets written as processorArray.
    if (_processors == null || _processors.size() == 0)
      return null;

    List names = new ArrayList();
    // Only the extension processors are written back. The built-ins come before them and the
    // manager is the final entry. With 11 entries and a count of 8, indices 8 and 9 are listed.
    for (Iterator iterator = _processors.subList(_builtInProcessorCount, _processors.size() - 1).iterator(); iterator
        .hasNext();
    ) {
      names.add(((InvokeChainProcessor) iterator.next()).getClass().getName());
    }
    return (String[]) names.toArray(new String[0]);
  }

  public static void terminate() {
    // After this, the next getDefault() builds a new manager and chain.
    Initialized = false;
    Singleton = null;
  }

  public synchronized void registerProcessor(InvokeChainProcessor icp) {
    // The list is copied, changed and then swapped in whole, so an invoke that already took the
    // old list at line 502 keeps iterating an unchanged chain without holding this lock.
    List _processors = (List) ((ArrayList) this._processors).clone();
    if (_processors.isEmpty())
      _processors.add(icp);
    else {
      // A processor already in the chain is not added a second time.
      if (_processors.contains(icp))
        return;
      // The last entry is always the first processor ever registered, which init() makes this
      // InvokeManager. With [IM], adding audit gives [audit, IM]; adding limit then gives [audit,
      // limit, IM].
      int last = _processors.size() - 1;
      // The new processor takes the place just before the final processor,
      // which stays last in the chain
      InvokeChainProcessor invoker = (InvokeChainProcessor) _processors.get(last);
      _processors.set(last, icp);
      _processors.add(invoker);
    }
    this._processors = _processors;
  }

  public synchronized void unregisterProcessor(InvokeChainProcessor icp) {
    List _processors = (List) ((ArrayList) this._processors).clone();
    if (_processors.contains(icp)) {
      _processors.remove(icp);
      this._processors = _processors;
    }
  }

  public boolean invoke(NSName svc, IData pipeline) {
    try {
      invoke(svc, pipeline, false);
      return true;
    } catch (Throwable t) {
      // This overload reports failure as false and discards the exception.
      return false;
    }
  }

  public void invoke(NSName svc, IData pipeline, AuditRuntimeInfo art) throws Exception {
    BaseService se = Namespace.getService(svc);
    if (se == null)
      throw new UnknownServiceException(UnknownServiceExceptionBundle.class, UnknownServiceExceptionBundle.UNKNOWN_SERVICE,
          "", svc.toString());
    invoke(se, pipeline, false, art);
  }

  public IData invoke(NSName svc, IData pipe, boolean inReinvoke) throws Exception {
    BaseService se = Namespace.getService(svc);
    if (se == null)
      throw new UnknownServiceException(UnknownServiceExceptionBundle.class, UnknownServiceExceptionBundle.UNKNOWN_SERVICE,
          "", svc.toString());
    // Only the service name is resolved here. The inReinvoke flag is passed on with a fresh
    // AuditRuntimeInfo.
    return invoke(se, pipe, inReinvoke);
  }

  public IData invoke(BaseService se, IData input, boolean inReinvoke) throws Exception {
    return invoke(se, input, inReinvoke, new AuditRuntimeInfo());
  }

  public IData invoke(BaseService se, IData input, boolean inReinvoke, boolean fromCircuitBreaker) throws Exception {
    return invoke(se, input, inReinvoke, new AuditRuntimeInfo(), fromCircuitBreaker);
  }

  public IData invoke(BaseService se, IData input, boolean inReinvoke, AuditRuntimeInfo aRuntimeInfo)
      throws Exception {
    return invoke(se, input, inReinvoke, aRuntimeInfo, false);
  }

  /**
   * Runs the service through the processor chain, retrying on
   * ISRuntimeException as configured.
   * 
   * @throws Exception
   */
  protected IData invoke(BaseService se, IData input, boolean inReinvoke, AuditRuntimeInfo aRuntimeInfo,
      boolean fromCircuitBreaker) throws Exception {
    // A null service, state or call stack is passed to ErrorManager instead of being thrown,
    // before anything is pushed. That keeps the cleanup in the finally block balanced.
    if (se == null)
      return ErrorManager.handleError(new ServiceException(ServiceExceptionBundle.class,
          ServiceExceptionBundle.SVC_ENTRY_NULL, ""), null, null);
    if (input == null)
      input = IDataFactory.create();
    // a service that failed to load answers its load error until it loads again
    if (!se.isAvailable())
      throw new ServiceException(ServiceExceptionBundle.class, ServiceExceptionBundle.SVC_NOT_LOADED, "",
          new Object[] { se.getNSName(), se.getLoadErr() });

    iContext last = null;
    iContext ic = se.getIContextPolicy();

    InvokeState state = InvokeState.getCurrentState();

    // Current time, compared against the invoke source start time on retry.
    long invokeTime = System.currentTimeMillis();
    if (state == null)
      return ErrorManager.handleError(new ServiceException(ServiceExceptionBundle.class,
          ServiceExceptionBundle.SVC_ENTRY_NULL, ""), null, null);
    if (API.getAdmin().isEnabled()) {
      ServiceDispatchEvent.resolveApiCategory(state);
    }

    // Get call stack
    Stack stk = state.getCallStack();
    if (stk == null)
      return ErrorManager.handleError(new ServiceException(ServiceExceptionBundle.class,
          ServiceExceptionBundle.SVC_ENTRY_NULL, ""), null, null);

    // Is top service already on the stack?
    boolean isTopService = (stk.size() > 0) ? false : true;
    boolean isTopSoapService = false;
    // Top level call coming in over SOAP (protocol ID 3)
    if (state.getProtocolID() == 3 && state.getCallStack().size() == 1) {
      isTopSoapService = true;
    }

    if (isTopService || isTopSoapService) {
      String method = HTTPServerUtil.getHTTPMethod();
      // The HTTP method is checked only at the top level. A blank method skips the check.
      if (!Strings.isEmpty(method) && !se.isHTTPMethodAllowed(method)) {
        HTTPServerUtil.setResponseStatus("405", "Method Not Allowed");

        return ErrorManager
            .handleError(new ServiceException(ServiceExceptionBundle.class,
                ServiceExceptionBundle.SVC_HTTP_METHOD_NOT_ALLOWED, "",
                new Object[] { method, se.getNSName() == null ? "unknown" : se.getNSName().getFullName() }),
                null, null);
      }
    }

    // establish a place to pass vars about down the chain
    ServiceStatus status = new ServiceStatus();
    status.setTopService(isTopService);
    status.setTopSoapService(isTopSoapService);
    status.setInReinvoke(inReinvoke);
    status.setInCircuitBreaker(fromCircuitBreaker);

    // add service to the call stack
    state.pushService(se);
    // The retry counter is reset only for the outermost call, so nested calls report the top
    // call's attempt number.
    if (isTopService)
      state.resetRetryCounter();

    if (state != null) {
      last = state.getIContextPolicy();
      // set new IContext, run service, then restore the previous one
      state.setIContext(ic);

      // if no auditruntime then initialize one
      if (state.getAuditRuntime() == null || isTopService) {
        // A fresh audit runtime is created for each top-level call, or when none exists yet.
        state.initializeAuditRuntime();
      }

      // save state of audit policy flow control stack in status.
      status.setSavedFlowState(((InvokeState) state).getFlowState());
    }
    // remember the audit runtime state
    status.setAuditRuntimeInfo(aRuntimeInfo);

    int retryCount = 0;
    long retryDelay = 0;
    boolean shouldMeter = true;
    if (isTopService) { // retryCount and retryDelay is updated for all top
                        // level services
      if (state.isFromTrigger()) {
        // Set IgnoreServiceRequest limit to true, if invoke is from
        // trigger.
        state.setIgnoreServiceRequestLimit(true);
        // Streaming transforms invoked by a trigger are not metered and get no trigger retries.
        if (se.getServiceType().getSubtype().equals("streamingTransform")) {
          shouldMeter = false;
          state.setShouldPayLoanedMetering(false);
        } else {
          retryCount = state.getRetryCount();
          retryDelay = state.getRetryDelay();
          if (se.getServiceType().getSubtype().equals("streamingService")) {
            // Streaming Service will be marked as loaned.
            state.setShouldPayLoanedMetering(true);
          } else {
            // Only ordinary services clear the trigger flag. Streaming services keep it set for
            // later calls.
            state.setShouldPayLoanedMetering(false);
            // For Normal Services triggerFromFlag is reset here ONLY.
            state.setFromTrigger(false);
          }
        }
      } else {
        if (state.getPrivateData("$hybridagent") != null
            && ((Boolean) state.getPrivateData("$hybridagent")).booleanValue()) {
          // The service is from a Hybrid Agent Job, so don't meter it.
          shouldMeter = false;
          // The marker is removed once read, so later invokes on this thread are metered again.
          InvokeState.getCurrentState().removePrivateData("$hybridagent");
        }
        if (state.getPrivateData("handlerinvoke") != null
            && ((Boolean) state.getPrivateData("handlerinvoke")).booleanValue()) {
          // The service is from a request handler, so don't meter it.
          shouldMeter = false;
          InvokeState.getCurrentState().removePrivateData("handlerinvoke");
        }
        // When retry is disabled, retryCount and retryDelay stay 0, so there is exactly one
        // attempt.
        if (!state.shouldDisableRetry()) {
          retryCount = se.getRetryMax();
          retryDelay = se.getRetryInterval();
        }
        // These values are stored on the state so that nested calls can read the top call's retry
        // settings.
        state.setRetryCount(retryCount);
        state.setRetryDelay(retryDelay);
      }
    } else if (isTopSoapService) {
      retryCount = se.getRetryMax();
      retryDelay = se.getRetryInterval();
      state.setRetryCount(retryCount);
      state.setRetryDelay(retryDelay);
    } else { // don't meter child services
      // Child services are not metered; only top-level calls are.
      shouldMeter = false;
    }

    JournalLogger.logDebugPlus(4, 16, 14, se.toString());
    // start up metering.
    ServiceMetering metering = null;
    ServiceMeteringSimulator meteringSimulator = null;
    if (!Server.inILive() && (shouldMeter)) {
      metering = new ServiceMetering(state);
      // if not using transaction metering then run the
      // simulator metering
      if (!Server.isTransactionMeteringEnabled()) {
        meteringSimulator = new ServiceMeteringSimulator(state);
      }
    }

    boolean meteringStarted = false;
    if (Server.inILive()) {
      meteringStarted = WMIOMeteringService.startMetering(state, isTopService);
    }

    // Optionally add the service name to the thread name so it shows up
    // in thread dumps.
    String serviceThreadName = null;
    if (monitorThreadNames) {
      serviceThreadName = Thread.currentThread().getName();
      // when a service is appended to the thread pool name, it must be removed
      // after service execution

      long l = serviceCtr.incrementAndGet();
      // If a long wraps around, set the counter to 1 and start counting again.
      if (l < 0L) {
        serviceCtr.set(1);
        l = 1l;
      }

      // The name format is "<service>-<n>-_<socket or old thread name>", for example
      // "a.b:svc-42-_<socket>".
      String name = String.format("%s-%s-_%s", se.getNSName().getFullName(), l,
    		  (state.getSocket() == null ? serviceThreadName : state.getSocket().toString()));
      ThreadDumper.setExtendedThreadName(Thread.currentThread().getId(), name);
    }

    // main processing loop
    com.wm.app.b2b.server.Package currentPkg = null;
    try {
      String pkgName = se.getPackageName();
      currentPkg = (pkgName == null) ? null : PackageManager.getPackage(pkgName);
      if (currentPkg != null && isTopService)
        currentPkg.incrementRunningSvcCount();
      // A retryCount of -1 retries without limit. Otherwise there are retryCount + 1 attempts: a
      // count of 2 means attempt 0 plus two retries.
      for (int count = 0; (count <= retryCount) || (retryCount == -1); count++) {
        if (count > 0) { // retries
          // Thread.interrupted() clears the interrupt flag. An interrupted thread skips the delay,
          // and an interrupt during the sleep is swallowed.
          if (retryDelay > 0 && !Thread.interrupted()) { // allow for retry
                                                         // delay
            try {
              Thread.sleep(retryDelay);
            } catch (InterruptedException e) {
            }
          }
          state.setRetryCounter(count);
          JournalLogger.logDebugPlus(4, 22, 14, se.toString(), Integer.valueOf(count));
        }

        status.cleanExceptionState();
        aRuntimeInfo.setAuditLoggingError(null);

        // put request headers and url into the input when the service
        // declares them
        if (HTTPServerUtil.isRequestHeadersInputPresent(se)) {
          HTTPServerUtil.setRequestHeadersAndUrlinPipeline(input, true);
        }

        IData inputClone = input;
        // clone the input when a retry may follow, so each attempt starts
        // from the original input
        if ((retryCount > 0 && count + 1 <= retryCount) || retryCount == -1) {
          inputClone = IDataUtil.deepClone(input);
        }

        List p = _processors;
        Iterator chain = p.iterator();
        try {
          // each processor passes the work on to the next one in the chain
          if (chain.hasNext())
            ((InvokeChainProcessor) chain.next()).process(chain, se, inputClone, status);
        } catch (ISRuntimeException isre) {
          // On the last attempt this block is skipped, and the result handling below throws
          // the exception recorded on the status.
          if ((count + 1 <= retryCount) || retryCount == -1) {
            InvokeSource iss = state.getInvokeSource();
            // if invoked from an invoke source
            if (null != iss) {
              // stop retrying if the source is no longer running or was restarted
              if (!iss.isInvokeSourceRunning()
                  || (invokeTime < iss.getInvokeSourceStartTime())) {
                throw (isre);
              }
            }
            // During shutdown, retrying is cut short only if the trigger interrupt property is
            // set; it defaults to false.
            if (Server.isShuttingDown() && Config.getBooleanProperty(false, TRIGGER_RETRY_INTERRUPT_PROPERTY)) {
              throw (new RetryInterruptedException(isre.toString()));
            }

            // otherwise retry
            JournalLogger.logDebugPlus(3, 31, 14,
                new String[] { se.toString(), String.valueOf(count + 1),
                    String.valueOf(retryCount), String.valueOf(retryDelay) });
            // Skips the result handling below and goes on to the next attempt.
            continue;
          }
        }
        chain = null;
        p = null;

        // Pick up any audit log exceptions noted on the status
        // and propagate the error.
        aRuntimeInfo.setAuditLoggingError(status.getAuditRuntimeInfo().getAuditLoggingError());

        // Consume error, if anybody wants to know about it.
        Throwable serviceException = status.getThrownException();

        // If final exception from service execution, throw it.
        if (serviceException != null) {

          Throwable realThrow = null;
          // The wrapped cause is thrown in place of the InvokeException. A cause that is not an
          // Exception falls back to the wrapper.
          if (serviceException instanceof InvokeException) {
            realThrow = ((InvokeException) serviceException).getWrappedException();
          }

          if (realThrow == null) {
            realThrow = serviceException;
          }
          if (realThrow instanceof Exception) {
            throw (Exception) realThrow;
          } else {
            throw (Exception) serviceException;
          }
        }
        // Success, or a recorded exception thrown above, ends the retry loop.
        break;
      }
    } finally {
      // serviceThreadName is non-null only when an extended name was set, so removal always
      // matches a set.
      if (serviceThreadName != null) {
        ThreadDumper.removeExtendedThreadName(Thread.currentThread().getId());
      }

      if (currentPkg != null && isTopService && currentPkg.hasRunningServices()) {
        currentPkg.decrementRunningSvcCount();
      }

      // Restore saved IContext
      if (last != null && state != null)
        state.setIContext(last);

      // Pop the stacked calls and status info.
      if (state != null) {
        // remove the current service from the stack
        state.popService();

        // Pop flowstate.
        state.setFlowState(status.getSavedFlowState());
      }

      // terminate metering.
      if (!Server.inILive() && shouldMeter) {
        // shouldMeter is only true here if metering was created at line 433.
        metering.publishMetering();
        if (!Server.isTransactionMeteringEnabled()) {
          meteringSimulator.publishMetering();
        }
      }

      if (Server.inILive()) {
        if (meteringStarted) {
          WMIOMeteringService.publishMetering();
        } else if (meteringSimulator != null) {
          meteringSimulator.publishMetering();
        }
      }
    }
    IData output = status.getReturnValue();
    if (null == output) {
      // A null result becomes an empty IData, so callers never get null.
      output = IDataFactory.create(0);
    } else if ((isTopService || isTopSoapService)
        && Boolean.getBoolean(STRICT_OPTION) && output.getCursor().next()) {

      // Packages that are system packages, or whose names start with "wm" in any letter case, keep
      // undeclared output. An unknown package counts as not a system package.
      boolean isSysPackage = Optional.ofNullable(PackageManager.getPackage(se.getPackageName()))
          .map(pkg -> pkg.isSystemPackage() || pkg.getName().toLowerCase().startsWith("wm"))
          .orElse(Boolean.FALSE);
      if (!isSysPackage) {
        output = ServiceUtils.enforceStrictOption(se, output);
      }
    }
    return output;
  }

  /**
   * Installed as the last processor of the chain. Invokes the service
   * (through the circuit breaker or the cache where enabled), records the
   * result and any thrown exception on the status, then passes the work on
   * to the next processor, if any.
   * 
   * @param chain
   *          the current place in the chain of processors
   * @param se
   *          the current service
   * @param pipeline
   *          the pipeline object used for data exchange
   * @param status
   *          the data object holding the invoke status
   */
  @Override
  public void process(Iterator chain, BaseService se, IData pipeline, ServiceStatus status) throws ServerException {
    IData output = null; // a null result is turned into an empty IData by the caller

    // get state object used for error handling
    InvokeState state = InvokeState.getCurrentState();

    boolean cached = se.isCacheEnabled();
	// The circuit breaker applies only when the service enables it and microservices are licensed.
	boolean circuitBreakerEnabled = se.isCircuitBreakerEnabled() && isMicroservicesLicensed;
    Thread currentThread = Thread.currentThread();
    ClassLoader currentLoader = currentThread.getContextClassLoader();
    try {
      currentThread.setContextClassLoader(ServerClassLoader.getPackageLoader(se.getPackageName()));

      // For scheduled, asynchronous or user interface executions, do not
      // serve the cached result; execute the service instead.
      if (Server.inILive() && cached) {
        // In iLive, cached results are bypassed for scheduled, asynchronous and UI-channel runs.
        cached = disableCacheForScheduledOrAsyncOrUserInterfaceExecutions(cached);
      }
      if (Boolean.TRUE.equals(circuitBreakerEnabled)) {
        boolean inCircuitBreaker = status.isInCircuitBreaker();
        // The first pass goes through the circuit breaker executor. A status that is already
        // flagged runs the service directly, and the flag is cleared first.
        if (inCircuitBreaker == false) {
          CircuitBreakerExecutor cbExecutor = CircuitBreakerExecutor.getInstance();
          output = cbExecutor.invoke(se, pipeline);
        } else {
          // Already called from the circuit breaker: run the service itself.
          status.setInCircuitBreaker(false);
          if (cached && CacheManager.isInitialized()) {
            output = CacheManager.invoke(se, pipeline, status.isInReinvoke());
          } else {
            if ((!CacheManager.isInitialized()) && cached) {
              if(CacheManager.isJSR()) {
                JournalLogger.logError(15, 16, new Object[] {se.getNSName().toString()});
              }
              else {
                JournalLogger.logError(6, 16, new Object[] {se.getNSName().toString(),
                    ServiceResultsCacheUtil.getServiceResultsCacheManagerName()});
              }
            }
            output = se.baseInvoke(pipeline);
          }
        }
      } else {
        if (cached && CacheManager.isInitialized()) {
          output = CacheManager.invoke(se, pipeline, status.isInReinvoke());
        } else {
          // A service with caching enabled still runs uncached when the cache manager is not
          // initialized; the error is logged and the service runs anyway.
          if ((!CacheManager.isInitialized()) && cached) {
            if(CacheManager.isJSR()) {
              JournalLogger.logError(15, 16, new Object[] {se.getNSName().toString(),
                  ServiceResultsCacheUtil.getServiceResultsCacheName()});
            }
            else {
              JournalLogger.logError(6, 16, new Object[] {se.getNSName().toString(),
                  ServiceResultsCacheUtil.getServiceResultsCacheManagerName()});
            }
          }
          output = se.baseInvoke(pipeline);
        }
      }
      // service succeeded, clear any error info
      if (state != null) {
        // The error info is cleared only after a successful invoke. It is left set when an
        // exception is thrown.
        state.clearErrorInfo();
      }
    }

    // Deal more generically with all thrown things...
    catch (ISRuntimeException isre) {
      // If ISRuntimeException was thrown, rethrow.
      status.setThrownException(isre);
      throw isre;
    } catch (ServerException e) {
      // If ServerException was thrown, rethrow.
      status.setThrownException(e);
      throw e;
    } catch (Throwable e) {
      // For other non-IS exceptions or errors, wrap them in an invoke
      // exception and rethrow.
      InvokeException ie = new InvokeException(e);
      status.setThrownException(new InvokeException(e));
      throw ie;
    } finally {
      // The caller's class loader is restored, and the result is recorded on the status even when
      // the invoke threw.
      currentThread.setContextClassLoader(currentLoader);
      status.setReturnValue(output);
    }

    // Later processors run outside the try block, so their exceptions are not recorded as this
    // service's result.
    if (chain.hasNext())
      ((InvokeChainProcessor) (chain.next())).process(chain, se, pipeline, status);

    /********************************************************************
     * Do not place any statements here: If any exceptions occur below them,
     * catch blocks above will catch exceptions from subsequent processors and
     * put up new results as if from the current processor!
     ********************************************************************/
  };

  /**
   * Turns caching off when the HTTP request headers mark the execution as
   * asynchronous or name invocation channel 1 or 2.
   *
   * @param cached
   * @return whether the cache may still be used
   */
  private boolean disableCacheForScheduledOrAsyncOrUserInterfaceExecutions(boolean cached) {
    InvokeState currentInvokeState = InvokeState.getCurrentState();
    if (currentInvokeState.getProtocolInfoIf() instanceof HTTPState) {
      HTTPState httpState = (HTTPState) currentInvokeState.getProtocolInfoIf();
      HttpHeader httpHeaderInState = httpState.getReqHdr();
      // The header falls back to the Req_Header protocol property when the request header is
      // unset.
      httpHeaderInState = (null != httpHeaderInState) ? httpHeaderInState : (HttpHeader) httpState.getProtocolProperty("Req_Header");
      String invocationChannel = null;
      String isAsyncExec = null;
      if (httpHeaderInState.getFieldValue("X-WMIC-EXECUTION-PARAMETERS-FROM-HEADER") != null) {
        String paramAsJsonString = EncodeURL.decode(httpHeaderInState.getFieldValue("X-WMIC-EXECUTION-CONTROL-PARAMETERS-AS-JSON"));
        try {
          IData headersData = new IDataJSONCoder().decodeFromBytes(paramAsJsonString.getBytes("UTF-8"));
          IDataCursor headersCursor = headersData.getCursor();
          if(headersCursor.first("X-WMIC-ASYNCHRONOUS-INVOKE")) {
            isAsyncExec = (String)headersCursor.getValue();
          }
          if(headersCursor.first("X-WMIC-INVOCATION-CHANNEL")) {
            invocationChannel = (String)headersCursor.getValue();
          }
          headersCursor.destroy();
        } catch(Exception e){
          JournalLogger.logDebugPlus(9999, 21,
              new Object[] {"Exception occurred while fetching invocationChannel from req headers. ", e});
        }
      }
      // Invocation channel "1" or "2", or an async flag of exactly "true", turns caching off.
      // Other values leave it as passed in.
      if (!Strings.isBlank(invocationChannel) && (invocationChannel.equals("1") || invocationChannel.equals("2"))
          || (!Strings.isBlank(isAsyncExec) && isAsyncExec.equals("true"))) { // Scheduled Execution or Async Execution or UI
        cached = false;
      }
    }
    return cached;
  }

  private static Class loadClass(String cname) throws ClassNotFoundException {
    Class clazz = null;
    clazz = Class.forName(cname);
    return clazz;
  }
}
