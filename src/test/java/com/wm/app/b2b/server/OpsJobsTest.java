/*
 * Starts one server for the whole class from a copied home and runs tests in @Order order against
 * it, because they share its state. The thread dump of order 4 is expected inside the diagnostic
 * zip of order 5, and each quiesce test returns to active mode for the next. The last ordered test
 * stops the server. The home gets two extra packages before start: one marked as a subsystem and
 * one holding a trigger and two slow Java services. Most tests call services in process through
 * invoke; a few go over HTTP through get. The test without @Order sorts after the ordered ones and
 * needs no running server.
 */
package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import static com.talrero.is.oauth.StartedServer.invoke;

import com.talrero.is.health.SagHealthIndicator;
import com.talrero.is.health.SagHealthIndicatorExecutor;
import com.talrero.is.health.SagHealthIndicatorManager;
import com.talrero.is.health.indicators.SFTPServerHealthIndicator;
import com.talrero.is.jmx.core.impl.ServiceFactory;
import com.talrero.is.jmx.subsystems.internal.ISSubsystemsRegistry;
import com.talrero.is.monitor.api.API;
import com.talrero.is.monitor.api.IMonitorEvent;
import com.talrero.is.monitor.api.IMonitorEventList;
import com.talrero.is.oauth.StartedServer;
import com.wm.app.b2b.server.audit.config.AuditConfigurator;
import com.wm.app.b2b.server.cache.config.CacheManagerConfig;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.diagnostic.DiagUtil;
import com.wm.app.b2b.server.diagnostic.ThreadDumper;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.scheduler.ScheduleManager;
import com.wm.app.b2b.server.scheduler.UserTask;
import com.wm.app.b2b.server.stats.v2.StatisticsImpl;
import com.wm.data.IData;
import com.wm.health.ISHealth;
import com.wm.health.ISHealthStatus;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import com.talrero.is.util.IDataMap;
import com.wm.lang.ns.NSName;
import com.wm.resources.SecurityMsgBundle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * The operations jobs on a server started from Main on a copy of the server home: health,
 * metrics, statistics, audit records, thread dumps, diagnostics, the in-process service API, the
 * subsystem MBeans and quiesce, each through the services and joins the code names.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OpsJobsTest {

	@TempDir
	static Path tmp;

	/**
	 * The primary HTTP port that start returns, used by get and by the listening checks.
	 */
	static int port;
	static Path home;

	@BeforeAll
	static void start() throws Exception {
		home = StartedServer.copyHome(tmp, true);
		// a subsystem package, managed over JMX
		Path sub = Files.createDirectories(home.resolve("packages/OpsSubsystem/ns"));
		// The manifest marks OpsSubsystem as a subsystem; the MBean test expects exactly one MBean
		// for it.
		Files.writeString(sub.resolveSibling("manifest.v3"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Values version=\"2.0\"><value name=\"enabled\">yes</value><value name=\"version\">1.0</value>"
				+ "<value name=\"subsystem\">true</value><value name=\"product_id\">ops</value></Values>\n");
		// a package with a messaging trigger, which quiesce suspends
		Path triggers = Files.createDirectories(home.resolve("packages/OpsTriggers/ns"));
		Files.writeString(triggers.resolveSibling("manifest.v3"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Values version=\"2.0\"><value name=\"enabled\">yes</value><value name=\"version\">1.0</value></Values>\n");
		// A node written as a trigger; the quiesce test expects log lines saying trigger retrieval
		// and processing were suspended.
		StartedServer.writeNode(triggers.resolve("ops/onEvent"), new Values(new Object[][] {
				{"node_type", "trigger"}, {"trigger_type", "broker-trigger"}}));
		// and the Java services datatest.slow:nap and doze, which take two and thirty seconds
		StartedServer.writeNode(triggers.resolve("datatest/slow/nap"), new Values(new Object[][] {{"node_type", "service"}, {"svc_type", "java"}}));
		// Only node definitions are written here; test 13 reads datatest.slow's static field
		// dozing, so the implementing class is on the test class path.
		StartedServer.writeNode(triggers.resolve("datatest/slow/doze"), new Values(new Object[][] {{"node_type", "service"}, {"svc_type", "java"}}));
		// Set before start so the setting is already in place when the server comes up; stop
		// clears it so later test classes in the same JVM do not inherit it.
		System.setProperty("watt.server.auditlog.error", "true");
		port = StartedServer.start(home);
	}

	@AfterAll
	static void stop() throws Exception {
		System.clearProperty("watt.server.auditlog.error");
		StartedServer.stop();
	}

	/**
	 * Services run in this process as Administrator: with no licence key a request over HTTP
	 * is refused for want of a session seat before any service runs.
	 */
	@BeforeEach
	void administrator() {
		// Needed before every test because test 6 replaces the thread's invoke state with one that
		// has no user, and later tests call services as Administrator.
		StartedServer.asAdministrator();
	}

	/** GETs the path on the primary port as Administrator: a session made here and Basic auth; status line and body. */
	static String[] get(String path) throws Exception {
		// Builds the raw request: a session created in process for Administrator goes in the
		// cookie, and Basic credentials follow. Callers parse the body as JSON, for example maxMem
		// from getStats.
		return HTTPServeTest.exchange(port, "GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: application/json\r\nCookie: ssnid="
				+ StateManager.createContext("http", UserManager.getUser("Administrator")).getSessionID() + "\r\nAuthorization: Basic "
				+ Base64.getEncoder().encodeToString("Administrator:manage".getBytes()) + "\r\n\r\n");
	}

	/** Adds an HTTP port of the alias and makes it the quiesce port; the answer of setQuiescePort. */
	static IDataMap quiescePort(int qport, String alias) throws Exception {
		// Adds an HTTP listener in WmRoot on the given port under the alias.
		invoke("wm.server.net.listeners:addListener", "factoryKey", "HTTPListenerFactory/HTTP", "port",
				String.valueOf(qport), "portAlias", alias, "pkg", "WmRoot");
		// The key has the form HTTPListener@port, the same key that portAccess:setType uses later.
		PortManager.addPort("HTTPListener@" + qport);
		return invoke("wm.server.quiesce:setQuiescePort", "portAlias", alias);
	}

	/**
	 * A connect attempt: any IOException, such as a refused connection, counts as not listening.
	 * The socket is closed at once.
	 */
	static boolean listening(int p) {
		try (Socket s = new Socket("127.0.0.1", p)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	@Order(1)
	void healthRunsTheEnabledIndicatorsAndAnswersJson() throws Exception {
		String health = invoke("wm.server.query:getServerHealth").getAsString("health");
		JsonNode json = new ObjectMapper().readTree(health);
		// up only when every indicator that ran is up
		boolean up = true;
		// Each of these three indicators must have run and reported either UP or DOWN.
		for (String ind : new String[] {"Memory", "Diskspace", "ServiceThread"}) {
			String st = json.path(ind).path("status").asText();
			assertTrue(st.equals("UP") || st.equals("DOWN"), health);
			up &= st.equals("UP");
		}
		assertEquals(up ? "UP" : "DOWN", json.path("status").asText(), health);
		// the disabled session indicator does not run
		assertFalse(json.has("sessions"), health);

		// the start registered the cluster indicator and saved it; a disabled indicator is saved so and stops running
		File cnf = new File(home.toFile(), "config/healthindicators/healthindicators.cnf");
		assertTrue(Files.readString(cnf.toPath()).contains("name=\"Cluster\""));
		// Gives direct access to the indicators the running server holds.
		SagHealthIndicatorManager indicators = SagHealthIndicatorManager.current();
		// the shipped file lists the SFTP server indicator, off
		assertFalse(indicators.getHealthIndicator("SFTPServers").isEnabled());
		assertTrue(indicators.getHealthIndicator("SFTPServers") instanceof SFTPServerHealthIndicator);
		// Saving writes the disabled state to healthindicators.cnf, which the test then reads
		// back.
		indicators.disableHealthIndicator("Memory");
		indicators.saveHealthIndicators();
		try {
			health = invoke("wm.server.query:getServerHealth").getAsString("health");
			// A disabled indicator leaves no entry in the health JSON.
			assertFalse(new ObjectMapper().readTree(health).has("Memory"), health);
			IData saved = new IDataXMLCoder().readFromFile(cnf);
			assertEquals("false", new IDataMap(new IDataMap(saved).getAsIData("Memory")).getAsString("enabled"));
		} finally {
			// The finally block re-enables and saves Memory, so later runs and other tests see it
			// again.
			indicators.enableHealthIndicator("Memory");
			indicators.saveHealthIndicators();
		}
	}

	@Test
	@Order(1)
	void aHealthCheckThatThrowsReportsDown() throws Exception {
		// An indicator whose check always throws; validateProperty accepts everything, so only the
		// throw matters.
		SagHealthIndicator failing = new SagHealthIndicator("Failing") {
			public void doHealthCheck(ISHealth.Builder builder) {
				throw new IllegalStateException("no answer");
			}

			public boolean validateProperty(String propertyName, String propertyValue) {
				return true;
			}
		};
		// The executor starts from an unknown health; call() is expected to return normally and
		// report DOWN instead of passing the exception on.
		assertEquals(ISHealthStatus.DOWN, new SagHealthIndicatorExecutor(failing, ISHealth.unknown()).call().build().getHealthStatus());
	}

	@Test
	@Order(2)
	void statisticsCountServiceRunsAndMetricsShowThem() throws Exception {
		// Two runs, checked as at least 2, because the start or other tests may also have run
		// packageList.
		invoke("wm.server.packages:packageList");
		invoke("wm.server.packages:packageList");
		IData[] stats = invoke("wm.server.query:getServiceStats").getAsIDataArray("SvcStats");
		// Starts at -1 so the check fails if packageList has no entry at all.
		int runs = -1;
		for (IData s : stats) {
			IDataMap m = new IDataMap(s);
			if ("wm.server.packages:packageList".equals(m.getAsString("name"))) {
				runs = Integer.parseInt(m.getAsString("sAccessTotal"));
			}
		}
		assertTrue(runs >= 2, String.valueOf(runs));
		assertTrue(invoke("wm.server.query:getStats").getAsString("startTimeEpoch") != null);
		// failed runs count for the server too
		long errors = Long.parseLong(invoke("wm.server.query:getStats").getAsString("errSvc"));
		for (int i = 0; i < 3; i++) {
			// Called with no inputs, packageInfo is expected to throw on each of the three calls.
			assertThrows(ServiceException.class, () -> invoke("wm.server.packages:packageInfo"));
		}
		assertEquals(errors + 3, Long.parseLong(invoke("wm.server.query:getStats").getAsString("errSvc")));
		// the runs that did not fail are no errors of their service
		assertEquals(0L, StatisticsImpl.get()
				.getNumServiceErrors(NSName.create("wm.server.packages:packageList")));
		// the monitor statistics get the runs through the dispatch events their listener subscribed to
		boolean monitored = false;
		// Polls for up to 10 seconds, calling run() on the statistics each pass, until a
		// servicestats record names packageList.
		long end = System.currentTimeMillis() + 10000;
		while (!monitored && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			StatisticsImpl.get().run();
			for (IMonitorEvent e : API.get().getRecords("servicestats")) {
				monitored |= "wm.server.packages:packageList".equals(e.getStringValue("nsName"));
			}
		}
		assertTrue(monitored);

		// The metrics text must carry the uptime counter's TYPE line and a per-service access line
		// for packageList.
		String metrics = invoke("wm.server.query:getPrometheusStats").getAsString("metrics");
		assertTrue(metrics.contains("# TYPE sag_is_uptime_seconds counter"), metrics);
		assertTrue(metrics.contains("sag_is_service_number_access{service=\"wm.server.packages:packageList\""),
				metrics);
	}

	@Test
	@Order(2)
	void aStoredMetricOfAServiceAndStatusIsShownOnceWithItsLatestValue() throws Exception {
		// Inserts two records for the same service and status, with execTot 1 and then 2.
		for (long runs = 1; runs <= 2; runs++) {
			IMonitorEventList e = API.get().createEventList(System.currentTimeMillis(), "servicestats");
			e.setStringValue("nsName", "ops:metered");
			e.setStringValue("execStat", "0");
			e.setStringValue("metricName", "ops_metered_runs");
			e.setStringValue("key", "execTot");
			e.setLongValue("execTot", runs);
			API.get().insertData(e);
		}
		String metrics = invoke("wm.server.query:getPrometheusStats").getAsString("metrics");
		// Splitting on "ops_metered_runs{" gives 2 parts exactly when the metric occurs once; two
		// occurrences would give 3.
		assertEquals(2, metrics.split("ops_metered_runs\\{").length, metrics);
		// (?s) lets .* span newlines; the metric's line must end its labels with a value of 2
		// followed by a space.
		assertTrue(metrics.matches("(?s).*ops_metered_runs\\{service=\"ops:metered\",execStat=\"0\"[^}]*\\} 2 .*"), metrics);
	}

	@Test
	@Order(3)
	void theSecurityMessagesOfThePasswordGuidelinesAndTheIcapResponseEachHaveTheirOwnKey() {
		// Loads the bundle by its class name through the standard ResourceBundle lookup.
		ResourceBundle messages = ResourceBundle.getBundle("com.wm.resources.SecurityMsgBundle");
		assertTrue(messages.getString(SecurityMsgBundle.AUTH057).contains("violates the current password guidelines"));
		assertTrue(messages.getString(SecurityMsgBundle.EGRULE009).startsWith("Response received from ICAP server"));
	}

	@Test
	@Order(3)
	void errorRecordsAreWrittenToTheAuditLogAndReadBack() throws Exception {
		// The copied home must have the audit configuration before any record is written.
		assertTrue(new File(home.toFile(), "config/AuditConfig.xml").isFile());
		AuditLogManager.errorLog(new IllegalStateException("ops audit probe"));
		IData[] entries = AuditLogManager.getErrorLog(10, true, null, null);
		assertTrue(entries.length > 0);
		// The test expects the first of the returned records to be the probe just written.
		String[] msg = IDataUtil.getStringArray(entries[0].getCursor(), "ErrorMessage");
		assertTrue(msg != null && msg[0].contains("ops audit probe"), String.valueOf(entries[0]));

		// the session logger, listed and off, records a new session once it is enabled
		AuditConfigurator loggers = AuditConfigurator.instance();
		// The session logger must be listed and off before the test turns it on.
		assertTrue(loggers.getAuditLoggers().containsKey("Session Logger"));
		assertFalse(loggers.loggerEnabled("Session Logger"));
		loggers.enableLogger("Session Logger", true, true);
		try {
			String id = SessionManager.create().createContext("ops audit session").getSessionID();
			boolean logged = false;
			for (IData e : AuditLogManager.getSessionLog(10, true, null, null)) {
				// The session ID field is turned into a string and searched for the new ID, so any
				// value that contains it counts.
				logged |= String.valueOf(IDataUtil.get(e.getCursor(), "SessionID")).contains(id);
			}
			assertTrue(logged);
		} finally {
			// Turned off again in finally, so later tests start with the session logger off.
			loggers.enableLogger("Session Logger", false, true);
		}

		// a service audited always writes its completion to the service logger
		BaseService svc = (BaseService) Namespace.current().getNode(NSName.create("wm.server.query:getStats"));
		svc.setAuditLevel(1);
		svc.getAuditSettings().setCompleteAuditEnabled(true);
		loggers.enableLogger("Service Logger", true, true);
		try {
			invoke("wm.server.query:getStats");
			// Only the newest audit record is read, expected to be the getStats run just made.
			IDataMap rec = new IDataMap(AuditLogManager.getAuditLog(1, true, null, null)[0]);
			assertEquals("wm.server.query:getStats", rec.getAsString("ServiceName"));
			assertEquals("completed", rec.getAsString("Status"));
		} finally {
			loggers.enableLogger("Service Logger", false, true);
			// Audit level 0 is restored, so later getStats calls write no audit records.
			svc.setAuditLevel(0);
		}

		// security records follow their logger's switch, and are kept only under a licence key
		assertFalse(AuditLogManager.isSecurityLogEnabled());
		loggers.enableLogger("Security Logger", true, true);
		try {
			assertTrue(AuditLogManager.isSecurityLogEnabled());
			AuditLogManager.securityLog("AUTHENTICATION", "ops security probe", "SUCCESS");
			// The record is written while the logger is on, yet none is read back.
			assertEquals(0, AuditLogManager.getSecurityLog(10, true, null, null).length);
		} finally {
			loggers.enableLogger("Security Logger", false, true);
		}
	}

	@Test
	@Order(4)
	void aThreadDumpIsWrittenOnTheSignalTheStartRegistered() throws Exception {
		Signal usr1 = new Signal("USR1");
		// with no handler the signal would end the JVM
		SignalHandler handler = Signal.handle(usr1, SignalHandler.SIG_DFL);
		Signal.handle(usr1, handler);
		assertTrue(handler != SignalHandler.SIG_DFL && handler != SignalHandler.SIG_IGN);
		// Raising USR1 makes the registered handler write a dump in the background, which the loop
		// below waits for.
		Signal.raise(usr1);
		File[] files = {};
		String dump = "";
		long end = System.currentTimeMillis() + 10000;
		// Polls for up to 10 seconds, reading the first dump file listed, until it holds the
		// signal's line.
		while (!dump.contains("Received signal to dump threads") && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			files = ThreadDumper.getThreadDumpFiles();
			dump = files.length == 0 ? "" : Files.readString(files[0].toPath());
		}
		assertTrue(dump.contains("Received signal to dump threads"), Arrays.toString(files));
		// The dump must be written inside the copied home, not in the working directory.
		assertTrue(files[0].getPath().startsWith(home.toString()), files[0].getPath());
	}

	@Test
	@Order(5)
	void diagnosticDataIsZippedWithTheConfigurationRuntimeDataAndLogs() throws Exception {
		// A failed run, so the zip's logs/error.log has a record.
		assertThrows(ServiceException.class, () -> invoke("wm.server.packages:packageInfo"));
		// 200000 zero bytes, twice the maxLogSize of 100000, so the collection must name http.log
		// in its warning file.
		Files.write(home.resolve("logs/http.log"), new byte[200000]);
		Thread.sleep(1000); // the collection reads the audit records up to its start, to the second
		IDataMap out = invoke("wm.server.admin:getDiagnosticData", "maxLogSize", "100000");
		((InputStream) out.get("$diag_zipstream")).close();
		File zip = new File(Server.getLogDir(), out.getAsString("$diag_filename"));
		List<String> names = new ArrayList<>();
		String warning;
		try (ZipFile z = new ZipFile(zip)) {
			z.stream().forEach(e -> names.add(e.getName()));
			ZipEntry w = z.getEntry("logs/diagnosticwarning.txt");
			// An empty warning when the entry is missing makes the later check fail with the entry
			// names shown.
			warning = w == null ? "" : new String(z.getInputStream(w).readAllBytes());
		}
		assertTrue(names.stream().anyMatch(n -> n.startsWith("config/")), names.toString());
		assertTrue(names.stream().anyMatch(n -> n.startsWith("runtime/")), names.toString());
		assertTrue(names.stream().anyMatch(n -> n.startsWith("logs/")), names.toString());
		// the thread dump of the test before, the failed service's error record, and the log over maxLogSize named
		String dump = ThreadDumper.getThreadDumpFiles()[0].getName();
		assertTrue(names.contains("diagnostics/" + dump) && names.contains("logs/error.log"), names.toString());
		assertTrue(warning.contains("logs/http.log"), names + warning);
	}

	@Test
	void anInvalidDateStampPatternLeavesDiagnosticsTheFixedFormat() throws Exception {
		// the diagnostic utilities, with their settings, loaded afresh
		URL classes = DiagUtil.class.getProtectionDomain().getCodeSource().getLocation();
		// A loader whose parent is the platform loader defines Config and DiagUtil again, with
		// their own static state. The property set on this copy of Config affects only this copy
		// of DiagUtil, not the running server.
		try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader())) {
			((Properties) loader.loadClass(Config.class.getName()).getMethod("getProperties").invoke(null))
					.setProperty("watt.server.dateStampFmt", "yyyy-MM-dd T HH:mm");
			// Initialising the class in the new loader lets its static setup read the invalid
			// pattern.
			Object date = Class.forName(DiagUtil.class.getName(), true, loader).getMethod("formatDate", long.class).invoke(null, 0L);
			// Epoch 0 formatted in the fixed pattern in the default time zone is the expected
			// fallback.
			assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").format(new Date(0)), date);
		}
	}

	@Test
	@Order(6)
	void theServiceApiAuthenticatesAndInvokesForAnAdministratorAndRefusesASeatOtherwise() throws Exception {
		// The in-process service API, used here without going through HTTP.
		com.talrero.is.jmx.core.Service api = ServiceFactory.create();
		String session = api.authenticate("Administrator", "manage".toCharArray());
		IData out = api.invoke(session, "wm.server.packages:packageList", IDataFactory.create());
		assertTrue(IDataUtil.getIDataArray(out.getCursor(), "packages").length > 0);
		// The session is removed, so the later refusal cannot be taken for a reuse of it.
		api.removeSession(session);
		// a session of the default user needs a licence seat, and no key ships
		InvokeState.setCurrentState(new InvokeState());
		assertThrows(com.talrero.is.jmx.core.exceptions.ServiceException.class,
				() -> api.authenticate("Administrator", "manage".toCharArray()));
	}

	@Test
	@Order(7)
	void subsystemPackagesAreMBeansThatStopAndStart() throws Exception {
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		ObjectName pattern = new ObjectName(
				"com.talrero:type=subsystem,subsystemId=OpsSubsystem,*");
		// the activator's thread at start has no user, so its session found no licence seat
		assertTrue(mbs.queryNames(pattern, null).isEmpty());
		// Registering again, on the test thread that runs as Administrator.
		new ISSubsystemsRegistry(
				ServiceFactory.create()).registerSubsystems();
		// Exactly one MBean for OpsSubsystem, and none for WmRoot, which the test treats as no
		// subsystem.
		assertEquals(1, mbs.queryNames(pattern, null).size());
		assertTrue(mbs.queryNames(new ObjectName("com.talrero:type=subsystem,subsystemId=WmRoot,*"),
				null).isEmpty());
		ObjectName name = mbs.queryNames(pattern, null).iterator().next();
		try {
			assertEquals("ACTIVE", mbs.getAttribute(name, "State"));
			// Stop moves the state to RESOLVED and disables the package; start brings it back to
			// ACTIVE; reload answers with text containing reloaded.
			mbs.invoke(name, "stop", null, null);
			assertEquals("RESOLVED", mbs.getAttribute(name, "State"));
			assertFalse(PackageManager.isEnabled("OpsSubsystem"));
			mbs.invoke(name, "start", null, null);
			assertEquals("ACTIVE", mbs.getAttribute(name, "State"));
			assertTrue(String.valueOf(mbs.invoke(name, "reload", null, null)).contains("reloaded"));
		} finally {
			// Unregistered in finally, so the MBean does not outlive the test.
			mbs.unregisterMBean(name);
		}
	}

	@Test
	@Order(8)
	void quiesceStopsTheOtherPortsAndPausesTheSchedulerAndTriggersUntilActive() throws Exception {
		// A port found free at this moment, used as the quiesce port.
		int qport = StartedServer.freePort();
		assertEquals("true", quiescePort(qport, "quiesceport").getAsString("success"));
		// a quiesce port that denies services by default is refused
		invoke("wm.server.portAccess:setType", "key", "HTTPListener@" + qport, "type", "exclude");
		// While the port denies by default, the mode stays ACTIVE; the log check below expects the
		// refusal messages from this attempt.
		assertEquals("ACTIVE", invoke("wm.server.quiesce:setQuiesceMode", "timeout", "0").getAsString("mode"));
		// the quiesce port lets every service through
		invoke("wm.server.portAccess:setType", "key", "HTTPListener@" + qport, "type", "include");

		// A timeout of 0 means running services are not waited for, which the log check below
		// confirms.
		assertEquals("QUIESCE", invoke("wm.server.quiesce:setQuiesceMode", "timeout", "0").getAsString("mode"));
		assertTrue(ScheduleManager.isPaused());
		assertFalse(ClusterManager.isInitialized());
		// packages other than the core ones are disabled
		assertFalse(PackageManager.isEnabled("OpsSubsystem"));
		assertTrue(PackageManager.isEnabled("WmPublic"));
		// In quiesce mode only the quiesce port accepts connections; the primary port is closed.
		assertFalse(listening(port));
		assertTrue(listening(qport));

		IDataMap active = invoke("wm.server.quiesce:setActiveMode");
		assertEquals("ACTIVE", active.getAsString("mode"));
		// clustering came back with the caches bound again
		String cluster = null;
		// The failure text of the CLUSTER report; it stays null if no such report exists, which
		// fails the equality with the empty string.
		for (IData r : active.getAsIDataArray("reports")) {
			if ("CLUSTER".equals(new IDataMap(r).getAsString("assetType"))) {
				cluster = new IDataMap(r).getAsString("failure");
			}
		}
		assertEquals("", cluster);
		assertFalse(ScheduleManager.isPaused());
		assertTrue(PackageManager.isEnabled("OpsSubsystem"));
		assertTrue(ClusterManager.isInitialized() && CacheManagerConfig.isInitialized());
		assertEquals("ACTIVE", invoke("wm.server.quiesce:getCurrentMode").getAsString("mode"));
		// the stopped port listens again
		StartedServer.waitUntil(() -> listening(port), 10000);
		assertTrue(listening(port));
		// each step was logged with its text
		Path log = home.resolve("logs/server.log");
		StartedServer.waitUntil(() -> Files.readString(log).contains("Integration Server is in ACTIVE mode"), 10000);
		// Removes thread-id suffixes such as " (tid=42)" so the expected lines match whatever
		// thread logged them.
		String text = Files.readString(log).replaceAll(" \\(tid=\\d+\\)", "");
		for (String line : new String[] {"[ISS.0145.0029E] The quiesce port HTTPListener@" + qport + " must allow",
				"[ISS.0145.0005I] Integration Server cannot enter quiesce mode", "[ISS.0145.0310I] The scheduler is paused",
				"[ISS.0145.0314I] Running services are not waited for", "[ISS.0145.0002I] Integration Server is in QUIESCE mode",
				"[ISS.0145.0303I] Suspended: native trigger retrieval", "[ISS.0145.0303I] Suspended: native trigger processing"}) {
			assertTrue(text.contains(line), line);
		}
	}

	@Test
	@Order(9)
	void getStatsGivesMemoryInKilobytesWhichTheMetricsGiveInBytes() throws Exception {
		// maxMemory is in bytes; integer division gives kilobytes, for example 2147483648 gives
		// 2097152. The metric is then checked against max*1024, which drops any remainder under
		// 1024.
		long max = Runtime.getRuntime().maxMemory() / 1024;
		// get returns the status line and the body; the body is getStats as JSON.
		assertEquals(max, new ObjectMapper().readTree(get("/invoke/wm.server.query/getStats")[1]).path("maxMem").asLong());
		String metrics = get("/invoke/wm.server.query/getPrometheusStats")[1];
		assertTrue(metrics.matches("(?s).*\nsag_is_max_memory_bytes\\{[^}]*\\} " + max * 1024 + " .*"), metrics);
	}

	@Test
	@Order(10)
	void theErrorRecordOfAFailedServiceNamesIt() throws Exception {
		// The status line starts with the code, so a failed service over HTTP is expected to
		// answer 500.
		assertTrue(get("/invoke/wm.server.packages/packageInfo")[0].startsWith("500 "));
		IDataMap rec = new IDataMap(AuditLogManager.getErrorLog(1, true, null, null)[0]);
		assertEquals("wm.server.packages:packageInfo", rec.getAsString("ServiceName"));
	}

	@Test
	@Order(11)
	void quiesceAskedOnThePrimaryPortIsAnsweredWithItsReports() throws Exception {
		// Each quiesce test adds its own port under a new alias.
		quiescePort(StartedServer.freePort(), "quietport");
		try {
			String[] r = get("/invoke/wm.server.quiesce/setQuiesceMode?timeout=0");
			JsonNode out = new ObjectMapper().readTree(r[1]);
			assertEquals("QUIESCE", out.path("mode").asText(), r[0] + r[1]);
			// The JSON answer must carry exactly five reports.
			assertEquals(5, out.path("reports").size(), r[1]);
		} finally {
			// Back to active mode even on failure, so the later tests run against an active
			// server.
			invoke("wm.server.quiesce:setActiveMode");
		}
	}

	@Test
	@Order(12)
	void aServiceRunningOverHTTPIsCountedInTheStatisticsWhileItRuns() throws Exception {
		// The HTTP call runs on another thread, so this thread can read the statistics while nap
		// runs for its two seconds.
		FutureTask<String[]> run = new FutureTask<>(() -> get("/invoke/datatest.slow/nap"));
		new Thread(run).start();
		// Waits up to 1.5 seconds for svrT to show the one running service.
		StartedServer.waitUntil(() -> "1".equals(invoke("wm.server.query:getStats").getAsString("svrT")), 1500);
		IDataMap stats = invoke("wm.server.query:getStats");
		String metrics = invoke("wm.server.query:getPrometheusStats").getAsString("metrics");
		// get() blocks until nap has answered, so the stats and metrics above were read during the
		// run.
		assertTrue(run.get()[0].startsWith("200 "));
		assertEquals("1", stats.getAsString("srvThreadCount"), stats.toString());
		assertTrue(metrics.matches("(?s).*\nsag_is_services\\{[^}]*\\} 1 .*"), metrics);
		// Once the run has finished, the count is back to 0.
		assertEquals("0", invoke("wm.server.query:getStats").getAsString("svrT"));
	}

	@Test
	@Order(13)
	void aForcedQuiesceInterruptsARunningScheduledTask() throws Exception {
		// A task that runs doze once, as Administrator, starting now.
		UserTask task = new UserTask("datatest.slow:doze", "Administrator", null);
		task.setOnce(System.currentTimeMillis());
		String id = ScheduleManager.addTask(task);
		// The static field dozing is set once doze has started; the test waits for it before
		// quiescing.
		StartedServer.waitUntil(() -> datatest.slow.dozing != null, 10000);
		quiescePort(StartedServer.freePort(), "forceport");
		// Makes the quiesce interrupt running services instead of leaving them; cleared in
		// finally.
		System.setProperty("watt.server.quiesce.force", "true");
		try {
			assertEquals("QUIESCE", invoke("wm.server.quiesce:setQuiesceMode", "timeout", "0").getAsString("mode"));
			// doze takes thirty seconds, so its thread ending within the 10-second join shows it
			// was interrupted.
			datatest.slow.dozing.join(10000);
			assertFalse(datatest.slow.dozing.isAlive());
			StartedServer.waitUntil(() -> task.getLastError() != null, 5000);
			assertTrue(String.valueOf(task.getLastError()).contains("Interrupt"), task.getLastError());
		} finally {
			System.clearProperty("watt.server.quiesce.force");
			invoke("wm.server.quiesce:setActiveMode");
			// The task is cancelled so it cannot be scheduled again after the test.
			ScheduleManager.cancelTask(id);
		}
	}

	@Test
	@Order(14)
	void aStopInQuiesceModeSavesTheIndicatorForTheNextStart() throws Exception {
		// The server is put into quiesce mode and then stopped while still in it.
		quiescePort(StartedServer.freePort(), "stopport");
		assertEquals("QUIESCE", invoke("wm.server.quiesce:setQuiesceMode", "timeout", "0").getAsString("mode"));
		StartedServer.stop();
		Properties cnf = new Properties();
		try (InputStream in = Files.newInputStream(home.resolve("config/server.cnf"))) {
			cnf.load(in);
		}
		// server.cnf is read as a properties file after stop; the quiesce flag must be true there.
		assertEquals("true", cnf.getProperty("watt.server.quiesce.mode"));
	}
}
