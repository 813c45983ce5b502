/*
 * Boots and stops the whole server from static state. start resolves the home directory, applies
 * dynamic variables and Kerberos properties, loads server.cnf, opens the log and starts each
 * subsystem in a fixed order, ending with the JVM shutdown hook and the shutdown watcher. It then
 * blocks on stopLock until shutdown marks the server stopped. shutdown runs at most once per
 * start, stops the subsystems in roughly reverse order and wakes the waiting start thread. Flags
 * set during boot tell shutdown which subsystems were reached.
 */
package com.wm.app.b2b.server;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesManager;
import com.talrero.is.interceptor.HttpInterceptorManager;
import com.talrero.is.interceptor.outbound.HttpOutboundInterceptorManager;
import com.talrero.is.json.validator.JSONSchemaValidatorProxyImpl;
import com.talrero.is.oidc.store.IdProviderStore;
import wm.server.net.HTTPListenerFactory;

import com.wm.app.b2b.server.cds.CDSUserManager;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RuntimeConfiguration;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.streaming.StreamingSubsystem;
import com.talrero.is.oauth.ConfigStore;
import com.talrero.is.oauth.OAuthUtil;
import com.talrero.is.oauth.ScheduleExpiredAuthCodeRemoval;
import com.talrero.is.oauth.ScheduleTokenRemoval;
import com.talrero.is.oauth.config.ExternalAuthServer;
import com.wm.app.b2b.server.jwt.JWTConfigManager;
import com.wm.app.b2b.server.grpc.GRPCAdmin;
import com.wm.app.b2b.server.invoke.HotDeploymentManager;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.talrero.is.alert.AlertConstants;
import com.talrero.is.util.ESAPIEncoder;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.cache.config.CacheManagerConfig;
import com.wm.app.b2b.server.cache.jsr107.JSRCacheManagerConfig;
import com.talrero.is.health.SagHealthIndicatorManager;
import com.wm.app.b2b.server.quiesce.framework.QuiesceException;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.quiesce.handlers.AlertingQuiesceHandler;
import com.wm.app.b2b.server.quiesce.handlers.ClusterQuiesceHandler;
import com.wm.app.b2b.server.quiesce.handlers.SchedulerQuiesceHandler;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.app.b2b.server.diagnostic.ThreadDumper;
import com.talrero.is.jmx.subsystems.JMXSubsystemsActivator;
import com.wm.app.b2b.server.stats.prometheus.PrometheusStatsProviderImpl;
import com.wm.app.b2b.server.stats.v2.DataStatisticsPackageListener;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.stats.prometheus.PrometheusStatsProvider;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.lic.LicUtil;
import com.wm.app.b2b.server.lic.MicroServiceLicenseValidationResult;
import com.talrero.is.enterprisegateway.EnterpriseGatewayUnblockIP;
import com.wm.app.b2b.server.globalvariables.GlobalVariablesManager;
import com.wm.app.b2b.server.scheduler.ScheduleManager;
import com.talrero.is.scaffolding.cloud.CloudProperties;
import com.talrero.is.scaffolding.cloud.CloudStateManager;
import com.talrero.is.scaffolding.util.RefreshAgentLicenseJob;
import com.talrero.wmio.commons.server.TenantPkgUpdaterThread;
import com.talrero.wmio.metering.WMIOMeteringService;
import com.wm.app.b2b.server.util.batchservice.BatchServiceManager;
import com.wm.app.b2b.server.util.metering.ServiceMetering;
import com.wm.app.b2b.server.util.metering.ServiceMeteringSimulator;
import com.wm.app.b2b.server.util.websocket.WebSocketServerEndpointManager;
import com.talrero.is.scaffolding.manifest.EdgeController;
import com.talrero.is.scaffolding.manifest.ManifestProcessorLogger;
import com.wm.app.b2b.server.ilive.ILivePackageUpdater;
import com.wm.app.b2b.server.ilive.ILiveUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.SortedPropertiesWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * The server itself: Main calls start(argv), which boots the subsystems in order and returns when the
 * server has shut down; shutdown(reason) undoes the start in reverse.
 */
