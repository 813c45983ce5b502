package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.wm.app.b2b.server.scheduler.ScheduleManager;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import com.wm.net.HttpHeader;
import com.wm.net.HttpInputStream;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The operations jobs on a server started from Main on a copy of the server home: health,
 * metrics, statistics, audit records and quiesce, each through the services the code names.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OpsJobsTest {

	@TempDir
	static Path tmp;

	static int port;
	static Path home;
	static Thread main;

	@BeforeAll
	static void start() throws Exception {
		home = tmp.resolve("IntegrationServer");
		ServerStartTest.copy(Paths.get("IntegrationServer"), home);
		port = freePort();
		System.setProperty("watt.server.exitOnShutdown", "false");
		System.setProperty("watt.server.auditlog.error", "true");
		String[] argv = {"-home", home.toString(), "-port", String.valueOf(port)};
		main = new Thread(() -> Main.main(argv), "main");
		main.start();
		long end = System.currentTimeMillis() + 120000;
		while (!Server.isListenersAvailable() && main.isAlive() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue(Server.isListenersAvailable(), "no port is listening");
	}

	@AfterAll
	static void stop() throws Exception {
		System.clearProperty("watt.server.auditlog.error");
		new File(home.toFile(), "bin/.lock").delete();
		main.join(30000);
	}

	static int freePort() throws Exception {
		try (ServerSocket ss = new ServerSocket(0)) {
			return ss.getLocalPort();
		}
	}

	/** Sends each request on one connection; gives the status line with headers and the body of each. */
	static String[] exchange(int onPort, String... requests) throws Exception {
		String[] out = new String[requests.length * 2];
		try (Socket s = new Socket("127.0.0.1", onPort)) {
			s.setSoTimeout(30000);
			OutputStream os = s.getOutputStream();
			HttpInputStream in = new HttpInputStream(s.getInputStream());
			for (int i = 0; i < requests.length; i++) {
				os.write(requests[i].getBytes(StandardCharsets.ISO_8859_1));
				os.flush();
				HttpHeader h = new HttpHeader(HttpHeader.RESPONSE);
				h.read(in);
				out[2 * i] = h.getResponseCode() + " " + h.getResponseMessage() + " " + h.getFieldsMap();
				out[2 * i + 1] = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		return out;
	}

	static String get(String path, String auth, String more) {
		return "GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n" + (auth == null ? ""
				: "Authorization: Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8))
						+ "\r\n") + more + "\r\n";
	}

	static String[] admin(int onPort, String path) throws Exception {
		return exchange(onPort, get(path, "Administrator:manage",
				"Content-Type: application/json\r\n"));
	}

	@Test
	@Order(1)
	void healthRunsTheEnabledIndicatorsAndAnswersJson() throws Exception {
		String[] r = admin(port, "/invoke/wm.server.query/getServerHealth");
		JsonNode json = new ObjectMapper().readTree(r[1]);
		// up only when every indicator that ran is up; a server that is down answers 503
		boolean up = true;
		for (String ind : new String[] {"Memory", "Diskspace", "ServiceThread"}) {
			String st = json.path(ind).path("status").asText();
			assertTrue(st.equals("UP") || st.equals("DOWN"), r[1]);
			up &= st.equals("UP");
		}
		assertEquals(up ? "UP" : "DOWN", json.path("status").asText(), r[1]);
		assertTrue(r[0].startsWith(up ? "200 " : "503 ") && r[0].contains("application/json"), r[0] + r[1]);
		// the disabled session indicator does not run
		assertFalse(json.has("sessions"), r[1]);

		String[] denied = exchange(port,
				get("/invoke/wm.server.query/getServerHealth", null, ""));
		assertTrue(denied[0].startsWith("401 "), denied[0]);
	}

	@Test
	@Order(2)
	void statisticsCountServiceRunsAndMetricsShowThem() throws Exception {
		admin(port, "/invoke/wm.server.packages/packageList");
		admin(port, "/invoke/wm.server.packages/packageList");
		String[] svc = admin(port, "/invoke/wm.server.query/getServiceStats");
		JsonNode stats = new ObjectMapper().readTree(svc[1]).path("SvcStats");
		int runs = -1;
		for (JsonNode s : stats) {
			if ("wm.server.packages:packageList".equals(s.path("name").asText())) {
				runs = s.path("sAccessTotal").asInt();
			}
		}
		assertTrue(runs >= 2, svc[1]);
		String[] server = admin(port, "/invoke/wm.server.query/getStats");
		assertTrue(new ObjectMapper().readTree(server[1]).path("uptimeInSeconds").asLong() >= 0, server[1]);

		String[] metrics = admin(port, "/invoke/wm.server.query/getPrometheusStats");
		assertTrue(metrics[0].startsWith("200 ") && metrics[0].contains("text/plain"), metrics[0]);
		assertTrue(metrics[1].contains("# TYPE sag_is_uptime_seconds counter"), metrics[1]);
		assertTrue(metrics[1].contains("sag_is_service_number_access{service=\"wm.server.packages:packageList\""),
				metrics[1]);
	}

	@Test
	@Order(3)
	void errorRecordsAreWrittenToTheAuditLogAndReadBack() throws Exception {
		assertTrue(new File(home.toFile(), "config/AuditConfig.xml").isFile());
		AuditLogManager.errorLog(new IllegalStateException("ops audit probe"));
		IData[] entries = AuditLogManager.getErrorLog(10, true, null, null);
		assertTrue(entries.length > 0);
		String[] msg = IDataUtil.getStringArray(entries[0].getCursor(), "ErrorMessage");
		assertTrue(msg != null && msg[0].contains("ops audit probe"), String.valueOf(entries[0]));
	}

	@Test
	@Order(4)
	void threadDumpsAreWrittenOnRequest() throws Exception {
		// a dump is made unless one was made a moment ago, and either way it is on disk
		com.wm.app.b2b.server.diagnostic.ThreadDump dump =
				com.wm.app.b2b.server.diagnostic.ThreadDumper.createThreadDump("ops test");
		assertTrue(dump == null || "ops test".equals(dump.getReason()));
		File[] files = com.wm.app.b2b.server.diagnostic.ThreadDumper.getThreadDumpFiles();
		assertTrue(files.length > 0 && files[0].length() > 0);
	}

	@Test
	@Order(5)
	void quiesceStopsTheOtherPortsAndPausesTheSchedulerUntilActive() throws Exception {
		int qport = freePort();
		String[] add = admin(port, "/invoke/wm.server.net.listeners/addListener?factoryKey="
				+ "HTTPListenerFactory%2FHTTP&port=" + qport + "&portAlias=quiesceport&pkg=WmRoot");
		assertTrue(add[0].startsWith("200 "), add[0] + add[1]);
		// a quiesce port lets every service through
		admin(port, "/invoke/wm.server.portAccess/setType?key=HTTPListener%40" + qport + "&type=include");
		String[] set = admin(port, "/invoke/wm.server.quiesce/setQuiescePort?portAlias=quiesceport");
		assertEquals("true", new ObjectMapper().readTree(set[1]).path("success").asText(), set[1]);

		String[] quiet = admin(qport, "/invoke/wm.server.quiesce/setQuiesceMode?timeout=0");
		assertEquals("QUIESCE", new ObjectMapper().readTree(quiet[1]).path("mode").asText(), quiet[1]);
		assertTrue(ScheduleManager.isPaused());
		assertThrowsOnConnect(port);

		String[] active = admin(qport, "/invoke/wm.server.quiesce/setActiveMode");
		assertEquals("ACTIVE", new ObjectMapper().readTree(active[1]).path("mode").asText(), active[1]);
		assertFalse(ScheduleManager.isPaused());
		// the stopped port listens again
		String[] mode = null;
		long end = System.currentTimeMillis() + 10000;
		while (mode == null) {
			try {
				mode = admin(port, "/invoke/wm.server.quiesce/getCurrentMode");
			} catch (java.io.IOException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
		assertEquals("ACTIVE", new ObjectMapper().readTree(mode[1]).path("mode").asText(), mode[1]);
	}

	static void assertThrowsOnConnect(int p) {
		try (java.net.Socket s = new java.net.Socket("127.0.0.1", p)) {
			throw new AssertionError("port " + p + " still accepts connections");
		} catch (java.io.IOException expected) {
			// the port is stopped
		}
	}
}
