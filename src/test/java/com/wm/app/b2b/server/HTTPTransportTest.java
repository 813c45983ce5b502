/*
 * Starts one server from a copied home with extra packages written at class start, then drives its
 * SOAP stack and HTTP client end to end over loopback. Requests reach the server in one of two
 * ways: through the ws directive's handler run in the test thread (request), or over its port with
 * an Administrator session cookie and Basic credentials (send and post). Small HttpServer
 * instances (answering, guard, relays, proxies) stand in as partners and note what they receive in
 * arrays or lists that the tests then check. Consumers are built by fetching the served WSDL,
 * rewriting its text and running wsdl2wsd, with the DEFAULT consumer endpoint alias added and
 * deleted around each call. All tests share the one server, its namespace, proxy.cnf and endpoint
 * store, so a package disabled or a config file written by one test stays that way for later ones.
 */
package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;
import com.talrero.is.interceptor.HttpInterceptorOutboundIFC;
import com.talrero.is.interceptor.outbound.HttpOutboundInterceptorManager;
import com.talrero.is.oauth.StartedServer;
import com.talrero.is.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.net.HttpContext;
import com.wm.net.HttpHeader;
import com.wm.net.HttpInputStream;
import com.wm.util.Config;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.wm.app.b2b.server.jaxrpc.HandlerTemplate;
import com.wm.app.b2b.ws.util.WSEndpointManagerFacade;
import com.wm.app.b2b.ws.util.WSEndpointManagerHelper;
import com.wm.lang.ns.NSName;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.lang.websvc.WSEndpoint.TransportInfo;
import com.wm.lang.websvc.WSEndpointManager;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.HandlerInfo;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SOAP stack the server starts (config/wss/axis2.xml): a provider web service descriptor of
 * the test package SvcTest (svctest:greeter, operation hello running svctest.util:hello) answers a
 * SOAP request of the ws directive through the HTTP transport listener and serves its WSDL, of
 * which wm.server.ws:wsdl2wsd makes a consumer whose connectors call it, the HTTP transport sender
 * posts a SOAP call to an endpoint on loopback, endpoint aliases are kept, a JAX-RPC handler runs
 * its handler services, the soap directive's RPC and envelope processors run the services a
 * request names, and the server's HTTP client answers a server's Digest or NTLM challenge.
 */
class HTTPTransportTest {

	/**
	 * JUnit fills this static directory once for the class; the server home and TLS material are
	 * made under it, and it outlives every test because start runs once before them all.
	 */
	@TempDir
	static Path tmp;

	/**
	 * The server's HTTP port, set by start and read by send, consumer and every URL the tests
	 * build for the server.
	 */
	static int port;