public class Server {

    /** Whether the server keeps packages per workspace. */
    public static boolean isMultiWorkspace = false;

    /** The security profile ("prod", "dev"), null when none is set. */
    public static String securityProfile = null;

    /** Set when the shutdown came from the start script (bin/.lock deleted) or the JVM. */
    public static boolean shutdownInvokedFromScriptOrJVM = false;

    /**
     * Replaced on each start, and an empty array rather than null, so isSafeBoot can loop without
     * a check.
     */
    private static String[] args = new String[0];
    /**
     * Set by start or setResources and null until then; the directory getters below fall back when
     * it is null.
     */
    private static Resources resources;
    private static ShutdownWatcher shutdownWatcher;
    /**
     * The JVM hook is added once per JVM, so a second start in the same process does not add
     * another.
     */
    private static boolean shutdownHookAdded = false;

    /**
     * volatile because the hook, the watcher and request threads read these flags outside any
     * lock.
     */
    private static volatile boolean running = false;
    private static volatile boolean shuttingDown = false;
    private static volatile boolean restartRequested = false;

    /**
     * startLock guards startupDone for waitForStartup. stopLock guards stopped and the entry check
     * of shutdown, and start waits on it.
     */
    private static final Object startLock = new Object();
    private static boolean startupDone = false;
    private static final Object stopLock = new Object();
    private static boolean stopped = false;
    private static boolean jdbcStarted, stateStarted, packagesStarted; // a stop leaves out the subsystems its refused start did not reach

    private Server() {
    }

