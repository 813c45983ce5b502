/*
 * Boots a full server in @BeforeAll by running Main on its own thread, on a copy of the server
 * home in a JUnit temp folder. The copy is seeded with pages, flow and Java service nodes, a
 * second package, a TLS key store and server.cnf settings. The tests then talk to the server over
 * raw sockets with hand-written HTTP/1.1 requests. exchange() sends a series of requests on one
 * connection and returns, for request i, its status line and header map at index 2i and its body
 * at 2i+1. Each request built here carries the cookie of the static Administrator session ssnid. A
 * test that needs another session swaps its id into the request text, and a test that changes a
 * Config property sets it back in finally because every test shares the one server.
 */
package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.talrero.is.auth.SAMLSSOHelper;
import com.talrero.is.oauth.StartedServer;
import com.wm.app.b2b.client.Context;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.lang.ns.NSName;
import com.wm.net.HttpHeader;
import com.wm.net.HttpInputStream;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.Config;
import com.wm.util.Values;
import com.wm.util.ValuesRegistry;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.coder.MultipartCoder;
import com.wm.util.coder.XMLCoder;
import com.wm.util.security.WmSecureString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wm.server.net.HTTPListener;
import wm.server.net.HTTPRegularInternalListener;

/**
 * The server started from Main on a copy of the server home listens on the port given with
 * -port and serves requests over real sockets on loopback: services by /invoke, package pages,
 * URL aliases, and the ports added through the listener services. No licence key ships, so the
 * requests present the id of an Administrator session (which takes no seat); without one they are
 * refused.
 */
class HTTPServeTest {

	/**
	 * JUnit makes one folder for the whole class, so the server home and key files last until all
	 * tests have run.
	 */
	@TempDir
	static Path tmp;

	static int port;
	static int securePort;
	static Path home;
	/**
	 * Runs Main.main; stop() waits on it.
	 */
	static Thread main;
	/** An Administrator session, which takes no licence seat: the requests present its id. */
	static String ssnid;

