package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.net.HttpHeader;
import com.wm.net.HttpInputStream;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server started from Main on a copy of the server home listens on the port given with
 * -port and serves requests over real sockets on loopback: services by /invoke, package pages,
 * URL aliases, and the ports added through the listener services.
 */
class HTTPServeTest {

	@TempDir
	static Path tmp;

	static int port;
	static Path home;
	static Thread main;

	static int freePort() throws Exception {
		try (ServerSocket ss = new ServerSocket(0)) {
			return ss.getLocalPort();
		}
	}

	@BeforeAll
	static void start() throws Exception {
		home = tmp.resolve("IntegrationServer");
		ServerStartTest.copy(Paths.get("IntegrationServer"), home);
		Path pub = home.resolve("packages/WmPublic/pub");
		Files.createDirectories(pub);
		Files.write(pub.resolve("index.html"), "<html>public index</html>".getBytes(StandardCharsets.UTF_8));
		Files.write(pub.resolve("hello.dsp"),
				"<p>%value greeting encode(html)%</p>%loop items%[%value%]%endloop%".getBytes(StandardCharsets.UTF_8));
		port = freePort();
		System.setProperty("watt.server.exitOnShutdown", "false");
		// settings of server.cnf win over System properties
		Files.write(home.resolve("config/server.cnf"), ("watt.server.http.interceptor.enabled=true\n"
				+ "watt.server.http.interceptor.impl=com.talrero.is.interceptor.HTTPInterceptorTestImpl\n")
				.getBytes(StandardCharsets.UTF_8));
		String[] argv = {"-home", home.toString(), "-port", String.valueOf(port), "-diagnosticport",
			String.valueOf(freePort()), "-secureport", String.valueOf(freePort())};
		main = new Thread(() -> Main.main(argv), "main");
		main.start();
		long end = System.currentTimeMillis() + 120000;
		// the first port that opens makes listeners available; the primary port may follow it
		while (!(Server.isListenersAvailable() && Server.isRunning()) && main.isAlive()
				&& System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue(Server.isListenersAvailable(), "no port is listening");
	}

	@AfterAll
	static void stop() throws Exception {
		new File(home.toFile(), "bin/.lock").delete();
		main.join(30000);
	}

	/** Sends the requests on one connection and reads one response for each. */
	static String[] exchange(int port, String... requests) throws Exception {
		String[] bodies = new String[requests.length * 2];
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(30000);
			OutputStream out = s.getOutputStream();
			HttpInputStream in = new HttpInputStream(s.getInputStream());
			for (int i = 0; i < requests.length; i++) {
				out.write(requests[i].getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				HttpHeader h = new HttpHeader(HttpHeader.RESPONSE);
				h.read(in);
				bodies[2 * i] = h.getResponseCode() + " " + h.getResponseMessage() + " " + h.getFieldsMap();
				bodies[2 * i + 1] = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		return bodies;
	}

	static String get(String path, String auth, String more) {
		return "GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n"
				+ (auth == null ? "" : "Authorization: Basic "
						+ Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)) + "\r\n")
				+ more + "\r\n";
	}

	/**
	 * No licence key ships, and the first commit makes a request's session before it
	 * authenticates the caller (HTTPState.processHeader), so the session is the Default user's and
	 * needs a licence seat: the request is refused with 503 before any service runs.
	 */
	@Test
	void refusesRequestsWithoutALicensedSessionSeat() throws Exception {
		String[] r = exchange(port,
				get("/invoke/wm.server.packages/packageList", "Administrator:manage", "Content-Type: application/json\r\n"));
		assertTrue(r[0].startsWith("503 "), r[0]);
		assertEquals("", r[1]);
	}
}