    /**
     * Boot the server and block until it has shut down.
     */
    public static void start(String[] argv) {
        // Every flag is reset, so a start after an earlier shutdown in the same JVM begins from a
        // clean state.
        synchronized (startLock) {
            startupDone = false;
        }
        synchronized (stopLock) {
            stopped = false;
        }
        shuttingDown = false;
        restartRequested = false;
        jdbcStarted = stateStarted = packagesStarted = false;
        args = argv == null ? new String[0] : argv;
        long began = System.currentTimeMillis();
        try {
            // The home is made absolute and written back, so later readers of watt.server.homeDir
            // do not depend on the working directory.
            File home = new File(Config.getProperty(".", "watt.server.homeDir")).getAbsoluteFile();
            Config.setProperty("watt.server.homeDir", home.getPath());
            resources = new Resources(home, true);
            File cnf = resources.getConfigFile("server.cnf");
            // With no server.cnf, the defaults are written first so the load below finds a file.
            if (!cnf.exists()) {
                ServerConfiguration.saveDefault(home.getPath());
            }
            securityProfile = System.getProperty("watt.server.securityProfile");
            InvokeState.setCurrentState(new InvokeState()); // package password stores are named by the invoke state's workspace
            // Dynamic variables are handled before the configuration loads. Vault variables come
            // first, and a failure in the others is logged without ending the boot.
            DynamicVariablesManager.init(resources, args);
            DynamicVariablesManager.processVaultDynamicVariables(resources);
            try { DynamicVariablesManager.processDynamicVariables(resources); } catch (DynamicVariablesException e) { logError(e); }
            // Kerberos properties become system properties before any subsystem starts.
            applyKerberosSettings(resources.getConfigFile("kerberos.cnf"));
            // The invoke state set above is cleared, so it does not stay attached to the boot
            // thread.
            InvokeState.setCurrentState(null);
            Config.load(ServerConfiguration.getDefaults(resources), cnf);
            // The journal log is opened before the first JournalLogger call just below.
            JournalLog.init();
            ManifestProcessorLogger.handoffToJournalIfReady(); // the startup log's lines go on in the server log
            JournalLogger.logInfo(3, 14, Build.getVersion(), Build.getBuild());
            LicenseManager.init();

            // the subsystems start in boot order: passwords (before any
            // config value is decrypted), threads, events and statistics, sessions and caches,
            // security and outbound settings, ports and listeners, packages, scheduled jobs
            OutboundPasswordAdministrator.init();
            ThreadManager.init();
            EventManager.init();
            Statistics.init();
            ThreadDumper.registerSignalHandler();
            JDBCConnectionManager.init();
            // If JDBCConnectionManager.init throws, this stays false and shutdown does not call
            // close.
            jdbcStarted = true;
            AuditLogManager.init();
            GlobalVariablesManager.initialize();
            StateManager.init();
            stateStarted = true;
            CacheManagerConfig.init();
            CacheManager.init();
            // A step wrapped in try only logs its failure and lets the boot go on. An unwrapped
            // step that throws ends the whole boot through the catch below.
            try { BatchServiceManager.initBatchServiceManager(); } catch (ServiceException e) { logError(e); }
            ESAPIEncoder.init();
            SystemProxyPropertyLoader.setProxySystemProps();
            WebSocketServerEndpointManager.init();
            try { FabricAgentManager.init(); } catch (Exception e) { JournalLogger.logError(54, 25); logError(e); }
            try { ServiceMetering.initUsage(); } catch (Exception e) { logError(e); }
            ServiceMeteringSimulator.initUsage();
            ScheduleManager.init();
            UserManager.init();
            new CDSUserManager().initialize();
            AuthenticationManager.init();
            try { ConfigStore.getInstance().init(); } catch (Exception e) { logError(e); }
            // The interval setting is in seconds, and multiplying by 1000L in long arithmetic
            // gives milliseconds: the default 60 becomes 60000. A delay of 0 runs the first pass
            // at once.
            Scheduler.scheduleTask("OAuth Token Removal", new ScheduleTokenRemoval(), 0, Config.getIntProperty(60, "watt.server.oauth.token.removal.interval") * 1000L, Thread.NORM_PRIORITY);
            Scheduler.scheduleTask("OAuth Auth Code Removal", new ScheduleExpiredAuthCodeRemoval(), 0, Config.getIntProperty(60, "watt.server.oauth.token.removal.interval") * 1000L, Thread.NORM_PRIORITY);
            Scheduler.scheduleTask("Statistics", new Statistics(), 0, Config.getIntProperty(60, "watt.server.stats.pollTime") * 1000L, Thread.NORM_PRIORITY);
            ExternalAuthServer.init();
            IdProviderStore.init();
            JWTConfigManager.initialize();
            ServiceManager.init();
            InvokeManager.init();
            JSONSchemaValidatorProxyImpl.init();
            ClaimsConfigurationManager.init();
            HotDeploymentManager.init();
            StreamingSubsystem.getInstance().startUp();
            JMSSubsystem.getInstance().startUp();
            DispatchFacade.setRuntimeConfiguration(RuntimeConfiguration.load(getConfDir()));
            ContentManager.init();
            HTTPDispatch.init();
            try { getWebServicesInjector().getInstance(WebServicesModule.class).init(); } catch (WebServicesInitException e) { logError(e); }
            HttpInterceptorManager.init();
            HttpOutboundInterceptorManager.init();
            try { QuiesceModeManager.getInstance().initialize(); } catch (QuiesceException e) { logError(e); }
            // The handlers are registered even when the quiesce manager's initialization failed
            // and was only logged.
            QuiesceModeManager.getInstance().registerHandler(new SchedulerQuiesceHandler());
            QuiesceModeManager.getInstance().registerHandler(new AlertingQuiesceHandler());
            QuiesceModeManager.getInstance().registerHandler(new ClusterQuiesceHandler());
            ListenerAdmin.init();
            QuiesceModeManager.getInstance().enableOptionalQuiesceHandlers();
            HTTPListenerFactory.init();
            CloudStateManager.restoreState(args);
            // An edge controller is tried only outside the origin runtime. When one starts,
            // edgeRuntime is set and the manifest is refreshed once, with a failure only logged. A
            // licence refresh is then scheduled at 86400000 ms and every 86400000 ms after, that
            // is, daily.
            if (!ILiveUtil.inOrigin()) EdgeController.startUpController(args).ifPresent(edge -> { edgeRuntime = true; try { edge.refreshManifest(null, null, null, false, null); } catch (Exception e) { logError(e); } Scheduler.scheduleTask("Edge Runtime Licence Refresh", new RefreshAgentLicenseJob(CloudProperties.instance().get().getAgentId()), 86400000L, 86400000L, Thread.NORM_PRIORITY); });
            PackageManager.addPackageListener(new DataStatisticsPackageListener());
            SagHealthIndicatorManager.current().registerNewHealthIndicators();
            PrometheusStatsProvider.register(new PrometheusStatsProviderImpl());
            // In the cloud, the package updater is installed before packages load below.
            if (inILive()) {
                ILivePackageUpdater updater = new ILivePackageUpdater();
                ServiceLocator.setPackageUpdater(updater);
                ServiceLocator.setCommandsUtil(updater);
            }
            PackageManager.init(false); // a root package manager of this start's home
            packagesStarted = true;
            HTTPDocHandler.init(); // again, now that watt.server.hostMap's packages are loaded
            CacheManager.startSweeper();
            // The tenant updater thread starts only when the update frequency is above zero; an
            // IOException is logged and the boot goes on.
            if (inILive()) { WMIOMeteringService.initMeteringAgent(); try { if (ServiceLocator.getPackageUpdater().getUpdateFrequency() > 0) TenantPkgUpdaterThread.startTenantPkgUpdaterThread(); } catch (IOException e) { logError(e); } }
            ListenerAdmin.packageStartListeners();
            AdminPortsAccessManager.init();
            GRPCAdmin.init();
            JMXSubsystemsActivator.start();
            ScheduleManager.start();
            // The first rotation waits for ArchiveLogJob's own first-run time instead of running
            // at once.
            Scheduler.scheduleTask("Log Rotation", new ArchiveLogJob(), ArchiveLogJob.getMillisUntilFirstRun(), ArchiveLogJob.getInterval(), Thread.NORM_PRIORITY);

            if (!shutdownHookAdded) {
                // a JVM stopped from outside (kill, Ctrl-C) shuts the server down first; log4j
                // stops after it (its own hook is off: log4j2.component.properties)
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    // running is false during boot and after a finished shutdown, so the hook then
                    // skips the server shutdown but still stops log4j.
                    if (running) {
                        shutdownInvokedFromScriptOrJVM = true;
                        shutdown("JVM shutdown");
                    }
                    org.apache.logging.log4j.LogManager.shutdown();
                }, "Server Shutdown Hook"));
                shutdownHookAdded = true;
            }
            resources.getBinDir();
            shutdownWatcher = new ShutdownWatcher(home.getPath());
            shutdownWatcher.init();
            shutdownWatcher.start();
            // running turns true only after every step succeeded, so a failed boot never shows as
            // running.
            running = true;
            // Boot time is logged in seconds: 12345 ms gives "12.345".
            JournalLogger.logInfo(2, 14, String.valueOf((System.currentTimeMillis() - began) / 1000.0));
        } catch (Throwable t) {
            // Any failure, Errors included, ends the boot. It is logged, the startup log is
            // stopped, and shutdown runs with the failure text as reason, which sets stopped so
            // the wait below returns at once.
            JournalLogger.logCritical(54, 14, t.toString());
            ManifestProcessorLogger.logCriticalExceptionAndStopLogger(t instanceof Exception ? (Exception) t : new Exception(t.toString(), t));
            System.err.println("Integration Server could not start: " + t);
            t.printStackTrace();
            JournalLogger.logCritical(24, 14);
            shutdown(t.toString());
        } finally {
            // This runs in finally, so waitForStartup callers wake after a failed boot too.
            synchronized (startLock) {
                startupDone = true;
                startLock.notifyAll();
            }
        }
        synchronized (stopLock) {
            // The boot thread stays here until shutdown sets stopped. Interrupts are swallowed, so
            // only a shutdown ends start.
            while (!stopped) {
                try {
                    stopLock.wait();
                } catch (InterruptedException e) {
                    // keep waiting for the shutdown
                }
            }
        }
    }

    /**
     * Stop what start started, in reverse order; start() then returns.
     */
    public static void shutdown(String reason) {
        synchronized (stopLock) {
            // The check and the flag are set together under stopLock, so concurrent callers (the
            // hook, the watcher, a restart) run the stop once. A caller arriving mid-stop returns
            // at once without waiting for it to finish.
            if (stopped || shuttingDown) {
                return;
            }
            shuttingDown = true;
        }
        JournalLogger.logInfo(5, 14, reason == null ? "" : reason);
        // running is cleared before the subsystems stop, so the JVM hook no longer calls shutdown
        // and isRunning reads false during the stop.
        running = false;
        try {
            // the subsystems stop in reverse boot order (packages and ports
            // first, events last)
            ListenerAdmin.preShutdown();
            ListenerAdmin.shutdown();
            getWebServicesInjector().getInstance(WebServicesModule.class).stopListenerManager();
            QuiesceModeManager.getInstance().shutdown();
            GRPCAdmin.shutdown();
            if (inILive() && TenantPkgUpdaterThread.isStarted()) TenantPkgUpdaterThread.getInstance().shutdown();
            if (InvokeState.getCurrentState() == null) InvokeState.setCurrentState(new InvokeState()); // the ShutdownWatcher thread has none; shutdown services are named by its workspace, as at the start
            // Package shutdown services run only if packages were loaded in this start; the same
            // kind of guard applies to state and JDBC below.
            if (packagesStarted) PackageManager.runShutdownServices();
            DispatchFacade.shutdown();
            JMSSubsystem.getInstance().shutdown();
            // Streaming is stopped only when it has a runtime configuration.
            if (StreamingSubsystem.getInstance().getRuntimeConfiguration() != null) StreamingSubsystem.getInstance().shutdown();
            InvokeManager.terminate();
            ServiceManager.terminate();
            OAuthUtil.stopJwksDownloadScheduler();
            UserManager.shutdown();
            if (CDSUserManager.isRunning()) CDSUserManager.getInstance().shutdown();
            ScheduleManager.shutdown();
            Scheduler.shutdown();
            EnterpriseGatewayUnblockIP.shutdown();
            if (stateStarted) StateManager.terminate();
            CacheManager.terminate();
            CacheManagerConfig.shutdown();
            JSRCacheManagerConfig.shutdown();
            if (GlobalVariablesManager.getInstance() != null) GlobalVariablesManager.shutdown();
            AuditLogManager.stop();
            if (jdbcStarted) JDBCConnectionManager.close();
            OutboundPasswordAdministrator.shutdown();
            Statistics.terminate();
            ThreadDumper.unregisterSignalHandler();
            EventManager.shutdown();
            ThreadManager.shutdown();
            ManifestProcessorLogger.stop();
        } catch (Throwable t) {
            // A step that throws skips the steps after it in the block. The error is logged, and
            // the watcher, log and waiters below are still handled.
            logError(t);
        }
        if (shutdownWatcher != null) {
            shutdownWatcher.cancelService();
        }
        JournalLogger.logInfo(6, 14);
        JournalLog.shutdown();
        if (shutdownWatcher != null) {
            try {
                shutdownWatcher.completeShutdown();
            } catch (Exception e) {
                // the start script waits for this file only when it deleted the lock
            }
            shutdownWatcher = null;
        }
        synchronized (stopLock) {
            // Setting stopped wakes the thread blocked at the end of start, which then returns.
            // Clearing shuttingDown makes isShuttingDown read false again.
            stopped = true;
            shuttingDown = false;
            stopLock.notifyAll();
        }
    }

    /**
     * Shut down and ask the process wrapper to start the server again.
     */
    public static void restart(String reason) {
        // The flag is set before the stop, so restart() already reads true when start returns.
        restartRequested = true;
        shutdown(reason);
    }

    /**
     * Whether the last shutdown asked for a restart (Main then exits with 42).
     */
    public static boolean restart() {
        return restartRequested;
    }

    /**
     * Wait until start() has finished booting (or failed).
     */
    public static void waitForStartup() {
        synchronized (startLock) {
            while (!startupDone) {
                try {
                    startLock.wait();
                } catch (InterruptedException e) {
                    // An interrupt restores the thread's interrupt flag and returns before boot
                    // may have ended, so the caller cannot assume startup is done.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * volatile because it is set from listener code on other threads and read through
     * isListenersAvailable.
     */
    private static volatile boolean listenersAvailable = false;

    /** Set once a port that serves HTTP is listening. */
    public static void setListenersAvailable(boolean available) {
        listenersAvailable = available;
    }

    /** The server left quiesce mode; its ports were started again by the quiesce handlers. */
    public static void notifyForActiveMode() {
        JournalLogger.logInfo(2, 145, "active");
    }

    public static boolean isListenersAvailable() {
        return listenersAvailable;
    }

    public static boolean isRunning() {
        return running;
    }

    public static boolean isShuttingDown() {
        return shuttingDown;
    }

    public static String[] getArgs() {
        return args;
    }

    /**
     * Made once, when the class loads, with no modules, so start and shutdown get
     * WebServicesModule from the same injector.
     */
    private static final Injector webServicesInjector = Guice.createInjector();

    /** Hands out the web services stack (WebServicesModule). */
    public static Injector getWebServicesInjector() {
        return webServicesInjector;
    }

    /** The system the server runs on: host, operating system and Java. */
    public static IData getSysInfoIData() {
        IData info = IDataFactory.create();
        IDataCursor c = info.getCursor();
        try {
            // A host name that cannot be resolved is reported as "localhost".
            IDataUtil.put(c, "hostName", InetAddress.getLocalHost().getHostName());
        } catch (UnknownHostException e) {
            IDataUtil.put(c, "hostName", "localhost");
        }
        for (String p : new String[] {"os.name", "os.version", "os.arch", "java.version", "java.vendor", "java.home"}) {
            // The system properties are copied as they are, so an unset one is put as null.
            IDataUtil.put(c, p, System.getProperty(p));
        }
        IDataUtil.put(c, "availableProcessors", String.valueOf(Runtime.getRuntime().availableProcessors()));
        c.destroy();
        return info;
    }

    /** Whether hosts are let in unless denied (watt.server.hostAccessMode include), not only when allowed. */
    public static boolean getIPAccessMode() {
        String mode = Config.getProperty("include", "watt.server.hostAccessMode");
        // Only "exclude" or "deny", in any case, give false. "include", the default, and any other
        // value give true.
        return !("exclude".equalsIgnoreCase(mode) || "deny".equalsIgnoreCase(mode));
    }

    public static Resources getResources() {
        return resources;
    }

    public static void setResources(Resources res) {
        resources = res;
    }

    public static File getHomeDir() {
        // Before start or setResources sets resources, the home comes from watt.server.homeDir
        // made absolute, and is the working directory when unset.
        return resources != null ? resources.getRootDir()
                : new File(Config.getProperty(".", "watt.server.homeDir")).getAbsoluteFile();
    }

    public static File getConfDir() {
        // The directory getters share this fallback: without resources, each is built under
        // getHomeDir.
        return resources != null ? resources.getConfigDir() : new File(getHomeDir(), "config");
    }

    public static File getLogDir() {
        return resources != null ? resources.getLogDir() : new File(getHomeDir(), Resources.logDir);
    }

    public static File getLibDir() {
        return resources != null ? resources.getLibDir() : new File(getHomeDir(), "lib");
    }

    /**
     * Write the watt.* settings in effect to config/server.cnf.
     */
    public static synchronized void saveConfiguration() throws IOException {
        Properties out = new Properties();
        Properties p = Config.getProperties();
        // Only watt.* keys are written. Every other property is left out, and the file is
        // replaced, not merged.
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith("watt.")) {
                out.setProperty(key, p.getProperty(key));
            }
        }
        try (FileOutputStream fos = new FileOutputStream(new File(getConfDir(), "server.cnf"))) {
            new SortedPropertiesWriter(out).store(fos, "Integration Server Configuration");
        }
    }

    /**
     * Whether the server runs in Integration Live (the cloud): watt.server.iLive.
     */
    public static boolean inILive() {
        return Config.getBooleanProperty(false, "watt.server.iLive");
    }

    /**
     * Whether the server is the cloud runtime that the cloud hosts (the origin).
     */
    public static boolean isCloudRuntime() {
        return ILiveUtil.inOrigin();
    }

    /**
     * Whether the server is an edge runtime: not hosted by the cloud, but paired with it (its
     * edge controller started).
     */
    public static boolean isEdgeRuntime() {
        return edgeRuntime;
    }

    /**
     * Set at boot when an edge controller starts; start does not clear it.
     */
    private static boolean edgeRuntime;

    /**
     * Safe boot (-safeboot on the command line) loads no user packages.
     */
    public static boolean isSafeBoot() {
        for (String a : args) {
            // Matched ignoring case, so "-SafeBoot" also counts. The arguments are those of the
            // latest start.
            if ("-safeboot".equalsIgnoreCase(a)) {
                return true;
            }
        }
        return false;
    }

    /** Mail the server's administrator (watt.server.errorMail), if one is set. */
    public static void sendMail(String subject, String body) {
        sendMail(Config.getProperty("", "watt.server.errorMail"), subject, body);
    }

    /**
     * Mail the addresses (comma separated) through the SMTP server of watt.server.smtpServer and
     * watt.server.smtpServerPort, from watt.server.email.from. Nothing is sent without an SMTP
     * server or an address; a failure is logged.
     */
    public static void sendMail(String to, String subject, String body) {
        String host = Config.getProperty("", "watt.server.smtpServer");
        // An empty recipient list or an empty SMTP host setting makes this a no-op, and nothing is
        // logged.
        if (to == null || to.trim().isEmpty() || host.trim().isEmpty()) {
            return;
        }
        try {
            Properties p = new Properties();
            p.put("mail.smtp.host", host.trim());
            String port = Config.getProperty("", "watt.server.smtpServerPort");
            // With no port setting, mail.smtp.port is left out and JavaMail uses its default port.
            if (!port.trim().isEmpty()) {
                p.put("mail.smtp.port", port.trim());
            }
            MimeMessage m = new MimeMessage(javax.mail.Session.getInstance(p));
            String from = Config.getProperty("", "watt.server.email.from");
            if (!from.trim().isEmpty()) {
                m.setFrom(new InternetAddress(from.trim()));
            }
            // InternetAddress.parse splits the comma-separated list; a bad address throws and is
            // logged below.
            m.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            // Subject and body use watt.server.email.charset, which is utf-8 when unset.
            m.setSubject(subject, Config.getProperty("utf-8", "watt.server.email.charset"));
            m.setText(body == null ? "" : body, Config.getProperty("utf-8", "watt.server.email.charset"));
            Transport.send(m);
        } catch (Exception e) {
            logError(e, "Cannot send mail \"" + subject + "\" to " + to);
        }
    }

    /**
     * Acknowledge the open alerts of the channels (AlertConstants.Channel ids). Alerts are only
     * written to the server log, so none stay open to acknowledge.
     */
    public static void autoAcknowledgeNotifications(int[] channelIds) {
    }

    /**
     * Whether alerts go out on this channel: on every channel the server has
     * (AlertConstants.Channel), since they are written to the server log.
     */
    public static boolean isEmissionEnabled(int channelId) {
        for (AlertConstants.Channel c : AlertConstants.Channel.values()) {
            // Any id of a known channel gives true; an unknown id gives false.
            if (c.getId() == channelId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Raise an alert for the administrators on a channel (AlertConstants.Channel): it is written to
     * the server log at its severity.
     */
    public static void emitAlert(int channelId, AlertConstants.Severity severity, String subject, String content) {
        // Channel 3 with subject "Disk" and content "full" gives "[alert 3] Disk: full". Empty or
        // null content drops the colon part.
        String text = "[alert " + channelId + "] " + subject + (content == null || content.isEmpty() ? "" : ": " + content);
        // Critical, Error and Warning map to their log levels; any other severity is logged as
        // info.
        switch (severity) {
            case Critical:
                JournalLogger.logCritical(9999, 14, text);
                break;
            case Error:
                JournalLogger.logError(9999, 14, text);
                break;
            case Warning:
                JournalLogger.logWarning(9999, 14, text);
                break;
            default:
                JournalLogger.logInfo(9999, 14, text);
        }
    }

    /**
     * Sets the system properties of config/kerberos.cnf (java.security.krb5.realm, .kdc, .conf and
     * javax.security.auth.useSubjectCredsOnly, as the Kerberos settings write them).
     */
    private static void applyKerberosSettings(File cnf) {
        if (!cnf.exists()) {
            return;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(cnf)) {
            p.load(in);
        } catch (IOException e) {
            logError(e);
            return;
        }
        // Every key in the file becomes a JVM system property, whatever its name. A read failure
        // is logged and sets none.
        for (String key : p.stringPropertyNames()) {
            System.setProperty(key, p.getProperty(key));
        }
    }

    /**
     * Load the settings of the server home given to setResources without starting the server
     * (tools that work on a home offline).
     */
    public static void checkProperties() {
        try {
            // Needs resources set beforehand. The defaults are loaded first, and server.cnf is
            // read over them.
            Config.load(ServerConfiguration.getDefaults(resources), resources.getConfigFile("server.cnf"));
        } catch (IOException e) {
            logError(e);
        }
    }

    /**
     * The web services stack's repository (config/wss), whose policies/ packages sync with.
     */
    public static String getAxisRepoPath() {
        return resources == null ? null : resources.getWssConfigDir().getPath();
    }

    public static File getPkgDeployerDir() {
        // Needs resources set, unlike the directory getters above, which have a fallback.
        return resources.getReplicateDeployerDir();
    }

    public static File getPkgSalvageDir() {
        return resources.getReplicateSaveDir();
    }

    /**
     * Every live thread of the server's JVM.
     */
    public static Thread[] getThreadList() {
        // A snapshot taken at the call; threads that start later are not in it.
        return Thread.getAllStackTraces().keySet().toArray(new Thread[0]);
    }

    public static boolean isMicroservicesLicensed() {
        return KeyInfo.getISComponentInfo().isMicroservicesLicensed();
    }

    /**
     * The server runs as a microservices container when its licence key allows it.
     */
    public static boolean isMicroservicesContainer() {
        // False while resources is unset; otherwise the licence check runs on every call.
        return resources != null && LicUtil.validateMicroServiceLicense(resources).getResult()
                == MicroServiceLicenseValidationResult.ValidationResult.Valid;
    }

    /**
     * Transactions are metered when the licence says so (product or price unit).
     */
    public static boolean isTransactionMeteringEnabled() {
        // Either the product or the licence component turning metering on is enough.
        return KeyInfo.getProductComponentInfo().isMeteringEnabled() || KeyInfo.getLicenseComponentInfo().isMeteringEnabled();
    }

    public static boolean isLazyEval() {
        return Config.getBooleanProperty(true, "watt.server.service.lazyEval");
    }

    /**
     * The stack trace of t as text.
     */
    public static String getErrorText(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * Write an error to the server log.
     */
    public static void logError(Throwable t) {
        // The error line holds only the throwable's toString. The full stack trace is added only
        // when debug logging is on for this facility.
        JournalLogger.logError(9998, 14, t == null ? "" : t.toString());
        if (t != null && JournalLogger.isLogEnabled(14, JournalLogger.DEBUG)) {
            JournalLogger.logDebug(9999, 14, getErrorText(t));
        }
    }

    public static void logError(Throwable t, String msg) {
        // The message is logged first, then the throwable through the method above.
        JournalLogger.logError(9999, 14, msg);
        logError(t);
    }

    /**
     * Write an error to the server log: the detail (e.g. a stack trace) is logged at debug level.
     */
    public static void logError(String detail, String msg) {
        JournalLogger.logError(9999, 14, msg);
        // A null or empty detail adds no debug line.
        if (detail != null && detail.length() > 0) {
            JournalLogger.logDebug(9999, 14, detail);
        }
    }
}