	@BeforeAll
	static void start() throws Exception {
		home = tmp.resolve("IntegrationServer");
		// Copies the IntegrationServer folder found relative to the working directory.
		StartedServer.copy(Paths.get("IntegrationServer"), home);
		Path pub = home.resolve("packages/WmPublic/pub");
		Files.createDirectories(pub);
		// Served as the index of /WmPublic/, which servesPackagePagesAndDynamicPages compares byte
		// for byte.
		Files.write(pub.resolve("index.html"), "<html>public index</html>".getBytes(StandardCharsets.UTF_8));
		// The template HTML-encodes greeting and writes each value of items in brackets, so
		// greeting=<b>hi and items=a,b give <p>&lt;b&gt;hi</p>[a][b].
		Files.write(pub.resolve("hello.dsp"),
				"<p>%value greeting encode(html)%</p>%loop items%[%value%]%endloop%".getBytes(StandardCharsets.UTF_8));
		// flows that hand their input back: h11.e:echo, and the REST resource h11.res (_get, _post, _put)
		for (String svc : new String[] {"e/echo", "res/_get", "res/_post", "res/_put"}) {
			// An empty FLOW runs no steps, so whatever input a request sends comes back as the
			// output, for example t for echo and $resourceID for the resource.
			Path dir = home.resolve("packages/WmPublic/ns/h11/" + svc);
			StartedServer.writeNode(dir, new Values(new Object[][] {{"node_type", "service"}, {"svc_type", "flow"}}));
			Files.write(dir.resolve("flow.xml"), "<FLOW VERSION=\"3.0\"/>".getBytes(StandardCharsets.UTF_8));
		}
		// the package XmlTest of the Java services svctest.util:parsed and svctest.util:request
		for (String svc : new String[] {"parsed", "request"}) {
			// Only node files are written for these two Java services; their output is read by
			// readsAnXMLBody... and javaServicesGetTheBodyOfTheirOwnRequest.
			StartedServer.writeNode(home.resolve("packages/XmlTest/ns/svctest/util/" + svc), new Values(new Object[][] {
				{"node_type", "service"}, {"svc_type", "java"}, {"svc_subtype", "default"}}));
		}
		// manifest.v3 with enabled=yes lets XmlTest load as a package, which the hostMap entry for
		// vdoc.local needs.
		Files.write(home.resolve("packages/XmlTest/manifest.v3"), new XMLCoder(true)
				.encodeToBytes(new Values(new Object[][] {{"enabled", "yes"}})));
		Files.createDirectories(home.resolve("packages/XmlTest/pub"));
		Files.write(home.resolve("packages/XmlTest/pub/hello.html"), "<html>XmlTest hello</html>".getBytes(StandardCharsets.UTF_8));
		// a flow that sets a header field of the response and then fails
		Path fails = home.resolve("packages/WmPublic/ns/keptalive/headerThenFail");
		StartedServer.writeNode(fails, new Values(new Object[][] {{"node_type", "service"}, {"svc_type", "flow"}}));
		// setResponseHeader takes fieldName and fieldValue from the request. The EXIT then fails
		// the flow with the message the tests search for, after the header field has already been
		// set.
		Files.write(fails.resolve("flow.xml"), ("<FLOW VERSION=\"3.0\"><INVOKE SERVICE=\"pub.flow:setResponseHeader\"/>"
				+ "<EXIT FROM=\"$flow\" SIGNAL=\"FAILURE\" FAILURE-MESSAGE=\"left by the failure\"/></FLOW>").getBytes(StandardCharsets.UTF_8));
		port = StartedServer.freePort();
		securePort = StartedServer.freePort();
		System.setProperty("watt.server.exitOnShutdown", "false");
		// the server's key for the secure port: a key store alias, whose store and key have no passwords in the password store
		Path p12 = tmp.resolve("https.p12");
		StartedServer.keyPair(p12, "srv", "CN=127.0.0.1");
		KeyStore made = KeyStore.getInstance(p12.toFile(), "changeit".toCharArray());
		KeyStore jks = KeyStore.getInstance("JKS");
		jks.load(null, null);
		// The key and its chain move from the PKCS12 file into a JKS under the same alias srv,
		// with an empty char array as the key password.
		jks.setKeyEntry("srv", made.getKey("srv", "changeit".toCharArray()), new char[0], made.getCertificateChain("srv"));
		Path store = tmp.resolve("https.jks");
		try (OutputStream out = Files.newOutputStream(store)) {
			jks.store(out, "changeit".toCharArray());
		}
		Files.createDirectories(home.resolve("config/security/keystore"));
		// Registers the JKS under the alias httpsTest, which server.cnf names as
		// watt.security.ssl.keyStoreAlias.
		new IDataXMLCoder().writeToFile(home.resolve("config/security/keystore/httpstest_ks.cnf").toFile(),
				IDataFactory.create(new Object[][] {{"keyStoreName", "httpsTest"}, {"keyStoreType", "JKS"},
					{"keyStoreLocation", store.toString()}}));
		// settings of server.cnf win over System properties
		Files.write(home.resolve("config/server.cnf"), ("watt.server.http.interceptor.enabled=true\n"
				+ "watt.server.http.interceptor.impl=com.talrero.is.interceptor.HTTPInterceptorTestImpl\n"
				+ "watt.server.http.interceptor.outbound.enabled=true\n"
				+ "watt.server.http.interceptor.outbound.impl=" + HTTPTransportTest.Recorder.class.getName() + "\n"
				+ "watt.security.ssl.keyStoreAlias=httpsTest\nwatt.security.ssl.keyAlias=srv\n"
				+ "watt.server.hostMap=vdoc.local=XmlTest,none.local=NoSuchPackage\n")
				.getBytes(StandardCharsets.UTF_8));
		// Three ports are chosen here: the primary port, a diagnostic port that no test uses, and
		// the secure port, which takes the key named in server.cnf.
		String[] argv = {"-home", home.toString(), "-port", String.valueOf(port), "-diagnosticport",
			String.valueOf(StartedServer.freePort()), "-secureport", String.valueOf(securePort)};
		// Running Main.main on its own thread leaves this method free to poll for readiness.
		main = new Thread(() -> Main.main(argv), "main");
		main.start();
		// Waits at most two minutes, and stops early if Main's thread dies.
		long end = System.currentTimeMillis() + 120000;
		// the first port that opens makes listeners available; the primary port may follow it
		while (!(Server.isListenersAvailable() && Server.isRunning()) && main.isAlive()
				&& System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		// Fails here if the wait ended by timeout or by Main's thread dying without any port
		// opening.
		assertTrue(Server.isListenersAvailable(), "no port is listening");
		// The session is made directly in StateManager rather than through a login, so no request
		// has to succeed before the tests start.
		ssnid = StateManager.createContext("http", UserManager.getUser("Administrator")).getSessionID();
	}

	@AfterAll
	static void stop() throws Exception {
		new File(home.toFile(), "bin/.lock").delete();
		// join returns after 30 seconds even if the thread still runs, so a server that does not
		// stop cannot hang the run.
		main.join(30000);
	}

	/** Sends the requests on one connection and reads one response for each. */
	static String[] exchange(int port, String... requests) throws Exception {
		// Two slots per request: the head at 2i and the body at 2i+1.
		String[] bodies = new String[requests.length * 2];
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(30000);
			OutputStream out = s.getOutputStream();
			// The loop reads the next response from the same stream, so readAllBytes must stop at
			// each response's end and not at the socket's end; the kept-alive tests depend on
			// this.
			HttpInputStream in = new HttpInputStream(s.getInputStream());
			for (int i = 0; i < requests.length; i++) {
				// ISO-8859-1 maps each char to one byte, so a body that post() turned into chars
				// goes out as its original bytes.
				out.write(requests[i].getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				HttpHeader h = new HttpHeader(HttpHeader.RESPONSE);
				h.read(in);
				// The head is "code message {field=value, ...}", which is why tests search it for
				// strings such as Allow=... or Location=....
				bodies[2 * i] = h.getResponseCode() + " " + h.getResponseMessage() + " " + h.getFieldsMap();
				bodies[2 * i + 1] = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		return bodies;
	}

	/**
	 * Each request carries the ssnid cookie. With auth null no Authorization line is written. more
	 * must end each of its lines with CRLF, and the final CRLF ends the header.
	 */
	static String get(String path, String auth, String more) {
		return "GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nCookie: ssnid=" + ssnid + "\r\n"
				+ (auth == null ? "" : "Authorization: Basic "
						+ Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)) + "\r\n")
				+ more + "\r\n";
	}

	/**
	 * No licence key ships, and the server makes a request's session before it
	 * authenticates the caller (HTTPState.processHeader), so a request without a session is the
	 * Default user's and needs a licence seat: it is refused with 503 before any service runs.
	 */
	@Test
	void refusesRequestsWithoutALicensedSessionSeat() throws Exception {
		// Dropping the cookie line leaves the request with no session, so the server must make one
		// for it.
		String[] r = exchange(port, get("/invoke/wm.server.packages/packageList", "Administrator:manage", "")
				.replace("Cookie: ssnid=" + ssnid + "\r\n", ""));
		assertTrue(r[0].startsWith("503 "), r[0]);
		assertEquals("", r[1]);
	}

	@Test
	void invokesServicesOverAKeptAliveConnectionWithBasicAuthentication() throws Exception {
		// Both requests go on one connection, and only the Content-Type decides between JSON and
		// XML output.
		String[] r = exchange(port,
				get("/invoke/wm.server.packages/packageList", "Administrator:manage", "Content-Type: application/json\r\n"),
				get("/invoke/wm.server.packages/packageList", "Administrator:manage", "Content-Type: text/xml\r\n"));
		assertTrue(r[0].startsWith("200 "), r[0]);
		assertTrue(r[1].startsWith("{") && r[1].contains("WmRoot"), r[1]);
		assertTrue(r[2].startsWith("200 "), r[2]);
		assertTrue(r[3].contains("<Values") && r[3].contains("WmRoot"), r[3]);

		// The session is marked for reauthentication, so the wrong password is checked and refused
		// with a 401 and a challenge instead of the session being trusted.
		String[] denied = exchange(port, get("/invoke/wm.server.packages/packageList", "Administrator:wrong", "")
				.replace(ssnid, reauthenticating()));
		assertTrue(denied[0].startsWith("401 "), denied[0]);
		assertTrue(denied[0].contains("WWW-Authenticate"), denied[0]);
	}

	/**
	 * An Administrator session whose last authentication failed, as Dispatch marks one whose
	 * credentials were refused: its next request is authenticated again.
	 */
	static String reauthenticating() {
		// A new Administrator session is made on each call, so tests that end or refuse it leave
		// ssnid alone.
		Session s = StateManager.createContext("http", UserManager.getUser("Administrator"));
		s.setLastAuthFailed(true);
		return s.getSessionID();
	}

	static String post(String path, String contentType, byte[] body, String more) {
		// The credentials are always Administrator:manage. Content-Length counts the body's bytes,
		// and the body is kept as ISO-8859-1 chars so that exchange writes it back unchanged.
		return "POST " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nCookie: ssnid=" + ssnid + "\r\nAuthorization: Basic "
				+ Base64.getEncoder().encodeToString("Administrator:manage".getBytes(StandardCharsets.UTF_8))
				+ "\r\nContent-Type: " + contentType + "\r\nContent-Length: " + body.length + "\r\n" + more + "\r\n"
				+ new String(body, StandardCharsets.ISO_8859_1);
	}

	@Test
	void jsonIsWrittenAndReadWithTheRequestsSettingsElseTheServers() throws Exception {
		String path = "/invoke/wm.server.packages/packageInfo?package=WmPublic";
		String json = "Content-Type: application/json\r\n";
		// jsonPrettyPrint=true on the request gives indented output, and the same request without
		// it gives output on one line.
		String[] r = exchange(port, get(path + "&jsonPrettyPrint=true", "Administrator:manage", json),
				get(path, "Administrator:manage", json));
		assertTrue(r[1].startsWith("{\n  \""), r[1]);
		assertFalse(r[3].contains("\n"), r[3]);
		// The server-wide setting turns on pretty printing for a request that names none.
		Config.setProperty("watt.server.json.prettyPrint", "true");
		try {
			assertTrue(exchange(port, get(path, "Administrator:manage", json))[1].startsWith("{\n  \""));
		} finally {
			Config.setProperty("watt.server.json.prettyPrint", "false");
		}
		// as bytes the body names no package
		r = exchange(port, post("/invoke/wm.server.packages/packageInfo?jsonFormat=bytes", "application/json",
				"{\"package\":\"WmPublic\"}".getBytes(StandardCharsets.UTF_8), ""));
		assertFalse(r[1].contains("WmPublic"), r[1]);

		// Calls the JSON handler directly: with epoch date encoding, new Date(5), five
		// milliseconds after the epoch, is written as the number 5.
		InvokeState dates = new InvokeState();
		dates.setJsonDateEncoding("epoch");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new ContentHandler_JSON().putOutputValues(out, new Values(new Object[][] {{"at", new Date(5)}}), dates);
		assertEquals("{\"at\":5}", out.toString(StandardCharsets.UTF_8));
	}

	/**
	 * A relay to the server's port that hands on each request with an Administrator session that
	 * authenticates its credentials again (as a licensed server needs no session), and hands back
	 * the answer.
	 */
	static HttpServer relay() throws Exception {
		// Port 0 lets the system pick a free loopback port, which callers read back from
		// getAddress().
		HttpServer relay = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		relay.createContext("/", x -> {
			// The same path and query go to the server's primary port.
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + x.getRequestURI()).openConnection();
			// Every request header is copied, including Authorization, so the server sees the
			// caller's credentials.
			x.getRequestHeaders().forEach((k, v) -> v.forEach(f -> c.addRequestProperty(k, f)));
			// The cookie is swapped for a session marked to reauthenticate, so the server checks
			// the copied credentials instead of refusing a request with no session.
			c.setRequestProperty("Cookie", "ssnid=" + reauthenticating());
			c.setDoOutput(true);
			x.getRequestBody().transferTo(c.getOutputStream());
			// From status 400 on, HttpURLConnection gives the body only through getErrorStream,
			// and the failure tests need that body for the server's message.
			byte[] body = (c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
			x.getResponseHeaders().set("Content-Type", c.getContentType());
			// The length is known because the whole body was read first, so the answer is not
			// chunked.
			x.sendResponseHeaders(c.getResponseCode(), body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		relay.start();
		return relay;
	}

	@Test
	void remoteInvokeRunsTheServiceOnTheAliasesServerWithItsCredentials() throws Exception {
		HttpServer relay = relay();
		try {
			partner(relay);
			// The service runs on the server behind the relay, and its enabled output comes back
			// through pub.remote:invoke.
			assertEquals("true", StartedServer.invoke("pub.remote:invoke", "$alias", "partner",
					"$service", "wm.server.packages:packageInfo", "$scope", "GLOBAL", "package", "WmPublic").getAsString("enabled"));
		} finally {
			relay.stop(0);
		}
	}

	/** The remote server alias partner for the relay, with the Administrator's credentials, and an Administrator's invoke state. */
	static void partner(HttpServer relay) throws Exception {
		// putWithWrite writes the alias into remote.cnf. It points at the relay's port without
		// TLS, and handle names the outbound password entry stored next.
		new ValuesRegistry(home.resolve("config/remote.cnf").toFile()).putWithWrite("partner",
				new Values(new Object[][] {{"alias", "partner"}, {"host", "127.0.0.1"},
					{"port", String.valueOf(relay.getAddress().getPort())}, {"user", "Administrator"}, {"handle", "wm.remote.partner"}, {"ssl", "no"}}));
		// The password is stored under the same handle the alias names, which is how the alias
		// gets its credentials.
		OutboundPasswordManager.storePassword("wm.remote.partner", new WmSecureString("manage"));
		// Makes the StartedServer.invoke calls that follow run as the Administrator.
		StartedServer.asAdministrator();
	}

	/** A service that fails on the alias's server fails pub.remote:invoke with that server's error message. */
	@Test
	void remoteInvokeFailsWithTheErrorOfTheAliasesServer() throws Exception {
		HttpServer relay = relay();
		try {
			partner(relay);
			// The remote failure comes back as a ServiceException that carries the other server's
			// message.
			Exception e = assertThrows(ServiceException.class, () -> StartedServer
					.invoke("pub.remote:invoke", "$alias", "partner", "$service", "keptalive:headerThenFail"));
			assertTrue(e.getMessage().contains("left by the failure"), e.getMessage());
		} finally {
			relay.stop(0);
		}
	}

	/** A client context connected to the server runs a service of a dotted folder there and hands back its output. */
	@Test
	void clientContextRunsTheServiceOnTheServerItIsConnectedTo() throws Exception {
		HttpServer relay = relay();
		try {
			// wm.server.packages is a dotted folder, and the NSName must resolve it on the far
			// server.
			assertEquals("true", IDataUtil.getString(client(relay).invoke(NSName.create("wm.server.packages:packageInfo"),
					IDataFactory.create(new Object[][] {{"package", "WmPublic"}})).getCursor(), "enabled"));
		} finally {
			relay.stop(0);
		}
	}

	/** A client context connected to the relay as the Administrator. */
	static Context client(HttpServer relay) {
		Context c = new Context();
		// The address is given as host:port, and the Administrator's credentials go with each
		// invoke.
		c.connect("127.0.0.1:" + relay.getAddress().getPort(), "Administrator", "manage");
		return c;
	}

	/** A service that fails on the server a client context is connected to fails the context's invoke with that server's error message. */
	@Test
	void clientContextFailsWithTheErrorOfTheServerItIsConnectedTo() throws Exception {
		HttpServer relay = relay();
		try {
			// Here the same remote failure surfaces as an IOException, not a ServiceException.
			Exception e = assertThrows(IOException.class,
					() -> client(relay).invoke(NSName.create("keptalive:headerThenFail"), IDataFactory.create()));
			assertTrue(e.getMessage().contains("left by the failure"), e.getMessage());
		} finally {
			relay.stop(0);
		}
	}

	/**
	 * A text/xml body is read in the encoding its byte order mark or declaration names, else in
	 * UTF-8; where watt.server.xml.encoding is set, in that.
	 */
	@Test
	void readsAnXMLBodyInTheEncodingItNamesElseTheServers() throws Exception {
		String path = "/invoke/svctest.util/parsed", x = "<a>Grüße</a>", utf16 = "<?xml version=\"1.0\" encoding=\"UTF-16\"?>" + x;
		// Four bodies: one declared ISO-8859-1, one UTF-16LE with a byte order mark, one UTF-16BE
		// that only its declaration names, and one plain UTF-8 with no declaration; each must
		// parse to the same text.
		String[] r = exchange(port, post(path, "text/xml", ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + x)
				.getBytes(StandardCharsets.ISO_8859_1), ""), post(path, "text/xml", ("\ufeff" + utf16).getBytes(StandardCharsets.UTF_16LE), ""),
				post(path, "text/xml", utf16.getBytes(StandardCharsets.UTF_16BE), ""), post(path, "text/xml", x.getBytes(StandardCharsets.UTF_8), ""));
		// Odd indices hold the bodies.
		for (int i = 1; i < r.length; i += 2) {
			assertTrue(r[i].contains("<value name=\"text\">Grüße</value>"), r[i - 1] + r[i]);
		}
		// The server's setting decides the encoding of a body with no mark or declaration, so
		// ISO-8859-1 bytes parse correctly; it is reset to empty afterwards.
		Config.setProperty("watt.server.xml.encoding", "ISO-8859-1");
		try {
			r = exchange(port, post(path, "text/xml", x.getBytes(StandardCharsets.ISO_8859_1), ""));
		} finally {
			Config.setProperty("watt.server.xml.encoding", "");
		}
		assertTrue(r[1].contains("<value name=\"text\">Grüße</value>"), r[0] + r[1]);
	}

	/** Service.getRequest() gives a Java service the body of its own request only: none to a GET after a POST on the connection. */
	@Test
	void javaServicesGetTheBodyOfTheirOwnRequest() throws Exception {
		String path = "/invoke/svctest.util/request";
		String[] r = exchange(port, post(path, "application/json", "{\"n\":1}".getBytes(StandardCharsets.UTF_8), ""),
				get(path, "Administrator:manage", "Content-Type: application/json\r\n"));
		// The first output holds the POST body as a JSON string, with its quotes escaped.
		assertTrue(r[1].contains("\"request\":\"{\\\"n\\\":1}\""), r[0] + r[1]);
		// The GET on the same connection must get no request entry at all, not the earlier POST's
		// body.
		assertTrue(r[2].startsWith("200 ") && !r[3].contains("request"), r[2] + r[3]);
	}

	@Test
	void answersThePing() throws Exception {
		String[] r = exchange(port, get("/invoke/wm.server/ping", "Administrator:manage", ""));
		assertTrue(r[0].startsWith("200 "), r[0] + r[1]);
	}

	@Test
	void decodesRequestBodiesByContentType() throws Exception {
		// Four content types on one connection: JSON, a URL-encoded form, XML sent with a
		// User-Agent header, and application/x-wmrpc.
		String[] r = exchange(port,
				post("/invoke/wm.server.packages/packageInfo", "application/json",
						"{\"package\":\"WmPublic\"}".getBytes(StandardCharsets.UTF_8), ""),
				post("/invoke/wm.server.packages/packageInfo", "application/x-www-form-urlencoded",
						"package=WmAdmin".getBytes(StandardCharsets.UTF_8), ""),
				post("/invoke/wm.server.packages/packageInfo", "text/xml", new XMLCoder()
						.encodeToBytes(new Values(new Object[][] {{"package", "WmRoot"}})), "User-Agent: webMethods\r\n"),
				post("/invoke/wm.server.packages/packageInfo", "application/x-wmrpc", new XMLCoder()
						.encodeToBytes(new Values(new Object[][] {{"package", "WmStreaming"}})), ""));
		// The first answer must not name WmAdmin, the package of the form request after it.
		assertTrue(r[0].startsWith("200 ") && r[1].contains("WmPublic") && !r[1].contains("WmAdmin"), r[0] + r[1]);
		// The form request is answered as an HTML table.
		assertTrue(r[2].startsWith("200 ") && r[3].contains("WmAdmin") && r[3].contains("<TABLE"), r[2] + r[3]);
		assertTrue(r[4].startsWith("200 ") && r[5].contains("<Values") && r[5].contains("WmRoot"), r[4] + r[5]);
		// The x-wmrpc request is answered with that content type and an XML Values body.
		assertTrue(r[6].startsWith("200 ") && r[6].contains("application/x-wmrpc") && r[7].contains("<Values")
				&& r[7].contains("WmStreaming"), r[6] + r[7]);

		// The binary coder's answer cannot be read as text, so it is decoded straight from the
		// socket stream after the header.
		ByteArrayOutputStream bin = new ByteArrayOutputStream();
		new IDataBinCoder().encode(bin, new Values(new Object[][] {{"package", "WmPublic"}}));
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(30000);
			s.getOutputStream().write(post("/invoke/wm.server.packages/packageInfo", "application/x-wmidatabin",
					bin.toByteArray(), "").getBytes(StandardCharsets.ISO_8859_1));
			HttpInputStream in = new HttpInputStream(s.getInputStream());
			HttpHeader h = new HttpHeader(HttpHeader.RESPONSE);
			h.read(in);
			assertEquals(200, h.getResponseCode());
			assertTrue(String.valueOf(new IDataBinCoder().decode(in)).contains("WmPublic"));
		}
	}

	/** A REST resource answers OPTIONS with the methods of its services and CORS's preflight answer, HEAD as its GET. */
	@Test
	void restResourceAnswersOptionsAndHeadByItsServices() throws Exception {
		// CORS is turned on with one allowed origin, so an OPTIONS request that names that origin
		// and a method counts as a preflight.
		Config.setProperty("watt.server.cors.enabled", "true");
		Config.setProperty("watt.server.cors.allowedOrigins", "http://page.example");
		try {
			String[] r = exchange(port, get("/rest/h11/res", "Administrator:manage",
					"Origin: http://page.example\r\nAccess-Control-Request-Method: PUT\r\n").replaceFirst("GET", "OPTIONS"));
			// Allow lists the three methods the resource's _get, _post and _put services give,
			// together with HEAD and OPTIONS.
			assertTrue(r[0].startsWith("200 ") && r[0].contains("Allow=GET, HEAD, OPTIONS, POST, PUT")
					&& r[0].contains("Access-Control-Allow-Origin=http://page.example"), r[0] + r[1]);
		} finally {
			Config.setProperty("watt.server.cors.enabled", "false");
		}
		// HEAD runs as the resource's GET but returns no body.
		String[] r = exchange(port, get("/rest/h11/res", "Administrator:manage", "").replaceFirst("GET", "HEAD"));
		assertTrue(r[0].startsWith("200 ") && r[1].isEmpty(), r[0] + r[1]);
	}

	/** A form body is read in the charset its Content-Type names. */
	@Test
	void formBodyIsReadInTheCharsetOfItsContentType() throws Exception {
		String json = "Accept: application/json\r\n";
		// The first form sends raw UTF-8 bytes. The second percent-encodes ü and ß as their
		// ISO-8859-1 bytes %FC and %DF, so only the charset named in each Content-Type decodes
		// them to the text checked below.
		String[] r = exchange(port, post("/invoke/h11.e/echo", "application/x-www-form-urlencoded; charset=UTF-8",
				"t=Grüße".getBytes(StandardCharsets.UTF_8), json), post("/invoke/h11.e/echo",
				"application/x-www-form-urlencoded; charset=ISO-8859-1", "t=%FC%DF".getBytes(StandardCharsets.UTF_8), json));
		assertTrue(r[1].contains("\"t\":\"Grüße\""), r[0] + r[1]);
		assertTrue(r[3].contains("\"t\":\"üß\""), r[2] + r[3]);
	}

	/** A URL path is percent-decoded before the REST resource or the service is looked up. */
	@Test
	void urlPathIsPercentDecodedBeforeTheLookup() throws Exception {
		String json = "Accept: application/json\r\n";
		// K%C3%B6ln%20Nord is the UTF-8 escape of Köln Nord, and %65 is the letter e, so the
		// service path only matches echo once it is decoded.
		String[] r = exchange(port, get("/rest/h11/res/K%C3%B6ln%20Nord", "Administrator:manage", json),
				get("/invoke/h11.e/%65cho?t=x", "Administrator:manage", json));
		assertTrue(r[0].startsWith("200 ") && r[1].contains("\"$resourceID\":\"Köln Nord\""), r[0] + r[1]);
		assertTrue(r[2].startsWith("200 ") && r[3].contains("\"t\":\"x\""), r[2] + r[3]);
	}

	/**
	 * A multipart/form-data body goes to a service that has the multipart coder (as a package
	 * registers it): the service gets one "$part_N" per part, a field as its text and a file
	 * upload as its bytes and file name.
	 */
	@Test
	void decodesMultipartFormDataIntoParts() throws Exception {
		// The coder is registered for this one service and removed in finally, so other tests that
		// post to packageList are not affected.
		HandlerFactory_Multipart.putCoder("wm.server.packages:packageList", MultipartCoder.class);
		// Two parts separated by the boundary b1: a text field and a file upload; --b1-- closes
		// the body.
		String body = "--b1\r\nContent-Disposition: form-data; name=\"note\"\r\nContent-Type: text/plain\r\n\r\nhello\r\n"
				+ "--b1\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"a.bin\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\nBYTES\r\n--b1--\r\n";
		try {
			String[] r = exchange(port, post("/invoke/wm.server.packages/packageList", "multipart/form-data; boundary=b1",
					body.getBytes(StandardCharsets.UTF_8), "Accept: application/json\r\n"));
			assertTrue(r[0].startsWith("200 "), r[0] + r[1]);
			assertTrue(r[1].contains("\"$part_1\":{\"contentType\":\"text/plain\"") && r[1].contains("\"note\":\"hello\""), r[1]);
			// In JSON, the upload's bytes show up as Base64, next to its file name.
			assertTrue(r[1].contains("\"doc\":\"" + Base64.getEncoder().encodeToString("BYTES".getBytes(StandardCharsets.UTF_8)) + "\"")
					&& r[1].contains("\"fileName\":\"a.bin\""), r[1]);
		} finally {
			HandlerFactory_Multipart.removeCoder("wm.server.packages:packageList");
		}
	}

	@Test
	void administratorLogsInAndOutThroughTheLoginServices() throws Exception {
		String json = "Accept: application/json\r\n";
		// A login with the right credentials returns the id of the session the cookie already
		// names.
		String[] r = exchange(port, post("/invoke/wm.server/login", "application/json",
				"{\"username\":\"Administrator\",\"password\":\"manage\"}".getBytes(StandardCharsets.UTF_8), json));
		assertTrue(r[0].startsWith("200 ") && r[1].contains("\"sessionId\":\"" + ssnid + "\"") && r[1].contains("\"metadata\""), r[0] + r[1]);
		// A fresh session that reauthenticates, so the failed login below can end it without
		// touching ssnid.
		String other = reauthenticating();
		r = exchange(port, post("/invoke/wm.server/login", "application/json",
				"{\"username\":\"Administrator\",\"password\":\"wrong\"}".getBytes(StandardCharsets.UTF_8), json).replace(ssnid, other));
		assertTrue(r[0].startsWith("401 "), r[0] + r[1]);
		assertEquals(null, SessionManager.create().getSession(other), "a failed login ends its session");

		// with single sign-on set up (samlsso.cnf), an anonymous console login goes to the identity provider
		Files.write(new File(Server.getResources().getSamlDir(), SAMLSSOHelper.CONFIG_FILE_NAME).toPath(),
				("samlsso.enabled=true\nsamlsso.idpUrl=http://127.0.0.1:9/idp\nsamlsso.issuerId=is-test\n"
						+ "samlsso.acsUrl=http://127.0.0.1/WmAdmin\n").getBytes(StandardCharsets.UTF_8));
		// With no Authorization line and a new session, ssoRequested must redirect to the idpUrl
		// written to samlsso.cnf, with a SAMLRequest parameter.
		r = exchange(port, post("/invoke/wm.server/login", "application/json", "{\"ssoRequested\":true}".getBytes(StandardCharsets.UTF_8), json)
				.replaceAll("Authorization: [^\r]*\r\n", "").replace(ssnid, reauthenticating()));
		assertTrue(r[0].startsWith("302 ") && r[0].contains("Location=http://127.0.0.1:9/idp?SAMLRequest="), r[0] + r[1]);

		// Logout ends the session it runs in, so it runs in a session of its own and leaves ssnid
		// valid for the other tests.
		String mine = StateManager.createContext("http", UserManager.getUser("Administrator")).getSessionID();
		r = exchange(port, get("/invoke/wm.server/logout", "Administrator:manage", json).replace(ssnid, mine));
		assertTrue(r[0].startsWith("200 "), r[0] + r[1]);
		assertEquals(null, SessionManager.create().getSession(mine));
	}

	@Test
	void anotherUsersLoginKeepsItsNewSessionForTheNextRequest() throws Exception {
		UserManager.addUser("ann", "Ann-pass-123");
		// ann logs in over a new Administrator session, and the answer must name ann's new
		// session.
		String[] r = exchange(port, post("/invoke/wm.server/login", "application/json",
				"{\"username\":\"ann\",\"password\":\"Ann-pass-123\"}".getBytes(StandardCharsets.UTF_8), "Accept: application/json\r\n")
				.replace(ssnid, StateManager.createContext("http", UserManager.getUser("Administrator")).getSessionID()));
		// Takes the sessionId value out of the JSON; (?s) lets .* cross line breaks.
		String id = r[1].replaceAll("(?s).*\"sessionId\":\"([^\"]*)\".*", "$1");
		// The Set-Cookie header must carry the same id the body names.
		assertTrue(r[0].startsWith("200 ") && r[0].contains("ssnid=" + id), r[0] + r[1]);
		// With no Authorization line, the request is let through only if the session from the
		// login is kept.
		r = exchange(port, get("/invoke/wm.server/ping", null, "").replace(ssnid, id));
		assertTrue(r[0].startsWith("200 "), r[0] + r[1]);
	}

	/**
	 * Each request of a kept-alive connection is answered from its own input alone, as on a new
	 * connection: not with the body, header fields, error or session a request before it left.
	 */
	@Test
	void keptAliveRequestsAreAnsweredWithoutWhatTheRequestBeforeLeft() throws Exception {
		// The whole sequence runs in a session of its own, so that the unknown-id request at the
		// end cannot disturb ssnid.
		String mine = StateManager.createContext("http", UserManager.getUser("Administrator")).getSessionID();
		String json = "Accept: application/json\r\n";
		String ping = get("/invoke/wm.server/ping", "Administrator:manage", json).replace(ssnid, mine);
		String fails = get("/invoke/keptalive/headerThenFail?fieldName=X-Left&fieldValue=one", "Administrator:manage", json).replace(ssnid, mine);
		String unparsable = post("/invoke/wm.server/ping", "application/json", "{not json".getBytes(StandardCharsets.UTF_8), json).replace(ssnid, mine);
		String sets = get("/invoke/pub.flow/setResponse?responseString=SET-BY-ONE", "Administrator:manage", "").replace(ssnid, mine);
		// A session id the server never issued, sent with no Authorization line.
		String unknown = "GET /invoke/wm.server/ping HTTP/1.1\r\nHost: 127.0.0.1\r\nCookie: ssnid=0123456789abcdef0123456789abcdef\r\n\r\n";
		// Order matters: fails is at 0/1, unparsable at 2/3, ping at 4/5, sets at 6/7, the second
		// ping at 8/9 and unknown at 10/11.
		String[] r = exchange(port, fails, unparsable, ping, sets, ping, unknown);
		assertTrue(r[0].startsWith("500 ") && r[1].contains("left by the failure"), r[0] + r[1]);
		// the error of the failed service is not that of the next request, and its header field not of the one after
		assertTrue(r[2].startsWith("400 ") && !r[3].contains("left by the failure"), r[2] + r[3]);
		assertTrue(r[4].startsWith("200 ") && !r[4].contains("X-Left"), r[4]);
		// the body a service set answers its own request only
		assertEquals("SET-BY-ONE", r[7]);
		// The second ping must answer exactly as a ping on a fresh connection does.
		assertEquals(exchange(port, ping)[1], r[9]);
		// an unknown session id is refused with its cookie dropped, and the session of the requests before stays
		assertTrue(r[10].startsWith("401 ") && r[10].contains("ssnid=; Max-Age=0"), r[10]);
		assertTrue(SessionManager.create().getSession(mine) != null, "the Administrator session stays");
	}

	@Test
	void administratorWhoMustChangeThePasswordMayOnlyUpdateIt() throws Exception {
		User admin = UserManager.getUser("Administrator");
		// changeOnLogin is set on the shared Administrator user, and the successful update below
		// must clear it again.
		admin.setChangeOnLogin("Yes");
		String mine = StateManager.createContext("http", admin).getSessionID();
		String[] r = exchange(port, get("/invoke/wm.server.packages/packageList", "Administrator:manage", "").replace(ssnid, mine));
		// A 303 shows that the server redirects the request instead of running packageList.
		assertTrue(r[0].startsWith("303 "), r[0]);
		mine = StateManager.createContext("http", admin).getSessionID();
		// Updating the password to the same value is allowed, and it clears the change-on-login
		// flag.
		r = exchange(port, get("/invoke/wm.server.access/userUpdate?username=Administrator&password=manage", "Administrator:manage", "")
				.replace(ssnid, mine));
		assertTrue(r[0].startsWith("200 ") && r[1].contains("User Administrator changed"), r[0] + r[1]);
		assertEquals("No", admin.getChangeOnLogin());
	}

	@Test
	void compressesResponsesAndReadsCompressedRequestsWhenEnabled() throws Exception {
		// Both directions are turned on: the server reads gzip request bodies and compresses its
		// responses.
		Config.setProperty("watt.server.http.response.supportCompression", "true");
		Config.setProperty("watt.server.http.request.supportCompression", "true");
		try {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			// Closing the stream writes the gzip trailer, and without the trailer the server could
			// not inflate the body.
			try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
				gz.write("{\"package\":\"WmPublic\"}".getBytes(StandardCharsets.UTF_8));
			}
			try (Socket s = new Socket("127.0.0.1", port)) {
				s.setSoTimeout(30000);
				// Content-Encoding tells the server to inflate the body, and Accept-Encoding asks
				// for a gzip answer.
				s.getOutputStream().write(post("/invoke/wm.server.packages/packageInfo", "application/json",
						zipped.toByteArray(), "Content-Encoding: gzip\r\nAccept-Encoding: gzip\r\n")
						.getBytes(StandardCharsets.ISO_8859_1));
				HttpInputStream in = new HttpInputStream(s.getInputStream());
				HttpHeader h = new HttpHeader(HttpHeader.RESPONSE);
				h.read(in);
				assertEquals(200, h.getResponseCode());
				assertEquals("gzip", h.getFieldValue("Content-Encoding"));
				// The body after the header is read as a gzip stream.
				String json = new String(new GZIPInputStream(in).readAllBytes(), StandardCharsets.UTF_8);
				assertTrue(json.contains("WmPublic"), json);
			}
		} finally {
			Config.setProperty("watt.server.http.response.supportCompression", "false");
			Config.setProperty("watt.server.http.request.supportCompression", "false");
		}
	}

	@Test
	void compressesUnderTheTurkishLocaleAsUnderAnyOther() throws Exception {
		Locale before = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			compressesResponsesAndReadsCompressedRequestsWhenEnabled();
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	void passesRequestsThroughTheInboundInterceptor() throws Exception {
		// With this query parameter, the interceptor that server.cnf installs answers 500 with
		// counters that include preCalls.
		String[] r = exchange(port, get("/invoke/wm.server.packages/packageList?getHTTPInterceptTestImplStats",
				"Administrator:manage", ""));
		assertTrue(r[0].startsWith("500 "), r[0]);
		assertTrue(r[0].contains("preCalls") || r[1].contains("preCalls"), r[0] + r[1]);
	}

	@Test
	void sendsAnHTTPRequestThroughTheOutboundInterceptorOfTheStart() throws Exception {
		HttpServer remote = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		remote.createContext("/ping", x -> {
			// Answers each POST with "pong to " followed by its body, so the reply shows which
			// data the call sent.
			byte[] out = ("pong to " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, out.length);
			x.getResponseBody().write(out);
			x.close();
		});
		remote.start();
		String url = "http://127.0.0.1:" + remote.getAddress().getPort() + "/ping";
		try {
			String[] r = exchange(port, post("/invoke/pub.client/http", "application/json", ("{\"url\":\"" + url
					+ "\",\"method\":\"post\",\"data\":{\"string\":\"ann\"}}").getBytes(StandardCharsets.UTF_8), "Accept: application/json\r\n"));
			assertTrue(r[0].startsWith("200 ") && r[1].contains("\"status\":\"200\"") && r[1].contains(Base64.getEncoder()
					.encodeToString("pong to ann".getBytes(StandardCharsets.UTF_8))), r[0] + r[1]);
			// The outbound interceptor that server.cnf names records the request and the response
			// of the call.
			assertEquals(List.of("POST " + url, "200 pong"), HTTPTransportTest.Recorder.seen);
		} finally {
			remote.stop(0);
		}
	}

	/** A status that a service sets goes out with its own reason phrase, not that of its class. */
	@Test
	void answersTheStatusAServiceSetsWithItsOwnReasonPhrase() throws Exception {
		for (String status : new String[] {"429 Too Many Requests", "451 Unavailable For Legal Reasons"}) {
			// The first three characters are the code, so 429 and 451 must come back with their
			// own phrases.
			String[] r = exchange(port, get("/invoke/pub.flow/setResponseCode?responseCode=" + status.substring(0, 3),
					"Administrator:manage", ""));
			assertTrue(r[0].startsWith(status + " "), r[0]);
		}
	}

	@Test
	void servesPackagePagesAndDynamicPages() throws Exception {
		String[] r = exchange(port, get("/WmPublic/", "Administrator:manage", ""),
				get("/WmPublic/nothere.html", "Administrator:manage", ""));
		assertTrue(r[0].startsWith("200 "), r[0]);
		assertEquals("<html>public index</html>", r[1]);
		assertTrue(r[2].startsWith("404 "), r[2]);
		// a page without an .access file is under the Default ACL, which anonymous clients fail
		String[] anonymous = exchange(port, get("/WmPublic/", null, "").replace(ssnid, reauthenticating()));
		assertTrue(anonymous[0].startsWith("401 "), anonymous[0]);

		// %3Cb%3E is <b>, which the template encodes, and items given twice become two loop
		// values.
		String[] dsp = exchange(port, get("/WmPublic/hello.dsp?greeting=%3Cb%3Ehi&items=a&items=b",
				"Administrator:manage", ""));
		assertTrue(dsp[0].startsWith("200 "), dsp[0]);
		assertEquals("<p>&lt;b&gt;hi</p>[a][b]", dsp[1]);
	}

	/** A host that watt.server.hostMap maps to a loaded package is served its pages; one mapped to no package, as any other host. */
	@Test
	void servesAMappedHostThePagesOfItsPackage() throws Exception {
		// Only the Host header changes: vdoc.local maps to XmlTest and finds its page, while
		// none.local maps to a package that does not exist.
		String[] r = exchange(port, get("/hello.html", "Administrator:manage", "").replace("127.0.0.1", "vdoc.local"),
				get("/hello.html", "Administrator:manage", "").replace("127.0.0.1", "none.local"));
		assertTrue(r[0].startsWith("200 ") && r[1].equals("<html>XmlTest hello</html>"), r[0] + r[1]);
		assertTrue(r[2].startsWith("404 "), r[2]);
		// The log text after the first "Package Manager started" holds the package messages of
		// this run.
		String loaded = Files.readString(home.resolve("logs/server.log")).split("Package Manager started", 2)[1];
		assertTrue(loaded.contains("Invalid package: NoSuchPackage") && !loaded.contains("Invalid package: XmlTest"), loaded);
	}

	@Test
	void addsAndRemovesPortsAndAliasesThroughTheListenerServices() throws Exception {
		int extra = StartedServer.freePort();
		// %2F is the slash of the factory key HTTPListenerFactory/HTTP, and the answer names the
		// new port's key, HTTPListener@port.
		String[] add = exchange(port, get("/invoke/wm.server.net.listeners/addListener?factoryKey="
				+ "HTTPListenerFactory%2FHTTP&port=" + extra + "&portAlias=extra&pkg=WmRoot",
				"Administrator:manage", "Content-Type: application/json\r\n"));
		assertTrue(add[0].startsWith("200 ") && add[1].contains("HTTPListener@" + extra), add[0] + add[1]);
		// The new port is written to WmRoot's listeners.cnf.
		String cnf = new String(Files.readAllBytes(home.resolve("packages/WmRoot/config/listeners.cnf")),
				StandardCharsets.UTF_8);
		assertTrue(cnf.contains("HTTPListener@" + extra), cnf);

		// The alias plist maps to the packageList invoke path, and the new port serves it.
		String[] alias = exchange(port, get("/invoke/wm.server.httpUrlAlias/addAlias?alias=plist&urlPath="
				+ "invoke%2Fwm.server.packages%2FpackageList&package=WmRoot", "Administrator:manage", ""));
		assertTrue(alias[0].startsWith("200 "), alias[0] + alias[1]);
		String[] viaAlias = exchange(extra, get("/plist", "Administrator:manage", "Content-Type: application/json\r\n"));
		assertTrue(viaAlias[0].startsWith("200 ") && viaAlias[1].contains("WmRoot"), viaAlias[0] + viaAlias[1]);
		// the port's access list: of type exclude, it serves the listed services only
		String access = "/invoke/wm.server.portAccess/%s?key=HTTPListener%%40" + extra + "&%s";
		String[] set = exchange(port, get(String.format(access, "setType", "type=exclude"), "Administrator:manage", ""),
				get(String.format(access, "addNodes", "nodes=wm.server.packages%3ApackageInfo"), "Administrator:manage", ""));
		assertTrue(set[0].startsWith("200 ") && set[2].startsWith("200 "), set[0] + set[2] + set[3]);
		// packageList is not on the list, so the port refuses it.
		String[] refused = exchange(extra, get("/plist", "Administrator:manage", "Content-Type: application/json\r\n"));
		assertTrue(refused[0].startsWith("403 "), refused[0] + refused[1]);

		String listener = "/invoke/wm.server.net.listeners/%s?key=HTTPListener%%40" + extra;
		assertTrue(exchange(port, get(String.format(listener, "disableListener"), "Administrator:manage", ""))[0].startsWith("200 "));
		// listens opens a socket, so a closed port fails to connect after disabling.
		assertFalse(listens(extra));
		assertTrue(exchange(port, get(String.format(listener, "enableListener"), "Administrator:manage", ""))[0].startsWith("200 "));
		assertTrue(listens(extra));
		assertTrue(exchange(port, get("/invoke/wm.server.httpUrlAlias/deleteAlias?alias=plist", "Administrator:manage", ""))[0]
				.startsWith("200 "));
		// Once the alias is deleted, /plist is unknown on the primary port too.
		assertTrue(exchange(port, get("/plist", "Administrator:manage", ""))[0].startsWith("404 "));

		String[] del = exchange(port, get(String.format(listener, "deleteListener"), "Administrator:manage", ""));
		assertTrue(del[0].startsWith("200 "), del[0] + del[1]);
		assertFalse(listens(extra));
	}

	@Test
	void reportsThePrimaryPortAsListening() throws Exception {
		String[] r = exchange(port, get("/invoke/wm.server.net.listeners/getPrimaryListener", "Administrator:manage",
				"Content-Type: application/json\r\n"));
		// The primary port's key is built from the -port value given at start.
		assertTrue(r[1].contains("\"key\":\"HTTPListener@" + port + "\"") && r[1].contains("\"status\":\"Listening\"")
				&& r[1].contains("\"listening\":\"true\""), r[0] + r[1]);
	}

	@Test
	void movesAnAddedPortToAnotherPortNumber() throws Exception {
		int from = StartedServer.freePort();
		int to = StartedServer.freePort();
		String[] r = exchange(port, get("/invoke/wm.server.net.listeners/addListener?factoryKey=HTTPListenerFactory%2FHTTP&port="
				+ from + "&pkg=WmRoot", "Administrator:manage", ""), get("/invoke/wm.server.net.listeners/updateListener?key="
				+ "HTTPListener%40" + from + "&port=" + to, "Administrator:manage", ""));
		assertTrue(r[0].startsWith("200 ") && r[2].startsWith("200 "), r[0] + r[2] + r[3]);
		assertFalse(listens(from));
		String[] served = exchange(to, get("/invoke/wm.server.packages/packageList", "Administrator:manage",
				"Content-Type: application/json\r\n"));
		assertTrue(served[0].startsWith("200 ") && served[1].contains("WmRoot"), served[0] + served[1]);
		// Deletes the moved port by its new key, so later tests do not find it.
		exchange(port, get("/invoke/wm.server.net.listeners/deleteListener?key=HTTPListener%40" + to, "Administrator:manage", ""));
	}

	/** A port's IP access list decides for a client that its entries do not name: a deny list lets it in, an allow list not. */
	@Test
	void anIPAccessListDecidesForAClientItsEntriesDoNotName() throws Exception {
		int extra = StartedServer.freePort();
		String update = "/invoke/wm.server.net.listeners/updateListener?key=HTTPListener%40" + extra;
		String list = "/invoke/wm.server.packages/packageList";
		exchange(port, get("/invoke/wm.server.net.listeners/addListener?factoryKey=HTTPListenerFactory%2FHTTP&port="
				+ extra + "&pkg=WmRoot", "Administrator:manage", ""));
		try {
			exchange(port, get(update + "&hostAccessMode=include&hostDeny=10.0.0.5", "Administrator:manage", ""));
			String[] r = exchange(extra, get(list, "Administrator:manage", ""));
			assertTrue(r[0].startsWith("200 "), r[0] + r[1]);
			exchange(port, get(update + "&hostAccessMode=exclude&hostAllow=10.0.0.5,other.example", "Administrator:manage", ""));
			r = exchange(extra, get(list, "Administrator:manage", ""));
			assertTrue(r[0].startsWith("403 "), r[0] + r[1]);
		} finally {
			// Deleting the port in finally removes it even when an assertion fails.
			exchange(port, get("/invoke/wm.server.net.listeners/deleteListener?key=HTTPListener%40" + extra, "Administrator:manage", ""));
		}
	}

	/** Where allowed host headers are set, the IPv6 loopback with its port, as clients send it, passes. */
	@Test
	void allowedHostHeadersLetInTheIPv6LoopbackWithItsPort() throws Exception {
		// other.example does not match any Host sent here, so [::1]:port can only pass as the IPv6
		// loopback.
		Config.setProperty("watt.server.security.allowedHostHeaders", "other.example");
		try {
			String[] r = exchange(port, get("/invoke/wm.server.packages/packageList", "Administrator:manage", "")
					.replace("Host: 127.0.0.1", "Host: [::1]:" + port));
			assertTrue(r[0].startsWith("200 "), r[0] + r[1]);
		} finally {
			Config.setProperty("watt.server.security.allowedHostHeaders", "");
		}
	}

	/** Where allowed host headers are set, a Host that only begins with the IPv6 loopback is judged as any other. */
	@Test
	void allowedHostHeadersRefuseAHostThatOnlyBeginsWithTheIPv6Loopback() throws Exception {
		Config.setProperty("watt.server.security.allowedHostHeaders", "other.example");
		try {
			// The three Hosts begin with [::1] but continue with a name, with credentials and a
			// name, or with a port and a name; each must be refused.
			for (String host : new String[] {"[::1]evil.example", "[::1]@evil.example:" + port, "[::1]:" + port + ".evil.example"}) {
				String[] r = exchange(port, get("/invoke/wm.server.packages/packageList", "Administrator:manage", "")
						.replace("Host: 127.0.0.1", "Host: " + host));
				assertTrue(r[0].startsWith("403 "), host + ": " + r[0]);
			}
		} finally {
			Config.setProperty("watt.server.security.allowedHostHeaders", "");
		}
	}

	static boolean listens(int port) throws Exception {
		// The pause gives a port that was just opened or closed time to change state before the
		// connect.
		Thread.sleep(200);
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", port), 2000);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	void restrictsTheAdministrationPortsWhenSetToAll() throws Exception {
		Config.setProperty("watt.server.ports.admin.restrictAccess", "All");
		// init reads the setting again, so the restriction takes effect now; it is called again in
		// finally after the setting goes back to None.
		AdminPortsAccessManager.init();
		try {
			String[] r = exchange(port, get("/invoke/wm.server.packages/packageList", "Administrator:manage", ""));
			assertTrue(r[0].startsWith("403 "), r[0]);
			r = exchange(port, get("/invoke/wm.server.query:getServerHealth", "Administrator:manage", ""));
			// The health service stays open even while every other administration request is
			// refused.
			assertTrue(r[0].startsWith("200 "), "a listed health URL stays open: " + r[0]);
		} finally {
			Config.setProperty("watt.server.ports.admin.restrictAccess", "None");
			AdminPortsAccessManager.init();
		}
	}

	/**
	 * The secure port of the start (-secureport) takes the server's key (watt.security.ssl.keyStoreAlias,
	 * watt.security.ssl.keyAlias); a port added through the listener services takes the key it names.
	 */
	@Test
	void servesHTTPSWithTheKeyOfAKeyStoreAlias() throws Exception {
		// The secure port from -secureport must present the key that server.cnf names.
		tlsPackageList(securePort);
		int secure = StartedServer.freePort();
		// The added HTTPS port names its store and key itself, and its key begins HTTPSListener@.
		String[] add = exchange(port, get("/invoke/wm.server.net.listeners/addListener?factoryKey=HTTPListenerFactory%2FHTTPS"
				+ "&port=" + secure + "&pkg=WmRoot&keyStore=httpsTest&keyAlias=srv", "Administrator:manage", ""));
		assertTrue(add[0].startsWith("200 "), add[0] + add[1]);
		try {
			tlsPackageList(secure);
		} finally {
			exchange(port, get("/invoke/wm.server.net.listeners/deleteListener?key=HTTPSListener%40" + secure,
					"Administrator:manage", ""));
		}
	}

	/** A port with a trust store alias takes in the handshake a client certificate that only its store trusts. */
	@Test
	void portTrustsTheClientCertificatesOfItsTrustStore() throws Exception {
		Path client = tmp.resolve("client.p12");
		// Makes carol's key pair, which only the trust store built from it trusts.
		StartedServer.keyPair(client, "carol", "CN=carol");
		KeyStore ks = KeyStore.getInstance(client.toFile(), "changeit".toCharArray());
		Path tsFile = tmp.resolve("clients.p12");
		StartedServer.trustStore(client, "carol", tsFile);
		// Registers the trust store under the alias clients, which the port names in trustStore.
		ISKeyStoreManager.getInstance().createTrustStore(IDataFactory.create(new Object[][] {
			{"keyStoreName", "clients"}, {"keyStoreType", "PKCS12"}, {"keyStoreLocation", tsFile.toString()},
			{"keyStorePassword", "changeit"}}));
		int secure = StartedServer.freePort();
		String[] add = exchange(port, get("/invoke/wm.server.net.listeners/addListener?factoryKey=HTTPListenerFactory%2FHTTPS&port="
				+ secure + "&pkg=WmRoot&keyStore=httpsTest&keyAlias=srv&clientAuth=require&trustStore=clients", "Administrator:manage", ""));
		assertTrue(add[0].startsWith("200 "), add[0] + add[1]);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The key managers present carol's key from the PKCS12 file during the handshake.
		kmf.init(ks, "changeit".toCharArray());
		try {
			tlsPackageList(secure, kmf.getKeyManagers());
		} finally {
			exchange(port, get("/invoke/wm.server.net.listeners/deleteListener?key=HTTPSListener%40" + secure,
					"Administrator:manage", ""));
		}
	}

	static void tlsPackageList(int port) throws Exception {
		// Without a client key, no certificate is presented.
		tlsPackageList(port, null);
	}

	/** Lists the packages over TLS on the port, which shows the certificate of the test's key. */
	static void tlsPackageList(int port, KeyManager[] clientKey) throws Exception {
		SSLContext tls = SSLContext.getInstance("TLS");
		// This trust manager accepts any server certificate, so the handshake does not depend on
		// trust; the certificate's subject is checked after the handshake instead.
		tls.init(clientKey, new TrustManager[] {new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String a) {
			}

			public void checkServerTrusted(X509Certificate[] c, String a) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		}}, null);
		try (SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket("127.0.0.1", port)) {
			s.setSoTimeout(30000);
			s.getOutputStream().write(get("/invoke/wm.server.packages/packageList", "Administrator:manage",
					"Content-Type: application/json\r\n").getBytes(StandardCharsets.ISO_8859_1));
			s.getOutputStream().flush();
			// The first peer certificate is the server's own, which must be the srv key made for
			// 127.0.0.1.
			assertEquals("CN=127.0.0.1", ((X509Certificate) s.getSession().getPeerCertificates()[0])
					.getSubjectX500Principal().getName());
			HttpInputStream in = new HttpInputStream(s.getInputStream());
			HttpHeader h = new HttpHeader(HttpHeader.RESPONSE);
			h.read(in);
			assertEquals(200, h.getResponseCode());
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("WmRoot"));
		}
	}

	@Test
	void runsAServiceForAClientMessage() throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// A REQUEST message with id m1 for packageList, written to bytes first so that
		// Content-Length is known.
		WmMessage.createMessage("m1", "wm.server.packages:packageList", "en",
				IDataFactory.create(), WmMessage.REQUEST, null).write(body);
		String head = "POST /wm-message HTTP/1.1\r\nHost: 127.0.0.1\r\nCookie: ssnid=" + ssnid + "\r\nAuthorization: Basic "
				+ Base64.getEncoder().encodeToString("Administrator:manage".getBytes(StandardCharsets.UTF_8))
				+ "\r\nContent-Length: " + body.size() + "\r\n\r\n";
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(30000);
			s.getOutputStream().write(head.getBytes(StandardCharsets.ISO_8859_1));
			// The message bytes are written on their own after the header, since they are not
			// text.
			s.getOutputStream().write(body.toByteArray());
			HttpInputStream in = new HttpInputStream(s.getInputStream());
			HttpHeader h = new HttpHeader(HttpHeader.RESPONSE);
			h.read(in);
			assertEquals(200, h.getResponseCode());
			WmMessage reply = WmMessage.read(in);
			// The reply carries the id of its request.
			assertEquals("m1", reply.getId());
			assertTrue(String.valueOf(IDataUtil.get(reply.getData().getCursor(), "packages")).length() > 0);
		}
	}

	@Test
	void listsAFolderWithoutAnIndexOverHTTPAndAsADocumentMessage() throws Exception {
		Files.createDirectories(home.resolve("packages/WmPublic/pub/sub"));
		// A subfolder with no index file, holding a three-byte file.
		Files.write(home.resolve("packages/WmPublic/pub/sub/a.txt"), new byte[3]);
		// Set as a System property rather than in Config, and cleared in finally.
		System.setProperty("watt.server.displayDirectories", "true");
		try {
			String[] r = exchange(port, get("/WmPublic/sub/", "Administrator:manage", ""));
			assertTrue(r[0].startsWith("200 ") && r[1].contains(">a.txt</a> file"), r[0] + r[1]);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// A DOCUMENT message asking for the folder through wm-doc.
			WmMessage.createMessage("d1", "wm-doc/WmPublic/sub/", "en", IDataFactory.create(),
					WmMessage.DOCUMENT, null).write(body);
			try (Socket s = new Socket("127.0.0.1", port)) {
				s.setSoTimeout(30000);
				s.getOutputStream().write(("POST /wm-message HTTP/1.1\r\nHost: 127.0.0.1\r\nCookie: ssnid=" + ssnid + "\r\nAuthorization: Basic "
						+ Base64.getEncoder().encodeToString("Administrator:manage".getBytes(StandardCharsets.UTF_8))
						+ "\r\nContent-Length: " + body.size() + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				s.getOutputStream().write(body.toByteArray());
				HttpInputStream in = new HttpInputStream(s.getInputStream());
				HttpHeader h = new HttpHeader(HttpHeader.RESPONSE);
				h.read(in);
				Object page = IDataUtil.get(WmMessage.read(in).getData().getCursor(), "$msgBytes");
				// $msgBytes is read as UTF-8 when it is a byte array, and as its string form
				// otherwise.
				String listing = page instanceof byte[] ? new String((byte[]) page, StandardCharsets.UTF_8) : String.valueOf(page);
				assertTrue(h.getResponseCode() == 200 && listing.contains(">a.txt</a> file"), h.getResponseCode() + listing);
			}
		} finally {
			System.clearProperty("watt.server.displayDirectories");
		}
	}

	@Test
	void forwardsGatewayRequestsToAnInternalServerOverPooledConnections() throws Exception {
		// The gateway ports are licence-gated; the test starts them itself, behind that check.
		int reg = StartedServer.freePort();
		int ext = StartedServer.freePort();
		InvokeState.setCurrentState(new InvokeState());	// the listener managers are per workspace
		ListenerManager mgr = ListenerAdmin.getListenerManager("WmRoot");
		// The registration port takes the connections the internal listener opens to it.
		HTTPListener registration = new HTTPListener(new Values(new Object[][] {
			{"port", String.valueOf(reg)}, {"listenerType", "revinvokeinternal"}, {"pkg", "WmRoot"}, {"portAlias", "reg"}}));
		// The external port takes client requests and forwards them over the connections held on
		// the registration port.
		HTTPListener external = new HTTPListener(new Values(new Object[][] {
			{"port", String.valueOf(ext)}, {"listenerType", "revinvoke"}, {"internalPort", String.valueOf(reg)},
			{"pkg", "WmRoot"}, {"portAlias", "ext"}}));
		HTTPRegularInternalListener internal = new HTTPRegularInternalListener(
				new Values(new Object[][] {{"proxyHost", "127.0.0.1"}, {"port", String.valueOf(reg)},
					{"maxConnections", "2"}, {"pkg", "WmRoot"}, {"portAlias", "internal"}}));
		// Each listener is registered, set to include and started in order, so the registration
		// port is open before the internal listener connects.
		for (ServerListenerIf l : new ServerListenerIf[] {registration, external, internal}) {
			mgr.registerListener(l);
			PortManager.setType(l.getKey(), "include");
			l.startListening();
		}
		// the internal server registers its connections on a thread of its own
		for (long end = System.currentTimeMillis() + 10000; registration.getSocketPool().size(reg) == 0
				&& System.currentTimeMillis() < end;)
			Thread.sleep(20);
		try {
			String[] r = exchange(ext, get("/invoke/wm.server.packages/packageList", "Administrator:manage",
					"Content-Type: application/json\r\n"));
			assertTrue(r[0].startsWith("200 ") && r[1].contains("WmRoot"), r[0] + r[1]);
		} finally {
			// Stops in reverse order, internal listener first, so it does not try to reach a
			// closed port.
			for (ServerListenerIf l : new ServerListenerIf[] {internal, external, registration}) {
				l.stopListening();
				mgr.unregisterListener(l);
			}
		}
	}

	@Test
	void internalServerConnectsAgainWhenTheGatewayIsBack() throws Exception {
		int reg = StartedServer.freePort();
		HTTPRegularInternalListener internal = new HTTPRegularInternalListener(
				new Values(new Object[][] {{"proxyHost", "127.0.0.1"}, {"port", String.valueOf(reg)},
					{"maxConnections", "1"}, {"pkg", "WmRoot"}, {"portAlias", "internal"}}));
		InvokeState.setCurrentState(new InvokeState());
		ListenerManager mgr = ListenerAdmin.getListenerManager("WmRoot");
		mgr.registerListener(internal);
		// A bare server socket plays the gateway on the port the internal listener connects to.
		ServerSocket gateway = new ServerSocket(reg, 50, InetAddress.getLoopbackAddress());
		internal.startListening();
		try {
			// the gateway goes away and ends the forwarded connection: the first try to connect again fails
			Socket forwarded = gateway.accept();
			gateway.close();
			forwarded.close();
			// Waits for the status to show no connections, which follows the failed first try to
			// connect again.
			StartedServer.waitUntil(() -> "Connected 0".equals(internal.getStatus()), 10000);
			Thread.sleep(300);
			gateway = new ServerSocket();
			// SO_REUSEADDR lets the port that was just closed be bound again right away.
			gateway.setReuseAddress(true);
			gateway.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), reg));
			gateway.setSoTimeout(10000);
			// An accept within ten seconds shows that the internal listener connected again on its
			// own.
			gateway.accept().close();
		} finally {
			internal.stopListening();
			mgr.unregisterListener(internal);
			// Closes whichever gateway socket is current, the first or the rebound one.
			gateway.close();
		}
	}
}