	@BeforeAll
	static void start() throws Exception {
		// The home every node below is written into; the server starts only after all of them are
		// on disk, so it loads them with their packages.
		Path home = StartedServer.copyHome(tmp, false);
		StartedServer.copy(Paths.get("src/test/resources/svctest/packages/SvcTest"), home.resolve("packages/SvcTest"));
		// One descriptor map serves three nodes: it is written for svctest:greeter and
		// svctest:listed as it stands, and only afterwards narrowed to greet for svctwin:greeter.
		Values wsd = new Values();
		wsd.put("node_type", "webServiceDescriptor");
		wsd.put("inbound", "true");
		wsd.put("serviceName", "{urn:greeter}greeter");
		// Operation hello maps to svctest.util:hello and greet to the flow written below; the
		// binder lists both operation names.
		wsd.put("operations", new IData[] {IDataFactory.create(new Object[][] {{"operationName", "hello"}, {"serviceName", "svctest.util:hello"}}),
			IDataFactory.create(new Object[][] {{"operationName", "greet"}, {"serviceName", "svctest.flows:greet"}})});
		wsd.put("binders", new IData[] {IDataFactory.create(new Object[][] {{"bindingName", "greeterBinding"},
				{"portTypeName", "greeterPortType"}, {"transportType", "HTTP"}, {"operationNames", new String[] {"hello", "greet"}}})});
		Path dir = home.resolve("packages/SvcTest/ns/svctest/greeter");
		StartedServer.writeNode(dir, wsd);
		// svctest:listed, a provider descriptor of a package of its own that no request asks for
		Files.createDirectories(home.resolve("packages/SvcList"));
		// The manifest marks SvcList enabled, so svctest:listed is deployed at start although no
		// request names it.
		Files.writeString(home.resolve("packages/SvcList/manifest.v3"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Values version=\"2.0\"><value name=\"enabled\">yes</value><value name=\"version\">1.0</value></Values>\n");
		StartedServer.writeNode(home.resolve("packages/SvcList/ns/svctest/listed"), wsd);
		// svctwin:greeter, a provider descriptor of the same local name with the operation greet only, in a disabled package
		Files.createDirectories(home.resolve("packages/SvcTwin"));
		// Enabled no keeps SvcTwin unloaded until a test enables it through packageEnable.
		Files.writeString(home.resolve("packages/SvcTwin/manifest.v3"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Values version=\"2.0\"><value name=\"enabled\">no</value><value name=\"version\">1.0</value></Values>\n");
		// This narrowing comes after both writes above, so svctest:greeter and svctest:listed keep
		// hello and greet.
		wsd.put("operations", new IData[] {IDataFactory.create(new Object[][] {{"operationName", "greet"}, {"serviceName", "svctest.flows:greet"}})});
		StartedServer.writeNode(home.resolve("packages/SvcTwin/ns/svctwin/greeter"), wsd);
		// the flow svctest.flows:greet with its signature: the list "names" in, the list "greetings" out
		Values greet = new Values();
		// Its signature decides what a SOAP response of greet carries: the descriptor test expects
		// greetings only, without names or other pipeline values.
		greet.put("node_type", "service");
		greet.put("svc_type", "flow");
		greet.put("svc_sig", IDataFactory.create(new Object[][] {{"sig_in", list("names")}, {"sig_out", list("greetings")}}));
		StartedServer.writeNode(home.resolve("packages/SvcTest/ns/svctest/flows/greet"), greet);
		// svctest.util:counted answers GET only
		StartedServer.writeNode(home.resolve("packages/SvcTest/ns/svctest/util/counted"), new Values(new Object[][] {{"node_type", "service"},
			{"svc_type", "java"}, {"svc_subtype", "default"}, {"http_methods", new String[] {"GET"}}}));
		// svctest.util:counted, written just above with http_methods GET only, lets the soap tests
		// see a 405 when a POST names it; the server starts last and its port is kept for later
		// requests.
		port = StartedServer.start(home);
	}

	/**
	 * Builds a record signature with one field: field_dim 0 for the record and 1 for the string
	 * field, so the field is a string list, used for names in and greetings out of greet.
	 */
	static IData list(String field) {
		return IDataFactory.create(new Object[][] {{"node_type", "record"}, {"field_type", "record"}, {"field_dim", "0"},
			{"rec_fields", new IData[] {IDataFactory.create(new Object[][] {{"field_name", field}, {"field_type", "string"}, {"field_dim", "1"}})}}});
	}

	@AfterAll
	static void stop() throws Exception {
		StartedServer.stop();
	}

	/**
	 * Besides the StartedServer login, binds a ws session of the Administrator user to this
	 * thread's invoke state, which the in-thread handler run of request and the http-ctx entry of
	 * the consumer tests rely on.
	 */
	static void asAdministrator() throws Exception {
		StartedServer.asAdministrator();
		InvokeState.getCurrentState().setSession(StateManager.createContext("ws", UserManager.getUser("Administrator")));
	}

	/**
	 * Sends a request over a loopback socket to the ws directive's handler, run in this thread as
	 * Administrator (with no licence key a request through the listener is refused before it
	 * reaches a handler): a POST of the envelope, or a GET without one; returns status and body.
	 */
	static String[] request(String path, String envelope) throws Exception {
		// Both ends of the exchange live in this thread: a backlog of 1 on loopback lets the one
		// client connect, and the accept returns at once.
		InetAddress lo = InetAddress.getLoopbackAddress();
		// A null envelope means a GET with no body and no Content-Type, SOAPAction or
		// Content-Length lines.
		byte[] body = envelope == null ? new byte[0] : envelope.getBytes(StandardCharsets.UTF_8);
		try (ServerSocket ss = new ServerSocket(0, 1, lo); Socket c = new Socket(lo, ss.getLocalPort());
				Socket s = ss.accept()) {
			// The request line and headers go as ISO-8859-1 bytes; Content-Length counts the UTF-8
			// bytes of the envelope, not its chars.
			c.getOutputStream().write(((envelope == null ? "GET " : "POST ") + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n"
					+ (envelope == null ? "" : "Content-Type: text/xml; charset=UTF-8\r\nSOAPAction: \"\"\r\nContent-Length: " + body.length + "\r\n")
					+ "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			c.getOutputStream().write(body);
			// The handler must run under the Administrator session on this thread, so the session
			// is set after the bytes are written and before the state reads them.
			asAdministrator();
			// HTTPState wraps the accepted side; readHeader must come before process so the
			// handler sees the parsed request line and headers.
			HTTPState state = new HTTPState(s);
			state.readHeader();
			new HTTPRootWebServicesHandler().process(state);
			// send writes status and headers, flush pushes out any buffered body, and
			// shutdownOutput gives the client an end of stream, so readAllBytes below returns
			// instead of waiting.
			state.getResponse().send();
			state.getResponseOutputStream().flush();
			s.shutdownOutput();
			// Reads the client side: the code from the parsed response header, the rest of the
			// stream as the UTF-8 body, returned as a pair such as 200 and the response envelope.
			HttpInputStream in = new HttpInputStream(c.getInputStream());
			HttpHeader h = new HttpHeader(HttpHeader.RESPONSE);
			h.read(in);
			return new String[] {String.valueOf(h.getResponseCode()), new String(in.readAllBytes(), StandardCharsets.UTF_8)};
		}
	}

	/**
	 * Three requests on the in-thread handler: hello with name Ann must answer Hello, Ann in
	 * helloResponse; greet with the list names must answer greetings only; a GET with ?wsdl must
	 * answer the WSDL listing operation hello.
	 */
	@Test
	void descriptorOperationAnswersASOAPRequestAndTheDescriptorServesItsWSDL() throws Exception {
		String[] r = request("/ws/svctest:greeter/greeterPort", "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soapenv:Body><g:hello xmlns:g=\"urn:greeter\"><name>Ann</name></g:hello></soapenv:Body></soapenv:Envelope>");
		// Each assertion passes the body as its message, so a failing status shows what the server
		// said.
		assertEquals("200", r[0], r[1]);
		assertTrue(r[1].contains("helloResponse") && r[1].contains("<greeting>Hello, Ann</greeting>"), r[1]);
		// the response holds the output signature's fields only, not the rest of the pipeline
		r = request("/ws/svctest:greeter/greeterPort", "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soapenv:Body><g:greet xmlns:g=\"urn:greeter\"><names>Al</names></g:greet></soapenv:Body></soapenv:Envelope>");
		assertTrue(r[1].contains("<greetings>Hello, Al</greetings>") && !r[1].contains("names") && !r[1].contains("done"), r[1]);
		// A null envelope makes request send a GET.
		r = request("/ws/svctest:greeter?wsdl", null);
		assertEquals("200", r[0], r[1]);
		assertTrue(r[1].contains("definitions") && r[1].contains("<wsdl:operation name=\"hello\""), r[1]);
	}

	/**
	 * A provider descriptor is deployed as its package loads and taken out as it unloads: the ws
	 * directive's list shows one that no request asked for, until its package is disabled.
	 */
	@Test
	void serviceListShowsTheProviderDescriptorsFromTheStart() throws Exception {
		// An empty but non-null message still makes a POST with Content-Length 0; each deployed
		// descriptor appears as link text, hence the check for >name</a>.
		String[] r = send("/ws/", "text/xml", "", null);
		assertTrue(r[1].contains(">svctest:listed</a>"), r[0] + r[1]);
		StartedServer.asAdministrator();
		// SvcList stays disabled for the rest of the run; no other test looks for svctest:listed.
		StartedServer.invoke("wm.server.packages:packageDisable", "package", "SvcList");
		r = send("/ws/", "text/xml", "", null);
		assertFalse(r[1].contains(">svctest:listed</a>"), r[0] + r[1]);
	}

	/**
	 * Provider descriptors of one local name in other folders are served, listed and taken out
	 * each under its own full name: svctwin:greeter loads beside svctest:greeter and goes again.
	 */
	@Test
	void descriptorsOfOneLocalNameAreServedEachUnderItsFullName() throws Exception {
		StartedServer.asAdministrator();
		// Enabling SvcTwin loads svctwin:greeter beside svctest:greeter, and both full names must
		// be listed.
		StartedServer.invoke("wm.server.packages:packageEnable", "package", "SvcTwin");
		String[] r = send("/ws/", "text/xml", "", null);
		assertTrue(r[1].contains(">svctest:greeter</a>") && r[1].contains(">svctwin:greeter</a>"), r[0] + r[1]);
		// svctwin:greeter has no hello, so the greeting proves the path still reaches the SvcTest
		// descriptor.
		r = post("/ws/svctest:greeter/greeterPort", "", "<g:hello xmlns:g=\"urn:greeter\"><name>Ann</name></g:hello>");
		assertTrue(r[1].contains("<greeting>Hello, Ann</greeting>"), r[0] + r[1]);
		// Disabling takes svctwin:greeter out again and leaves SvcTwin disabled as it was at
		// start.
		StartedServer.invoke("wm.server.packages:packageDisable", "package", "SvcTwin");
		r = send("/ws/", "text/xml", "", null);
		assertTrue(r[1].contains(">svctest:greeter</a>") && !r[1].contains("svctwin"), r[0] + r[1]);
	}

	/**
	 * A provider descriptor made, saved and deleted at run time (wm.server.ns) is followed by the
	 * stack: listed once made, served as saved, and gone once deleted.
	 */
	@Test
	void descriptorSavedOrDeletedAtRunTimeIsFollowedByTheStack() throws Exception {
		StartedServer.asAdministrator();
		// node_nsName and node_pkg tell makeNode where to create the node; the binder lists greet
		// only while the operations map both hello and greet.
		Values wsd = new Values(new Object[][] {{"node_nsName", "svctest:made"}, {"node_pkg", "SvcTest"}, {"node_type", "webServiceDescriptor"},
			{"inbound", "true"}, {"serviceName", "{urn:greeter}greeter"}, {"binders", new IData[] {IDataFactory.create(new Object[][] {
				{"bindingName", "greeterBinding"}, {"portTypeName", "greeterPortType"}, {"transportType", "HTTP"}, {"operationNames", new String[] {"greet"}}})}},
			{"operations", new IData[] {IDataFactory.create(new Object[][] {{"operationName", "hello"}, {"serviceName", "svctest.util:hello"}}),
				IDataFactory.create(new Object[][] {{"operationName", "greet"}, {"serviceName", "svctest.flows:greet"}})}}});
		// Service.doInvoke runs makeNode in this thread under the Administrator session set above.
		Service.doInvoke(NSName.create("wm.server.ns:makeNode"), wsd);
		String[] r = send("/ws/", "text/xml", "", null);
		assertTrue(r[1].contains(">svctest:made</a>"), r[0] + r[1]);
		// hello answers while the saved operations still include it.
		r = post("/ws/svctest:made/greeterPort", "", "<g:hello xmlns:g=\"urn:greeter\"><name>Ann</name></g:hello>");
		assertTrue(r[1].contains("<greeting>Hello, Ann</greeting>"), r[0] + r[1]);
		// The same map with the operations narrowed to greet; putNode saves it over the node made
		// above.
		wsd.put("operations", new IData[] {IDataFactory.create(new Object[][] {{"operationName", "greet"}, {"serviceName", "svctest.flows:greet"}})});
		Service.doInvoke(NSName.create("wm.server.ns:putNode"), wsd);
		// Once saved, hello no longer yields the greeting, so the stack serves the saved
		// descriptor rather than keeping the first one.
		r = post("/ws/svctest:made/greeterPort", "", "<g:hello xmlns:g=\"urn:greeter\"><name>Ann</name></g:hello>");
		assertFalse(r[1].contains("Hello, Ann"), r[0] + r[1]);
		// deleteNode by name must take the descriptor out of the list; the test leaves nothing
		// else behind.
		StartedServer.invoke("wm.server.ns:deleteNode", "node_nsName", "svctest:made");
		r = send("/ws/", "text/xml", "", null);
		assertFalse(r[1].contains("svctest:made"), r[0] + r[1]);
	}

	/** Posts the body in an envelope with the SOAPAction to the server's port as an Administrator session; returns status and body. */
	static String[] post(String path, String action, String body) throws Exception {
		// Always wraps the body in a SOAP 1.1 envelope and posts it as text/xml, so SOAP 1.2
		// requests go through send directly.
		return send(path, "text/xml", action, "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>" + body
				+ "</soapenv:Body></soapenv:Envelope>");
	}

	/** Posts the message as it is with the content type, as post does (a GET without a body for a null message). */
	static String[] send(String path, String type, String action, String message) throws Exception {
		// Sends no Accept header.
		return send(path, type, null, action, message);
	}

	/** As send, with the Accept header when one is given. */
	static String[] send(String path, String type, String accept, String action, String message) throws Exception {
		// A null message becomes an empty body and switches the request line to GET; an empty
		// string still makes a POST with Content-Length 0, which the empty-request tests rely on.
		byte[] b = (message == null ? "" : message).getBytes(StandardCharsets.UTF_8);
		// Each call makes a fresh http session for Administrator and sends its ssnid cookie plus
		// Basic credentials, and always sends Content-Type and SOAPAction, on a GET too. The body
		// bytes are turned back into chars as ISO-8859-1, one char per UTF-8 byte. The tests read
		// r[0] as starting with the status code and holding the response's header lines, and r[1]
		// as the body.
		return HTTPServeTest.exchange(port, (message == null ? "GET " : "POST ") + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nCookie: ssnid="
				+ StateManager.createContext("http", UserManager.getUser("Administrator")).getSessionID() + (accept == null ? "" : "\r\nAccept: " + accept)
				+ "\r\nAuthorization: Basic " + Base64.getEncoder().encodeToString("Administrator:manage".getBytes(StandardCharsets.UTF_8))
				+ "\r\nContent-Type: " + type + "; charset=UTF-8\r\nSOAPAction: \"" + action + "\"\r\nContent-Length: " + b.length + "\r\n\r\n"
				+ new String(b, StandardCharsets.ISO_8859_1));
	}

	/**
	 * /soap/rpc runs the service named by the body element (namespace svctest.util, local name
	 * hello), while /soap runs the service in SOAPAction with the whole envelope; echo must return
	 * the body element as it came.
	 */
	@Test
	void soapDirectiveRunsTheRPCAndEnvelopeProcessors() throws Exception {
		String[] r = post("/soap/rpc", "", "<u:hello xmlns:u=\"svctest.util\"><name>Bo</name></u:hello>");
		assertTrue(r[0].startsWith("200 ") && r[1].contains("helloResponse xmlns:ser-root=\"svctest.util\"")
				&& r[1].contains("<greeting>Hello, Bo</greeting>"), r[0] + r[1]);
		r = post("/soap", "svctest.util:echo", "<e:ping xmlns:e=\"urn:echo\">hi</e:ping>");
		assertTrue(r[0].startsWith("200 ") && r[1].contains("<e:ping xmlns:e=\"urn:echo\">hi</e:ping>"), r[0] + r[1]);
		// a failure answers a SOAP fault: Client for an unknown service, Server for a service error
		r = post("/soap/rpc", "", "<u:nothing xmlns:u=\"svctest.util\"/>");
		assertTrue(r[0].startsWith("404 ") && r[1].contains("<faultcode>SOAP-ENV:Client</faultcode>"), r[0] + r[1]);
		// hello receives an e:ping body, finds no name and fails; that service error is a 500
		// Server fault that carries its message.
		r = post("/soap", "svctest.util:hello", "<e:ping xmlns:e=\"urn:echo\">hi</e:ping>");
		assertTrue(r[0].startsWith("500 ") && r[1].contains("<faultcode>SOAP-ENV:Server</faultcode>") && r[1].contains("no name"), r[0] + r[1]);
		// watt.server.SOAP.validateSOAPMessage (true): a message that is not an envelope is refused
		r = send("/soap/rpc", "text/xml", "", "<u:hello xmlns:u=\"svctest.util\"><name>Bo</name></u:hello>");
		assertTrue(r[1].contains("Unknown SOAP envelope namespace: svctest.util"), r[0] + r[1]);
		// the service a processor runs is the top one of the SOAP request: its HTTP methods hold
		r = post("/soap", "svctest.util:counted", "<e:ping xmlns:e=\"urn:echo\">hi</e:ping>");
		assertTrue(r[0].startsWith("405 ") && r[1].contains("<faultcode>SOAP-ENV:Client</faultcode>"), r[0] + r[1]);
	}

	/**
	 * An unknown processor and a service the RPC processor runs that refuses the request's HTTP
	 * method are answered with SOAP faults, and a SOAP 1.2 request is answered, reply or fault,
	 * in SOAP 1.2 with its content type.
	 */
	@Test
	void soapDirectiveAnswersErrorsAsFaultsInTheRequestsVersion() throws Exception {
		// An unknown processor name after /soap gets a 404 with a Client fault, just as an unknown
		// service does.
		String[] r = post("/soap/nosuch", "", "<e:ping xmlns:e=\"urn:echo\">hi</e:ping>");
		assertTrue(r[0].startsWith("404 ") && r[1].contains("<faultcode>SOAP-ENV:Client</faultcode>"), r[0] + r[1]);
		// The RPC processor resolves counted from the element name and refuses the POST with a
		// 405.
		r = post("/soap/rpc", "", "<u:counted xmlns:u=\"svctest.util\"/>");
		assertTrue(r[0].startsWith("405 ") && r[1].contains("<faultcode>SOAP-ENV:Client</faultcode>"), r[0] + r[1]);
		// The SOAP 1.2 envelope namespace; the reply's Content-Type, found in r[0], must echo
		// application/soap+xml.
		String env12 = "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Body>";
		r = send("/soap/rpc", "application/soap+xml", "", env12 + "<u:hello xmlns:u=\"svctest.util\"><name>Bo</name></u:hello></env:Body></env:Envelope>");
		assertTrue(r[0].startsWith("200 ") && r[0].contains("application/soap+xml") && r[1].contains("http://www.w3.org/2003/05/soap-envelope")
				&& r[1].contains("<greeting>Hello, Bo</greeting>"), r[0] + r[1]);
		r = send("/soap/rpc", "application/soap+xml", "", env12 + "<u:nothing xmlns:u=\"svctest.util\"/></env:Body></env:Envelope>");
		// A SOAP 1.2 fault gives its code as env:Sender inside env:Value, where SOAP 1.1 would use
		// a Client faultcode.
		assertTrue(r[0].startsWith("404 ") && r[0].contains("application/soap+xml") && r[1].contains("<env:Value>env:Sender</env:Value>"), r[0] + r[1]);
	}

	/** An empty SOAP request, a POST without a body (SOAP 1.1 or 1.2) or a GET, is answered with a SOAP fault of its version. */
	@Test
	void soapDirectiveAnswersAnEmptyRequestWithAFault() throws Exception {
		// An empty POST and a GET as text/xml both carry no envelope; both must get a SOAP 1.1
		// Server fault saying the version cannot be determined.
		for (String[] r : new String[][] {send("/soap/rpc", "text/xml", "", ""), send("/soap/rpc", "text/xml", "", null)}) {
			assertTrue(r[0].startsWith("500 ") && r[1].contains("<faultcode>SOAP-ENV:Server</faultcode>")
					&& r[1].contains("Unable to determine the SOAP version"), r[0] + r[1]);
		}
		// An empty POST as application/soap+xml gets a SOAP 1.2 Receiver fault of that type, so
		// the content type alone sets the version here.
		String[] r = send("/soap/rpc", "application/soap+xml", "", "");
		assertTrue(r[0].startsWith("500 ") && r[0].contains("application/soap+xml") && r[1].contains("<env:Value>env:Receiver</env:Value>"), r[0] + r[1]);
	}

	/** A SOAP client's Accept header (its version's type and multipart/related) is answered in SOAP of the request's version, reply or fault. */
	@Test
	void soapDirectiveAnswersInSOAPWhateverTheAcceptHeader() throws Exception {
		// Each Accept header lists the version's own type and multipart/related; the reply must
		// still be plain SOAP of the request's version with that type.
		String hello = "<u:hello xmlns:u=\"svctest.util\"><name>Bo</name></u:hello>";
		String[] r = send("/soap/rpc", "text/xml", "text/xml, multipart/related", "",
				"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>" + hello + "</soapenv:Body></soapenv:Envelope>");
		assertTrue(r[0].startsWith("200 ") && r[0].contains("text/xml") && r[1].contains("<greeting>Hello, Bo</greeting>"), r[0] + r[1]);
		String env12 = "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Body>";
		r = send("/soap/rpc", "application/soap+xml", "application/soap+xml, multipart/related", "", env12 + hello + "</env:Body></env:Envelope>");
		assertTrue(r[0].startsWith("200 ") && r[0].contains("application/soap+xml") && r[1].contains("<greeting>Hello, Bo</greeting>"), r[0] + r[1]);
		// An empty SOAP 1.2 request with the same Accept header still gets the 1.2 Receiver fault
		// and type.
		r = send("/soap/rpc", "application/soap+xml", "application/soap+xml, multipart/related", "", "");
		assertTrue(r[0].startsWith("500 ") && r[0].contains("application/soap+xml") && r[1].contains("<env:Value>env:Receiver</env:Value>"), r[0] + r[1]);
	}

	/**
	 * The descriptor's WSDL fetched over HTTP from the server's port makes a consumer
	 * (wm.server.ws:wsdl2wsd), whose connector services call the descriptor on that port: a list
	 * goes and comes back as a list, and the provider's fault fails the connector.
	 */
	@Test
	void consumerOfTheServedWSDLCallsTheProviderOverHTTP() throws Exception {
		// The unaltered WSDL's location names greeterBinding_Port on the server's port, so this
		// consumer calls back into the running server.
		asAdministrator();
		String wsdl = consumer("greeter", "", "");
		assertTrue(wsdl.contains("location=\"http://127.0.0.1:" + port + "/ws/svctest:greeter/greeterBinding_Port\""), wsdl);
		// The connector's own requests to the server need a session too: an HttpContext carrying
		// the ssnid cookie is stored as http-ctx in this thread's session for the connector to
		// present.
		String ssnid = StateManager.createContext("http", UserManager.getUser("Administrator")).getSessionID();
		HttpContext session = new HttpContext();
		session.setRequestHeader("Cookie", "ssnid=" + ssnid);
		InvokeState.getCurrentState().getSession().put("http-ctx", session);

		// names Ann and Bob must come back as the greetings Hello, Ann and Hello, Bob, in that
		// order.
		IDataMap out = StartedServer.invoke("svctest.client.greeter_.connectors:greeterPortType_greet",
				"greet", new IDataMap("names", new String[] {"Ann", "Bob"}).getIData());
		assertArrayEquals(new String[] {"Hello, Ann", "Hello, Bob"}, (String[]) new IDataMap(out.getAsIData("greetResponse")).get("greetings"));
		// a consumer endpoint alias of the binder's port alias (DEFAULT, as it names none) takes the place of the WSDL's address,
		// its user goes on the request as its authentication type says
		consumer("moved", "http://127.0.0.1:" + port + "/", "http://127.0.0.1:1/");
		// The moved consumer's address points at port 1, where nothing is expected to listen, so
		// the answer can only come from the host and port of the alias; seen[2] will hold the
		// Authorization the partner got.
		String[] seen = new String[3];
		HttpServer partner = answering("<g:greetResponse xmlns:g=\"urn:greeter\"><greetings>Hi, Cy</greetings></g:greetResponse>", seen);
		// The alias carries the partner's host and port, user joe with joe-pw, and authType basic.
		alias(new WSEndpoint.HTTPTransportInfo(IDataFactory.create(new Object[][] {{"host", "127.0.0.1"}, {"port",
				String.valueOf(partner.getAddress().getPort())}, {"user", "joe"}, {"password", "joe-pw"}, {"authType", "basic"}})), new Object[0][]);
		try {
			out = StartedServer.invoke("svctest.client.moved_.connectors:greeterPortType_greet", "greet", new IDataMap("names", new String[] {"Cy"}).getIData());
			assertArrayEquals(new String[] {"Hi, Cy"}, (String[]) new IDataMap(out.getAsIData("greetResponse")).get("greetings"));
			// The partner must have received Basic credentials of joe and joe-pw.
			assertEquals("Basic " + Base64.getEncoder().encodeToString("joe:joe-pw".getBytes(StandardCharsets.UTF_8)), seen[2]);
			// the store keeps the password out after the call, so a save writes none
			assertEquals(null, WSEndpointManager.current().getEndpoint("DEFAULT", WSEndpoint.CONSUMER, TransportInfo.HTTP).getTransportInfo().getPassword());
		} finally {
			partner.stop(0);
			// The alias is deleted even on failure, so later tests start without DEFAULT.
			WSEndpointManagerHelper.deleteEndpoint(WSEndpointManager.current(), "DEFAULT", WSEndpoint.WSEndpointAliasType.CONSUMER, TransportInfo.HTTP);
		}
		// this call too presents the Administrator session: a request without one needs a licence seat
		InvokeState.getCurrentState().getSession().put("http-ctx", session);
		// hello with no input makes the provider fail with no name, and the connector raises that
		// fault as a ServiceException.
		ServiceException fault = assertThrows(ServiceException.class,
				() -> StartedServer.invoke("svctest.client.greeter_.connectors:greeterPortType_hello"));
		assertTrue(fault.getMessage().contains("no name"), fault.getMessage());
	}

	/**
	 * A consumer of the descriptor's WSDL with only a SOAP 1.2 binding calls in SOAP 1.2, which
	 * the provider answers (through a relay that notes the request's content type and adds the
	 * Administrator session).
	 */
	@Test
	void consumerOfASOAP12BindingCallsInSOAP12() throws Exception {
		asAdministrator();
		// Holds the last content type the relay saw, without parameters: application/soap+xml;
		// charset=UTF-8 becomes application/soap+xml.
		String[] type = new String[1];
		HttpServer relay = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		relay.createContext("/", x -> {
			type[0] = x.getRequestHeaders().getFirst("Content-Type").split(";")[0];
			String[] r;
			try {
				// Forwards the request to the server through send, which adds the Administrator
				// session and Basic credentials; an empty SOAPAction goes on whatever the client
				// sent.
				r = send(x.getRequestURI().toString(), type[0], "", new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new IOException(e);
			}
			byte[] out = r[1].getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().add("Content-Type", type[0] + "; charset=UTF-8");
			// The first three chars of r[0] are the status code, for example 200 from a head
			// starting with 200; the reply goes back with the request's own content type.
			x.sendResponseHeaders(Integer.parseInt(r[0].substring(0, 3)), out.length);
			x.getResponseBody().write(out);
			x.close();
		});
		relay.start();
		try {
			// Rewrites the address to the relay, and swaps the WSDL SOAP binding namespace for the
			// SOAP 1.2 one, so the consumer is built on a SOAP 1.2 binding.
			consumer("soap12", "http://127.0.0.1:" + port + "/", "http://127.0.0.1:" + relay.getAddress().getPort() + "/",
					"http://schemas.xmlsoap.org/wsdl/soap/", "http://schemas.xmlsoap.org/wsdl/soap12/");
			IDataMap out = StartedServer.invoke("svctest.client.soap12_.connectors:greeterPortType_greet",
					"greet", new IDataMap("names", new String[] {"Ann"}).getIData());
			assertArrayEquals(new String[] {"Hello, Ann"}, (String[]) new IDataMap(out.getAsIData("greetResponse")).get("greetings"));
			// Proves the connector posted as application/soap+xml, not text/xml.
			assertEquals("application/soap+xml", type[0]);
		} finally {
			relay.stop(0);
		}
	}

	/** A consumer of an RPC/literal WSDL sends its parts inside the operation's element and reads the parts of the response's element. */
	@Test
	void consumerOfAnRPCBindingWrapsItsPartsInTheOperation() throws Exception {
		asAdministrator();
		// An rpc style binding with literal bodies in namespace svctest.util: the operation
		// element hello in that namespace is what /soap/rpc resolves to svctest.util:hello, and
		// the address points at that processor on the server's port.
		String wsdl = "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:t=\"urn:rpc\" targetNamespace=\"urn:rpc\">"
				+ "<message name=\"in\"><part name=\"name\" type=\"xsd:string\"/></message>"
				+ "<message name=\"out\"><part name=\"greeting\" type=\"xsd:string\"/></message>"
				+ "<portType name=\"util\"><operation name=\"hello\"><input message=\"t:in\"/><output message=\"t:out\"/></operation></portType>"
				+ "<binding name=\"utilBinding\" type=\"t:util\"><soap:binding style=\"rpc\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>"
				+ "<operation name=\"hello\"><soap:operation soapAction=\"\"/><input><soap:body use=\"literal\" namespace=\"svctest.util\"/></input>"
				+ "<output><soap:body use=\"literal\" namespace=\"svctest.util\"/></output></operation></binding>"
				+ "<service name=\"rpc\"><port name=\"utilPort\" binding=\"t:utilBinding\">"
				+ "<soap:address location=\"http://127.0.0.1:" + port + "/soap/rpc\"/></port></service></definitions>";
		// The WSDL goes as an inline source under the uri rpc.wsdl, so nothing is fetched over
		// HTTP.
		StartedServer.invoke("wm.server.ws:wsdl2wsd", "node_pkg", "SvcTest", "node_nsName", "svctest.client:rpc",
				"wsdlSources", new IData[] {IDataFactory.create(new Object[][] {{"uri", "rpc.wsdl"}, {"source", wsdl}})});
		HttpContext session = new HttpContext();
		session.setRequestHeader("Cookie", "ssnid=" + StateManager.createContext("http", UserManager.getUser("Administrator")).getSessionID());
		InvokeState.getCurrentState().getSession().put("http-ctx", session);
		// name Sam goes as a part inside hello, and greeting is read from the response element,
		// giving Hello, Sam.
		assertEquals("Hello, Sam", StartedServer.invoke("svctest.client.rpc_.connectors:util_hello", "name", "Sam").get("greeting"));
	}

	/**
	 * Makes the consumer svctest.client:name of the descriptor's WSDL, fetched over HTTP from the
	 * server's port, in which each from is replaced by the to after it; returns the WSDL.
	 */
	static String consumer(String name, String... fromTo) throws Exception {
		// no licence key ships: the requests to the server present an Administrator session
		String url = "http://127.0.0.1:" + port + "/ws/svctest:greeter?wsdl";
		// A plain URLConnection to the server's port, carrying a fresh Administrator session
		// cookie.
		URLConnection c = new URL(url).openConnection();
		c.setRequestProperty("Cookie", "ssnid=" + StateManager.createContext("http", UserManager.getUser("Administrator")).getSessionID());
		String wsdl = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		String source = wsdl;
		// fromTo is read in pairs, each from replaced everywhere by the to after it, in order:
		// consumer("moved", A, B) turns every A into B. An odd count makes the last from index
		// past the array's end.
		for (int i = 0; i < fromTo.length; i += 2) {
			source = source.replace(fromTo[i], fromTo[i + 1]);
		}
		// The node is created as svctest.client:name in SvcTest, and its connectors are then
		// called under svctest.client.name_.connectors; the uri keeps the real URL while the
		// source is the rewritten text.
		StartedServer.invoke("wm.server.ws:wsdl2wsd", "node_pkg", "SvcTest", "node_nsName", "svctest.client:" + name,
				"wsdlSources", new IData[] {IDataFactory.create(new Object[][] {{"uri", url}, {"source", source}})});
		// Returns the WSDL as served, before any replacement, so callers can check the server's
		// real location.
		return wsdl;
	}

	/** Adds the consumer endpoint alias DEFAULT of the transport settings and message settings given. */
	static void alias(TransportInfo transport, Object[][] message) throws Exception {
		// The alias is always named DEFAULT, of type CONSUMER, with an empty description; every
		// test that calls this deletes DEFAULT for its transport afterwards.
		WSEndpointManagerFacade.addEndpoint("DEFAULT", null, "", WSEndpoint.WSEndpointAliasType.CONSUMER, transport,
				new WSEndpoint.MessageInfo(IDataFactory.create(message), WSEndpoint.WSEndpointAliasType.CONSUMER), null, null, null);
	}

	/** A consumer endpoint alias that names a user but no host and port leaves the WSDL's address. */
	@Test
	void consumerAliasWithoutHostCallsTheWSDLsAddress() throws Exception {
		asAdministrator();
		String[] seen = new String[3];
		// Here the WSDL itself is rewritten to the partner's port, so the call succeeds only if
		// the alias, with a user and password but no host or port, leaves that address in place.
		HttpServer partner = answering("<g:greetResponse xmlns:g=\"urn:greeter\"><greetings>Hi, Al</greetings></g:greetResponse>", seen);
		try {
			consumer("kept", "http://127.0.0.1:" + port + "/", "http://127.0.0.1:" + partner.getAddress().getPort() + "/");
			alias(new WSEndpoint.HTTPTransportInfo(IDataFactory.create(new Object[][] {{"user", "joe"}, {"password", "joe-pw"}})), new Object[0][]);
			IDataMap out = StartedServer.invoke("svctest.client.kept_.connectors:greeterPortType_greet", "greet",
					new IDataMap("names", new String[] {"Al"}).getIData());
			assertArrayEquals(new String[] {"Hi, Al"}, (String[]) new IDataMap(out.getAsIData("greetResponse")).get("greetings"));
		} finally {
			partner.stop(0);
			WSEndpointManagerHelper.deleteEndpoint(WSEndpointManager.current(), "DEFAULT", WSEndpoint.WSEndpointAliasType.CONSUMER, TransportInfo.HTTP);
		}
	}

	/**
	 * A consumer's connector goes through the proxy alias of its endpoint alias, and over HTTPS
	 * presents the client key of the alias's key store and key aliases and checks the server by the
	 * trust store alias of its message settings.
	 */
	@Test
	void consumerUsesTheProxyClientKeyAndTrustStoreOfItsEndpointAlias() throws Exception {
		// The proxy is an answering server that gives every request the Hi, Di envelope, so that
		// reply proves the call went through it.
		asAdministrator();
		String[] seen = new String[3];
		HttpServer proxy = answering("<g:greetResponse xmlns:g=\"urn:greeter\"><greetings>Hi, Di</greetings></g:greetResponse>", seen);
		// Writes proxy.cnf in the conf directory with the proxy alias near; the file stays for
		// later tests, and the sender test writes its own.
		new IDataXMLCoder().writeToFile(new File(Server.getConfDir(), "proxy.cnf"), IDataFactory.create(
				new Object[][] {{"near", IDataFactory.create(new Object[][] {{"host", "127.0.0.1"}, {"port", String.valueOf(
					proxy.getAddress().getPort())}, {"protocol", "HTTP"}})}}));
		// A TLS server with its key material under tmp/alias, made before the try so the finally
		// can stop it.
		HttpsServer tls = StartedServer.tlsServer(Files.createDirectories(tmp.resolve("alias")));
		try {
			consumer("proxied", "http://127.0.0.1:" + port + "/", "http://127.0.0.1:1/");
			// partner.invalid never resolves, so only the proxy alias near can carry this call.
			alias(new WSEndpoint.HTTPTransportInfo(IDataFactory.create(new Object[][] {{"host", "partner.invalid"}, {"port", "80"},
				{"proxyAlias", "near"}})), new Object[0][]);
			IDataMap out = StartedServer.invoke("svctest.client.proxied_.connectors:greeterPortType_greet", "greet",
					new IDataMap("names", new String[] {"Di"}).getIData());
			assertArrayEquals(new String[] {"Hi, Di"}, (String[]) new IDataMap(out.getAsIData("greetResponse")).get("greetings"));
			// The secured consumer's WSDL names https on port 1; the HTTPS alias below supplies
			// the TLS server's real port.
			consumer("secured", "http://127.0.0.1:" + port + "/", "https://127.0.0.1:1/");
			// keyStoreAlias tlsClient and keyAlias cli pick the client key, while trustStoreAlias
			// tlsServer, given in the message settings, checks the server.
			alias(new WSEndpoint.HTTPSTransportInfo(IDataFactory.create(new Object[][] {{"host", "127.0.0.1"}, {"port",
				String.valueOf(tls.getAddress().getPort())}, {"keyStoreAlias", "tlsClient"}, {"keyAlias", "cli"}})),
				new Object[][] {{"trustStoreAlias", "tlsServer"}});
			out = StartedServer.invoke("svctest.client.secured_.connectors:greeterPortType_greet", "greet",
					new IDataMap("names", new String[] {"Di"}).getIData());
			// who is expected to be the subject CN=client that the TLS server saw, showing that
			// the client key was presented.
			assertEquals("CN=client", out.get("who"));
		} finally {
			proxy.stop(0);
			tls.stop(0);
			// Both an HTTP and an HTTPS DEFAULT alias were added, so both are deleted.
			for (TransportInfo.TransportType type : List.of(TransportInfo.HTTP, TransportInfo.HTTPS)) {
				WSEndpointManagerHelper.deleteEndpoint(WSEndpointManager.current(), "DEFAULT", WSEndpoint.WSEndpointAliasType.CONSUMER, type);
			}
		}
	}

	/**
	 * A consumer's connector through an endpoint alias of authentication type digest answers the
	 * server's Digest challenge (MD5, qop auth); of type NTLM, it answers NTLM's challenge (type 1,
	 * then type 3 on the type 2 message) with the alias's user.
	 */
	@Test
	void consumerAnswersTheChallengeOfItsAliasAuthenticationType() throws Exception {
		asAdministrator();
		// seen gets one note per request the guard receives; offer[0] is the challenge the guard
		// sends, and it changes from Digest to NTLM between the loop's passes.
		List<String> seen = new ArrayList<>();
		String[] offer = {DIGEST};
		HttpServer guard = guard(seen, offer);
		try {
			consumer("guarded", "http://127.0.0.1:" + port + "/", "http://127.0.0.1:1/");
			// Each pass adds DEFAULT with authType digest and then NTLM, calls greet, expects the
			// guard's greetings in, and deletes the alias before the next pass adds it again.
			for (String type : new String[] {"digest", "NTLM"}) {
				alias(new WSEndpoint.HTTPTransportInfo(IDataFactory.create(new Object[][] {{"host", "127.0.0.1"}, {"port",
					String.valueOf(guard.getAddress().getPort())}, {"user", "joe"}, {"password", "joe-pw"}, {"authType", type}})), new Object[0][]);
				IDataMap out = StartedServer.invoke("svctest.client.guarded_.connectors:greeterPortType_greet", "greet",
						new IDataMap("names", new String[] {"Ed"}).getIData());
				assertArrayEquals(new String[] {"in"}, (String[]) new IDataMap(out.getAsIData("greetResponse")).get("greetings"));
				WSEndpointManagerHelper.deleteEndpoint(WSEndpointManager.current(), "DEFAULT", WSEndpoint.WSEndpointAliasType.CONSUMER,
						TransportInfo.HTTP);
				// From here on the guard challenges in NTLM.
				offer[0] = "NTLM";
			}
			// each first request goes without credentials; NTLM's type 1 message gets the type 2 challenge
			assertEquals(List.of("null0", "Digest0", "null0", "NTLM1", "NTLM3"), seen);
		} finally {
			guard.stop(0);
		}
	}

	/** The guard's Digest challenge. */
	static final String DIGEST = "Digest realm=\"r\", nonce=\"n1\", qop=\"auth\"";

	/**
	 * A loopback HTTP server that lets in joe with joe-pw (or the password offer[1], where given; an
	 * NTLM type 3 of joe only while that is joe-pw): a request without a right Digest answer
	 * (qop auth, by an algorithm offered) or NTLM type 3 message of joe gets the challenges of
	 * offer[0], a header each line (NTLM's type 1
	 * message gets the type 2 one; type 3 is right only on the type 1 message's connection), a right
	 * one an envelope (on /old a redirect to /p); notes each request's scheme and NTLM message type in seen.
	 */
	static HttpServer guard(List<? super String> seen, String[] offer) throws IOException {
		// A 48-byte type 2 message: the NTLMSSP signature, then message type 2 at offset 8, the
		// offset the handler reads from every incoming NTLM message; the rest stays zero apart
		// from byte 20.
		byte[] type2 = new byte[48];
		System.arraycopy("NTLMSSP\0".getBytes(StandardCharsets.ISO_8859_1), 0, type2, 0, 8);
		type2[8] = 2;
		type2[20] = 1;
		// Port 0 picks a free loopback port; a backlog of 0 leaves the default.
		HttpServer guard = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Remembers the remote address, host and port, of the last type 1 message, so a type 3
		// counts only from that same connection.
		InetSocketAddress[] type1From = new InetSocketAddress[1];
		guard.createContext("/", x -> {
			// The request body is drained before any answer is sent.
			x.getRequestBody().readAllBytes();
			// String.valueOf turns a missing Authorization into the text null, so a bare request
			// is noted as null0.
			String a = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
			Map<String, String> d = new HashMap<>();
			// Collects each name=value pair, quoted or not, of a Digest answer: username="joe",
			// nc=00000001 yields username to joe and nc to 00000001.
			Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)").matcher(a);
			while (m.find()) {
				d.put(m.group(1), m.group(2));
			}
			// A non-NTLM header gets a zeroed 9-byte array, so ntlm[8] reads 0; an NTLM header is
			// decoded, and its byte 8 is the message type.
			byte[] ntlm = a.startsWith("NTLM ") ? Base64.getDecoder().decode(a.substring(5)) : new byte[9];
			// offer[1], where given, is the password the guard wants now; tests change it after a
			// call so that the same credentials are refused.
			String pw = offer.length > 1 ? offer[1] : "joe-pw";
			// Notes the scheme plus the message type: null0 for none, Digest0, NTLM1 or NTLM3.
			seen.add(a.split(" ")[0] + ntlm[8]);
			// Updated before the check, so a type 1 makes its connection the only one whose type 3
			// is accepted.
			type1From[0] = ntlm[8] == 1 ? x.getRemoteAddress() : type1From[0];
			// A request gets in with a Digest whose response equals the one digest computes for
			// the offered challenge, the password and the request method. It also gets in with a
			// type 3 that names joe in UTF-16LE, while the wanted password is joe-pw, on type 1's
			// connection. Every other request is challenged.
			if (!(a.startsWith("Digest ") && d.get("response").equals(digest(offer[0], d, pw, x.getRequestMethod()))
					|| ntlm[8] == 3 && "joe-pw".equals(pw) && new String(ntlm, StandardCharsets.UTF_16LE).contains("joe")
					&& x.getRemoteAddress().equals(type1From[0]))) {
				// A type 1 message gets the type 2 message as its challenge; otherwise each line
				// of offer[0] becomes its own WWW-Authenticate header, so SHA-256, a newline and a
				// second Digest challenge give two headers.
				for (String c : (ntlm[8] == 1 ? "NTLM " + Base64.getEncoder().encodeToString(type2) : offer[0]).split("\n")) {
					x.getResponseHeaders().add("WWW-Authenticate", c);
				}
				// A length of -1 sends the 401 with no body.
				x.sendResponseHeaders(401, -1);
				x.close();
				return;
			}
			// A request let in at /old is redirected by a 302 to /p, where it is challenged again.
			if (x.getRequestURI().getPath().equals("/old")) {
				x.getResponseHeaders().add("Location", "/p");
				x.sendResponseHeaders(302, -1);
				x.close();
				return;
			}
			// Any other request let in gets the greetings in envelope.
			envelope(x, "<g:greetResponse xmlns:g=\"urn:greeter\"><greetings>in</greetings></g:greetResponse>");
		});
		guard.start();
		return guard;
	}

	/**
	 * The response of a right Digest answer (qop auth, of joe with the password, realm r, nonce n1)
	 * with the fields d, made by the algorithm the answer names (MD5 where none), which one of the
	 * challenges offered (one a line) must name; null when none names it.
	 */
	static String digest(String offered, Map<String, String> d, String pw, String method) {
		// An answer that names no algorithm counts as MD5.
		String algorithm = d.getOrDefault("algorithm", "MD5");
		// The answer's algorithm must appear as algorithm=NAME not followed by a word char or a
		// hyphen: for offered algorithm=MD5-sess, an answer of MD5 does not match because -sess
		// follows, while an answer of MD5-sess does.
		boolean named = Pattern.compile("algorithm=" + Pattern.quote(algorithm) + "(?![\\w-])").matcher(offered).find();
		// MD5 also passes when the challenge names no algorithm at all, as DIGEST does; otherwise
		// the result is null, which never equals the answer's response.
		if (!(named || "MD5".equals(algorithm) && !offered.contains("algorithm="))) {
			return null;
		}
		try {
			// The -sess suffix is dropped for the hash itself, so MD5-sess hashes with MD5.
			MessageDigest h = MessageDigest.getInstance(algorithm.replace("-sess", ""));
			// Hashes the ISO-8859-1 bytes of a string and formats them as lowercase hex; h is
			// reused, since each digest call resets it.
			UnaryOperator<String> hex = t -> HexFormat.of().formatHex(h.digest(t.getBytes(StandardCharsets.ISO_8859_1)));
			// The first hash covers user, realm and password, with user and realm fixed to joe and
			// r.
			String ha1 = hex.apply("joe:r:" + pw);
			// For a -sess algorithm the first hash is hashed again with nonce n1 and the client's
			// cnonce.
			ha1 = algorithm.endsWith("-sess") ? hex.apply(ha1 + ":n1:" + d.get("cnonce")) : ha1;
			// The response hashes the first hash, n1, nc, cnonce, auth and the hash of method:uri;
			// for a GET of /p the inner hash covers GET:/p.
			return hex.apply(ha1 + ":n1:" + d.get("nc") + ":" + d.get("cnonce") + ":auth:" + hex.apply(method + ":" + d.get("uri")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sends a request of the method through pub.client:http to a guard for each auth type given (as
	 * joe with the password), the guard challenging in that type's scheme; answers the statuses,
	 * then the schemes and NTLM message types the guard saw.
	 */
	static List<Object> challenged(String method, String pass, String... types) throws Exception {
		// One guard serves all the types; seen collects its notes, and statuses collects
		// header.status of each call.
		asAdministrator();
		List<Object> seen = new ArrayList<>();
		List<String> statuses = new ArrayList<>();
		// Length 1, so the guard wants joe-pw whatever pass is.
		String[] offer = new String[1];
		HttpServer guard = guard(seen, offer);
		try {
			for (String type : types) {
				// NTLM gets an NTLM challenge; every other type, whether digest or Digest, gets
				// DIGEST.
				offer[0] = "NTLM".equals(type) ? type : DIGEST;
				// Sends data string x to /p?q=1 with the auth type, user joe and the pass.
				statuses.add((String) StartedServer.invoke("pub.client:http", "url", "http://127.0.0.1:" + guard.getAddress().getPort() + "/p?q=1",
						"method", method, "data", new IDataMap("string", "x"), "auth", new IDataMap("type", type, "user", "joe", "pass", pass))
						.getNested("header", "status"));
			}
		} finally {
			guard.stop(0);
		}
		// Statuses go in front of the guard's notes: challenged("post", "joe-pw", "digest",
		// "NTLM") gives 200, 200, then null0, Digest0, null0, NTLM1, NTLM3.
		seen.addAll(0, statuses);
		return seen;
	}

	/**
	 * pub.client:http with an auth of type digest or NTLM answers the server's challenge in that
	 * scheme (not with Basic credentials).
	 */
	@Test
	void httpClientAnswersTheChallengeOfItsAuthType() throws Exception {
		// Each first request goes without Authorization; Digest is answered once, and NTLM sends
		// type 1 and then type 3.
		assertEquals(List.of("200", "200", "null0", "Digest0", "null0", "NTLM1", "NTLM3"), challenged("post", "joe-pw", "digest", "NTLM"));
	}

	/** A wrong password answers the Digest challenge once: the second challenge's 401 ends the call. */
	@Test
	void aChallengeIsAnsweredOncePerRequest() throws Exception {
		// The Digest answer made with the wrong password is refused and not retried, so there are
		// two requests and a 401.
		assertEquals(List.of("401", "null0", "Digest0"), challenged("post", "wrong", "digest"));
	}

	/**
	 * Credentials the service took and, its password changed, now refuses are sent once a call, in
	 * Digest and NTLM: the refused answer ends the call with its 401.
	 */
	@Test
	void credentialsRefusedAfterAnAcceptedCallAreAnsweredOncePerCall() throws Exception {
		// One seen list runs across both guards; each guard wants joe-pw only for its first call,
		// because offer[1] turns to new-pw after that call.
		asAdministrator();
		List<Object> seen = new ArrayList<>();
		for (String type : new String[] {"digest", "NTLM"}) {
			String[] offer = {"NTLM".equals(type) ? type : DIGEST, "joe-pw"};
			HttpServer guard = guard(seen, offer);
			try {
				// get, post, post: the first call gets in (null0, Digest0, 200), and each later
				// one answers once with the old password and ends on 401 (null0, Digest0, 401);
				// NTLM gives null0, NTLM1, NTLM3 with a 200 and then a 401 twice.
				for (String method : new String[] {"get", "post", "post"}) {
					seen.add(StartedServer.invoke("pub.client:http", "url", "http://127.0.0.1:" + guard.getAddress().getPort() + "/p", "method",
							method, "auth", new IDataMap("type", type, "user", "joe", "pass", "joe-pw")).getNested("header", "status"));
					// From now on the guard checks Digest answers against new-pw, and every NTLM
					// type 3 fails because the wanted password is no longer joe-pw.
					offer[1] = "new-pw";
				}
			} finally {
				guard.stop(0);
			}
		}
		assertEquals(List.of("null0", "Digest0", "200", "null0", "Digest0", "401", "null0", "Digest0", "401", "null0", "NTLM1", "NTLM3", "200",
				"null0", "NTLM1", "NTLM3", "401", "null0", "NTLM1", "NTLM3", "401"), seen);
	}

	/**
	 * A Digest or NTLM call follows a redirect and answers the new place's challenge as it did the
	 * first's; a Digest call, which goes over the client's own socket, reads no body of an answer to
	 * HEAD, whatever length it names.
	 */
	@Test
	void challengedCallsFollowARedirectAndReadNoBodyOfAHeadAnswer() throws Exception {
		asAdministrator();
		List<Object> seen = new ArrayList<>();
		String[] offer = {DIGEST};
		HttpServer guard = guard(seen, offer);
		// HttpServer routes /head to this context, the longest matching path, and not to the
		// guard, so a HEAD is never challenged; the reply claims five bytes of body but sends
		// none.
		guard.createContext("/head", x -> {
			x.getResponseHeaders().add("Content-Length", "5");
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		try {
			// Traced: GET /old by Digest gives null0, Digest0 and a 302, then /p gives null0,
			// Digest0 and a 200; HEAD /head adds only its 200; GET /old by NTLM gives null0,
			// NTLM1, NTLM3 at /old and again at /p, then 200.
			for (String[] call : new String[][] {{"/old", "get", "digest"}, {"/head", "head", "digest"}, {"/old", "get", "NTLM"}}) {
				// Each call's guard challenge follows its auth type.
				offer[0] = "NTLM".equals(call[2]) ? call[2] : DIGEST;
				seen.add(StartedServer.invoke("pub.client:http", "url", "http://127.0.0.1:" + guard.getAddress().getPort() + call[0], "method",
						call[1], "auth", new IDataMap("type", call[2], "user", "joe", "pass", "joe-pw")).getNested("header", "status"));
			}
		} finally {
			guard.stop(0);
		}
		assertEquals(List.of("null0", "Digest0", "null0", "Digest0", "200", "200", "null0", "NTLM1", "NTLM3", "null0", "NTLM1", "NTLM3", "200"),
				seen);
	}

	/**
	 * A Digest challenge of MD5-sess or SHA-256 is answered by that algorithm; of several Digest
	 * challenges, in header fields of their own or in one, one of an algorithm the client answers is
	 * taken.
	 */
	@Test
	void digestChallengesAreAnsweredByTheAlgorithmTheyName() throws Exception {
		asAdministrator();
		List<Object> seen = new ArrayList<>();
		String[] offer = new String[1];
		HttpServer guard = guard(seen, offer);
		try {
			// Each entry is appended to algorithm=: MD5-sess alone, SHA-256 alone, then SHA-256
			// and SHA-512-256 as two challenges on separate lines, which guard turns into two
			// headers, then the same two joined by a comma in one header.
			for (String algorithms : new String[] {"MD5-sess", "SHA-256", "SHA-256\n" + DIGEST + ", algorithm=SHA-512-256",
				"SHA-256, " + DIGEST + ", algorithm=SHA-512-256"}) {
				// Every call must take exactly null0, Digest0 and a 200, so the client chose an
				// algorithm the guard checks on its first answer.
				offer[0] = DIGEST + ", algorithm=" + algorithms;
				seen.add(StartedServer.invoke("pub.client:http", "url", "http://127.0.0.1:" + guard.getAddress().getPort() + "/p", "method",
						"get", "auth", new IDataMap("type", "digest", "user", "joe", "pass", "joe-pw")).getNested("header", "status"));
			}
		} finally {
			guard.stop(0);
		}
		assertEquals(List.of("null0", "Digest0", "200", "null0", "Digest0", "200", "null0", "Digest0", "200", "null0", "Digest0", "200"), seen);
	}

	/** Without a proxy alias, a Digest call goes through the proxy of the JVM's proxy settings. */
	@Test
	void digestCallsGoThroughTheProxyOfTheJVMsSettings() throws Exception {
		asAdministrator();
		List<Object> seen = new ArrayList<>();
		// The guard is the proxy itself; its handler does not look at the target host.
		HttpServer guard = guard(seen, new String[] {DIGEST});
		// The proxy settings are JVM-wide; digest.invalid never resolves, so a 200 can only come
		// through the guard, and both properties are cleared in finally so later calls go direct.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(guard.getAddress().getPort()));
		try {
			seen.add(StartedServer.invoke("pub.client:http", "url", "http://digest.invalid/p", "method", "get", "auth",
					new IDataMap("type", "digest", "user", "joe", "pass", "joe-pw")).getNested("header", "status"));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			guard.stop(0);
		}
		assertEquals(List.of("null0", "Digest0", "200"), seen);
	}

	/** A PATCH to a service that closes the connection unanswered fails with that connection-closed error. */
	@Test
	void patchToAServiceThatClosesUnansweredFailsWithTheConnectionClosedError() throws Exception {
		asAdministrator();
		// Backlog 1 on loopback; the socket is closed when the try ends.
		try (ServerSocket service = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Accepts one connection, ends its output at once so the client finds the connection
			// closed, then drains what the client sends for at most a second.
			Thread closer = new Thread(() -> {
				try (Socket s = service.accept()) {
					s.shutdownOutput();
					s.setSoTimeout(1000);
					s.getInputStream().readAllBytes();
				} catch (IOException e) {
					// the client went
				}
			});
			closer.start();
			Exception e = assertThrows(Exception.class, () -> StartedServer.invoke("pub.client:http", "url", "http://127.0.0.1:"
					+ service.getLocalPort() + "/p", "method", "patch", "data", new IDataMap("string", "x")));
			// join waits for the closer, so it does not outlive the test.
			closer.join();
			assertTrue(String.valueOf(e.getMessage()).contains("Connection closed by the remote host"), String.valueOf(e));
		}
	}

	/**
	 * A PATCH, which goes over the client's own socket, keeps its Authorization and Cookie on a
	 * redirect to the same host and port, and goes without them on one to another host or port.
	 */
	@Test
	void patchRedirectedToAnotherHostOrPortGoesWithoutAuthorizationAndCookie() throws Exception {
		asAdministrator();
		// seen gets the path, Authorization and Cookie of each request, for example /p null null
		// when neither header came.
		List<String> seen = new ArrayList<>();
		HttpServer[] hosts = new HttpServer[3];
		for (int i = 0; i < hosts.length; i++) {
			hosts[i] = HttpServer.create(new InetSocketAddress(InetAddress.getByName(i == 1 ? "127.0.0.2" : "127.0.0.1"), 0), 0);
			hosts[i].createContext("/", x -> {
				x.getRequestBody().readAllBytes();
				String path = x.getRequestURI().getPath();
				seen.add(path + " " + x.getRequestHeaders().getFirst("Authorization") + " " + x.getRequestHeaders().getFirst("Cookie"));
				// /same, /host and /port redirect by 307 to /p on hosts 0, 1 and 2, the first with
				// a relative Location and the others with absolute ones; any other path answers
				// 200.
				int to = List.of("/same", "/host", "/port").indexOf(path);
				if (to >= 0) {
					x.getResponseHeaders().add("Location", to == 0 ? "/p" : "http://" + hosts[to].getAddress().getHostString() + ":"
							+ hosts[to].getAddress().getPort() + "/p");
				}
				x.sendResponseHeaders(to >= 0 ? 307 : 200, -1);
				x.close();
			});
			hosts[i].start();
		}
		try {
			// Every call starts on host 0 with the Cookie sid=1 and Basic credentials of joe.
			for (String path : new String[] {"/same", "/host", "/port"}) {
				assertEquals("200", StartedServer.invoke("pub.client:http", "url", "http://127.0.0.1:" + hosts[0].getAddress().getPort() + path,
						"method", "patch", "data", new IDataMap("string", "x"), "headers", new IDataMap("Cookie", "sid=1"),
						"auth", new IDataMap("user", "joe", "pass", "joe-pw")).getNested("header", "status"));
			}
		} finally {
			for (HttpServer h : hosts) {
				h.stop(0);
			}
		}
		String joe = "Basic " + Base64.getEncoder().encodeToString("joe:joe-pw".getBytes(StandardCharsets.UTF_8)) + " sid=1";
		// Only the same-host redirect keeps both headers at /p; the other two arrive with neither.
		assertEquals(List.of("/same " + joe, "/p " + joe, "/host " + joe, "/p null null", "/port " + joe, "/p null null"), seen);
	}

	/** A PATCH whose answer does not come within its timeout fails with the read timeout, and its socket is closed. */
	@Test
	void patchThatTimesOutClosesItsSocket() throws Exception {
		asAdministrator();
		// Set true only when the server's read ends because the client closed.
		boolean[] closed = new boolean[1];
		try (ServerSocket service = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread slow = new Thread(() -> {
				try (Socket s = service.accept()) {
					// answers nothing; the client's close ends the read before 4 s
					s.setSoTimeout(4000);
					s.getInputStream().readAllBytes();
					closed[0] = true;
				} catch (IOException e) {
					// the socket stayed open
				}
			});
			slow.start();
			// A timeout of 1500 ms lets the client give up before the server's 4 s read timeout,
			// which would otherwise leave closed false.
			Exception e = assertThrows(Exception.class, () -> StartedServer.invoke("pub.client:http", "url", "http://127.0.0.1:"
					+ service.getLocalPort() + "/p", "method", "patch", "data", new IDataMap("string", "x"), "timeout", "1500"));
			// join makes sure closed[0] is final before the assertion.
			slow.join();
			assertTrue(String.valueOf(e).contains("Read timed out"), String.valueOf(e));
			assertTrue(closed[0], "the socket is closed");
		}
	}

	/** Each field of a response is in header.lines, the two Set-Cookie lines of one both. */
	@Test
	void httpClientAnswersEachResponseFieldInTheHeaderLines() throws Exception {
		asAdministrator();
		HttpServer service = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Two Set-Cookie fields in one response.
		service.createContext("/", x -> {
			x.getResponseHeaders().add("Set-Cookie", "sid=s1");
			x.getResponseHeaders().add("Set-Cookie", "pc=p1; Path=/cookie");
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		service.start();
		List<Object> cookies = new ArrayList<>();
		try {
			// header.lines holds the response's fields; both Set-Cookie entries must be found by a
			// case-blind name match, in the order they were sent.
			IData lines = (IData) StartedServer.invoke("pub.client:http", "url", "http://127.0.0.1:" + service.getAddress().getPort() + "/p")
					.getNested("header", "lines");
			for (Map.Entry<String, Object> line : new IDataMap(lines).entrySet()) {
				if ("Set-Cookie".equalsIgnoreCase(line.getKey())) {
					cookies.add(line.getValue());
				}
			}
		} finally {
			service.stop(0);
		}
		assertEquals(List.of("sid=s1", "pc=p1; Path=/cookie"), cookies);
	}

	/** A PATCH, which goes over the client's own socket, answers the Digest challenge once. */
	@Test
	void patchAnswersTheDigestChallengeOverItsOwnSocket() throws Exception {
		// The auth type Digest, capitalised, still gets the DIGEST challenge from challenged; one
		// answer, then a 200.
		assertEquals(List.of("200", "null0", "Digest0"), challenged("patch", "joe-pw", "Digest"));
	}

	/** A PATCH with auth type NTLM answers NTLM's challenge over its own socket, type 3 on type 1's connection. */
	@Test
	void patchAnswersTheNTLMChallengeOverItsOwnSocket() throws Exception {
		assertEquals(List.of("200", "null0", "NTLM1", "NTLM3"), challenged("patch", "joe-pw", "NTLM"));
	}

	/**
	 * A loopback HTTP server answering every request with an envelope of the body; notes the
	 * request's body, SOAPAction and Authorization in seen.
	 */
	static HttpServer answering(String body, String[] seen) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", x -> {
			// seen[0] holds the body, seen[1] the SOAPAction and seen[2] the Authorization, each
			// overwritten by the latest request.
			seen[0] = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			seen[1] = x.getRequestHeaders().getFirst("SOAPAction");
			seen[2] = x.getRequestHeaders().getFirst("Authorization");
			envelope(x, body);
		});
		server.start();
		return server;
	}

	/** Answers the exchange with an envelope of the body. */
	static void envelope(HttpExchange x, String body) throws IOException {
		// Always a SOAP 1.1 envelope as text/xml, with status 200 and the exact byte length.
		byte[] out = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>" + body
				+ "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
		x.sendResponseHeaders(200, out.length);
		x.getResponseBody().write(out);
		x.close();
	}

	/**
	 * The server's Axis2 sender posts echo twice to an answering endpoint; both passes must send
	 * the body and the quoted action, but only the pass with the interceptor on may reach
	 * Recorder.
	 */
	@Test
	void senderPostsASOAPCallThroughTheOutboundInterceptorWhenOn() throws Exception {
		String[] seen = new String[3];
		HttpServer endpoint = answering("<e:echoResponse xmlns:e=\"urn:echo\"><text>pong</text></e:echoResponse>", seen);
		try {
			asAdministrator();
			// the second call goes through the outbound interceptor the start sets up from the settings
			for (int pass = 0; pass < 2; pass++) {
				// Pass 0 runs with the interceptor off and pass 1 with it on; init rereads the
				// settings on each pass.
				Config.setProperty("watt.server.http.interceptor.outbound.enabled", String.valueOf(pass == 1));
				Config.setProperty("watt.server.http.interceptor.outbound.impl", Recorder.class.getName());
				HttpOutboundInterceptorManager.init();
				// The server's own Axis2 configuration context, so the client uses the server's
				// HTTP transport sender.
				ConfigurationContext cc = (ConfigurationContext) Server.getWebServicesInjector().getInstance(WebServicesModule.class).getAxisConfigContext();
				ServiceClient client = new ServiceClient(cc, null);
				Options options = new Options();
				// The action urn:echo must reach the endpoint quoted in its SOAPAction header.
				options.setTo(new EndpointReference("http://127.0.0.1:" + endpoint.getAddress().getPort() + "/echo"));
				options.setAction("urn:echo");
				client.setOptions(options);
				OMFactory f = OMAbstractFactory.getOMFactory();
				OMNamespace ns = f.createOMNamespace("urn:echo", "e");
				OMElement echo = f.createOMElement("echo", ns);
				f.createOMElement("text", null, echo).setText("ping");
				OMElement response = client.sendReceive(echo);
				assertTrue(seen[0].contains("<text>ping</text>") && "\"urn:echo\"".equals(seen[1]), seen[0] + " " + seen[1]);
				assertEquals("pong", response.getFirstElement().getText());
			}
			// Recorder saw only pass 1: its POST to the full URL, then the 200 reply holding pong.
			assertEquals(List.of("POST " + "http://127.0.0.1:" + endpoint.getAddress().getPort() + "/echo", "200 pong"), Recorder.seen);
		} finally {
			// The interceptor is turned off again even on failure; Recorder.seen is static and is
			// not cleared.
			Config.setProperty("watt.server.http.interceptor.outbound.enabled", "false");
			HttpOutboundInterceptorManager.init();
			endpoint.stop(0);
		}
	}

	/**
	 * The sender goes through the proxy server alias it is given, and over HTTPS presents the
	 * client key of the key store alias and checks the server by the trust store alias it is given.
	 */
	@Test
	void senderUsesTheProxyAliasClientKeyAndTrustStoreItIsGiven() throws Exception {
		String[] seen = new String[1];
		// The proxy receives the absolute target URL as its request URI and notes it together with
		// the Proxy-Authorization header.
		HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		proxy.createContext("/", x -> {
			seen[0] = x.getRequestURI() + " " + x.getRequestHeaders().getFirst("Proxy-Authorization");
			envelope(x, "<who>proxy</who>");
		});
		proxy.start();
		HttpsServer tls = StartedServer.tlsServer(tmp);
		// A raw socket acting as a CONNECT proxy; it accepts one connection only.
		ServerSocket tunnel = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Writes proxy.cnf with alias lo to the HTTP proxy and alias tunnel to the socket, both
		// with username pu and no password given.
		new IDataXMLCoder().writeToFile(new File(Server.getConfDir(), "proxy.cnf"), IDataFactory.create(
				new Object[][] {{"lo", IDataFactory.create(new Object[][] {{"host", "127.0.0.1"}, {"port", String.valueOf(
					proxy.getAddress().getPort())}, {"protocol", "HTTP"}, {"username", "pu"}})},
					{"tunnel", IDataFactory.create(new Object[][] {{"host", "127.0.0.1"}, {"port", String.valueOf(
					tunnel.getLocalPort())}, {"protocol", "HTTP"}, {"username", "pu"}})}}));
		// the tunnelling proxy: records the CONNECT request, then passes the bytes both ways
		new Thread(() -> {
			// Each accepted connection is paired with a fresh connection to the TLS server.
			try (Socket in = tunnel.accept(); Socket out = new Socket(InetAddress.getLoopbackAddress(), tls.getAddress().getPort())) {
				StringBuilder head = new StringBuilder();
				// Reads the CONNECT head one byte at a time up to the blank line, so no byte of
				// the TLS handshake that follows is consumed.
				while (!head.toString().endsWith("\r\n\r\n")) {
					head.append((char) in.getInputStream().read());
				}
				seen[0] = head.toString();
				// After the 200 the client starts TLS through the tunnel; a second thread copies
				// server to client while this one copies client to server.
				in.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				new Thread(() -> {
					try {
						out.getInputStream().transferTo(in.getOutputStream());
					} catch (IOException e) {
						// the tunnel closed
					}
				}).start();
				in.getInputStream().transferTo(out.getOutputStream());
			} catch (IOException e) {
				// the tunnel closed
			}
		}).start();
		try {
			asAdministrator();
			ConfigurationContext cc = (ConfigurationContext) Server.getWebServicesInjector().getInstance(WebServicesModule.class)
					.getAxisConfigContext();
			ServiceClient client = new ServiceClient(cc, null);
			Options options = new Options();
			// partner.invalid never resolves, so the call can only go through proxy alias lo.
			options.setTo(new EndpointReference("http://partner.invalid/echo"));
			options.setProperty("proxyAlias", "lo");
			client.setOptions(options);
			OMFactory f = OMAbstractFactory.getOMFactory();
			assertEquals("proxy", client.sendReceive(f.createOMElement("ask", null)).getText());
			// The proxy must have seen the full target URL and the Basic Proxy-Authorization value
			// expected from alias lo.
			assertEquals("http://partner.invalid/echo Basic cHU6", seen[0]);
			client = new ServiceClient(cc, null);
			options = new Options();
			// Direct HTTPS to the TLS server with key store alias tlsClient, key cli and trust
			// store alias tlsServer; CN=client is the expected answer.
			options.setTo(new EndpointReference("https://127.0.0.1:" + tls.getAddress().getPort() + "/"));
			options.setProperty("keyStoreAlias", "tlsClient");
			options.setProperty("keyAlias", "cli");
			options.setProperty("trustStoreAlias", "tlsServer");
			client.setOptions(options);
			assertEquals("CN=client", client.sendReceive(f.createOMElement("ask", null)).getText());
			// The same client again through tunnel: the CONNECT head must name the TLS server's
			// host and port and carry the proxy credentials.
			options.setProperty("proxyAlias", "tunnel");
			assertEquals("CN=client", client.sendReceive(f.createOMElement("ask", null)).getText());
			assertTrue(seen[0].startsWith("CONNECT 127.0.0.1:" + tls.getAddress().getPort() + " ")
					&& seen[0].contains("Proxy-Authorization: Basic cHU6"), seen[0]);
		} finally {
			proxy.stop(0);
			tls.stop(0);
			// Closing the tunnel socket also ends its accept if no call ever came.
			tunnel.close();
		}
	}

	/** An outbound interceptor that notes each request and the text of each response. */
	public static class Recorder implements HttpInterceptorOutboundIFC {
		/**
		 * Static, so the instance the interceptor manager makes from the class name and this test
		 * share one list; it is never cleared.
		 */
		static final List<String> seen = new ArrayList<>();

		/**
		 * Notes the type and then the url, for example POST followed by the echo URL.
		 */
		public void preProcess(String url, String type, String version, Map<String, String> headers, byte[] body, String id) {
			seen.add(type + " " + url);
		}

		public void postProcess(int code, String message, Map<String, String> headers, byte[] body, String id) {
			// Notes the code, plus pong when the body holds it, for example 200 pong.
			seen.add(code + (new String(body, StandardCharsets.UTF_8).contains("pong") ? " pong" : ""));
		}
	}

	/**
	 * The store must be PERSIST from start, so adding partner writes endpoints/consumerHTTP.cnf;
	 * the password must be missing from that file yet come back on lookup, and deleting must leave
	 * no alias.
	 */
	@Test
	void endpointAliasesAreKeptInConfigEndpointsWithTheirPasswords() throws Exception {
		asAdministrator();
		assertEquals(WSEndpointManager.StoreType.PERSIST, WSEndpointManager.current().getStoreType(), "loaded at start");
		WSEndpoint.HTTPTransportInfo http = new WSEndpoint.HTTPTransportInfo(IDataFactory.create(new Object[][] {
			{"host", "127.0.0.1"}, {"port", "8080"}, {"user", "joe"}, {"password", "joe-pw"}}));
		WSEndpointManagerFacade.addEndpoint("partner", null, "a partner", WSEndpoint.WSEndpointAliasType.CONSUMER, http,
				new WSEndpoint.MessageInfo(IDataFactory.create(), WSEndpoint.WSEndpointAliasType.CONSUMER), null, null, null);
		String cnf = new String(Files.readAllBytes(new File(Server.getResources().getConfigDir(), "endpoints/consumerHTTP.cnf")
				.toPath()), StandardCharsets.UTF_8);
		assertTrue(cnf.contains("<value name=\"aliasName\">partner</value>"), cnf);
		assertFalse(cnf.contains("joe-pw"), "the password stays in the password store");
		WSEndpoint found = WSEndpointManagerHelper.getConsumerEndpoint(WSEndpointManager.current(), "partner", TransportInfo.HTTP);
		assertEquals("joe-pw", ((WSEndpoint.HTTPTransportInfo) found.getTransportInfo()).getPassword());
		// deleteEndpoint answers true when it removed the alias, after which a lookup finds null.
		assertTrue(WSEndpointManagerHelper.deleteEndpoint(WSEndpointManager.current(), "partner",
				WSEndpoint.WSEndpointAliasType.CONSUMER, TransportInfo.HTTP));
		assertEquals(null, WSEndpointManagerHelper.getConsumerEndpoint(WSEndpointManager.current(), "partner", TransportInfo.HTTP));
	}

	@Test
	void handlerTemplateRunsItsHandlerServices() throws Exception {
		Object[] result = new Object[2];
		// Runs on a ServerThread; the handler's result and any exception come back through result
		// once join returns.
		ServerThread t = new ServerThread(() -> {
			try {
				asAdministrator();
				HandlerTemplate handler = new HandlerTemplate();
				// Only the request service is set, to svctest.util:hello.
				handler.init(new HandlerInfo(HandlerTemplate.class,
						Map.of(HandlerTemplate.HANDLE_REQUEST_SERVICE, "svctest.util:hello"), new QName[0]));
				// handleResponse runs first and, with no response service set, must return TRUE.
				result[0] = handler.handleResponse("context");
				handler.handleRequest("context");
			} catch (Exception e) {
				result[1] = e;
			}
		});
		t.start();
		t.join();
		// no response service: the chain goes on; the request service runs and fails without a name
		assertEquals(Boolean.TRUE, result[0]);
		assertTrue(result[1] instanceof JAXRPCException && String.valueOf(((Exception) result[1]).getMessage()).contains("no name"),
				String.valueOf(result[1]));
	}
}
