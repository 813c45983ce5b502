/*
 * Generates REST consumers from inline OpenAPI 3 and Swagger 2.0 documents into the RestGen
 * package of an embedded server, checks the generated descriptor, document types and services, and
 * then invokes those services against a loopback HttpServer and inspects what it recorded. The
 * loopback server starts first because its port is written into each document's server URL. After
 * that a copied server home, holding a RestGen package with an enabled manifest, is started. Every
 * test runs as Administrator on a fresh InvokeState and goes through generate to create its
 * connector. The asked and sent lists collect requests from all tests, so assertions use contains
 * rather than positions.
 */
package com.talrero.is.connectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.talrero.is.oauth.StartedServer;
import com.talrero.is.rest.openapi.OpenAPIDescriptorGenerator;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSRESTConsumerDescriptor;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.openapi.NSConsumerDescriptor;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The REST connector generates a consumer from an OpenAPI 3 or a Swagger 2.0 document (through
 * wm.server.openapi:generateConsumer and wm.server.swagger:generateSwaggerConsumer): the document
 * types of its schemas, a service per operation with the operation's parameters, and the
 * consumer descriptor (which keeps the document). Each service calls the document's server. A
 * document that breaks the OpenAPI rules is refused with the rule's message.
 */
class RESTConnectorTest {

	@TempDir
	static Path tmp;

	/** The loopback server the consumers' documents name: it notes each request and answers a JSON document. */
	static HttpServer api;
	/**
	 * Each request's URI and Accept header joined by a space, for example "/pets/7
	 * application/json"; it is never cleared, so it holds the requests of every test run so far.
	 */
	static List<String> asked = new ArrayList<>();
	/** Each request's method, URI, body and X-Key header. */
	static List<String> sent = new ArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port, which the tests read back with
		// getAddress().getPort() to build the document URLs; backlog 0 takes the system default.
		api = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The root context answers every path that no more specific context claims, such as the
		// /patched one a later test adds.
		api.createContext("/", x -> {
			asked.add(x.getRequestURI() + " " + x.getRequestHeaders().getFirst("Accept"));
			// A request without a body adds an empty string, and a missing X-Key adds null, so a
			// plain GET is recorded as "GET /api/animals/7  null" with two spaces before null.
			sent.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + new String(x.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8) + " " + x.getRequestHeaders().getFirst("X-Key"));
			// Every request gets the same 200 JSON answer whatever path it asks for; the tests
			// read name or city from it.
			byte[] answer = "{\"name\":\"Rex\",\"city\":\"Oslo\"}".getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().set("Content-Type", "application/json");
			// The fixed length must equal the number of bytes written below.
			x.sendResponseHeaders(200, answer.length);
			x.getResponseBody().write(answer);
			x.close();
		});
		api.start();
		// The package folder and manifest are written into the copied home before the server
		// starts, so RestGen is there when the server comes up.
		Path home = StartedServer.copyHome(tmp, false);
		Files.createDirectories(home.resolve("packages/RestGen/ns"));
		Files.write(home.resolve("packages/RestGen/manifest.v3"), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Values version=\"2.0\"><value name=\"enabled\">yes</value><value name=\"version\">1.0</value></Values>")
				.getBytes(StandardCharsets.UTF_8));
		StartedServer.start(home);
	}

	@AfterAll
	static void stop() throws Exception {
		// The embedded server is stopped before the loopback API.
		StartedServer.stop();
		api.stop(0);
	}

	@BeforeEach
	void administrator() throws Exception {
		// A fresh InvokeState per test keeps one test's state from carrying into the next, and the
		// Administrator user is the one that createConnector and the invoked services run as.
		InvokeState.setCurrentState(new InvokeState());
		InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
	}

	/**
	 * Writes the document to tmp/<name>.json and asks the "rest" connector to generate it for
	 * project demo in RestGen; version selects openapi or swagger handling. Nodes land under
	 * project.demo.rest.connectors:<name> and project.demo.rest.connectors.<name>_. A refused
	 * document makes it throw ConnectorConfigException.
	 */
	static void generate(String name, String version, String document) throws Exception {
		Path source = tmp.resolve(name + ".json");
		Files.write(source, document.getBytes(StandardCharsets.UTF_8));
		IData metadata = IDataFactory.create(new Object[][] { { "SOURCE_LOCATION", source.toString() },
				{ "SOURCE_VERSION", version } });
		ConnectorConfigManager.instance().createConnector("rest", IDataFactory.create(new Object[][] {
				{ "projectName", "demo" }, { "packageName", "RestGen" }, { "connectorName", name },
				{ "connectorMetadata", metadata } }));
	}

	/**
	 * The generated service of an operation is listed by the REST connector and, invoked, sends its
	 * request to the document's server (a loopback server here) and answers the decoded response.
	 */
	@Test
	void openAPIDocumentMakesAConsumerThatCallsItsServer() throws Exception {
		// The server URL carries the loopback port, so the generated getPet service calls api; the
		// 200 response refers to the Pet schema, which becomes a document type.
		generate("pets", "openapi", "{\"openapi\":\"3.0.1\",\"info\":{\"title\":\"pets\",\"version\":\"1\"},"
				+ "\"servers\":[{\"url\":\"http://127.0.0.1:" + api.getAddress().getPort() + "\"}],"
				+ "\"paths\":{\"/pets/{id}\":{\"get\":{\"operationId\":\"getPet\",\"parameters\":[{\"name\":\"id\","
				+ "\"in\":\"path\",\"required\":true,\"schema\":{\"type\":\"string\"}}],\"responses\":{\"200\":{"
				+ "\"description\":\"a pet\",\"content\":{\"application/json\":{\"schema\":{\"$ref\":\"#/components/schemas/Pet\"}}}}}}}},"
				+ "\"components\":{\"schemas\":{\"Pet\":{\"type\":\"object\",\"properties\":{\"name\":{\"type\":\"string\"}}}}}}");
		Namespace ns = Namespace.current();
		// The descriptor keeps the source document, so the YAML generated back from it still shows
		// the operationId.
		NSConsumerDescriptor descriptor = (NSConsumerDescriptor) ns.getNode("project.demo.rest.connectors:pets");
		assertTrue(new OpenAPIDescriptorGenerator(descriptor).getRESTDescriptor().contains("operationId: getPet"));
		NSRecord pet = (NSRecord) ns.getNode("project.demo.rest.connectors.pets_.docTypes:Pet");
		assertEquals("name", pet.getFields()[0].getName());
		String name = "project.demo.rest.connectors.pets_.connectors:getPet";
		// The generated service must be among the operations listOperations finds in the RestGen
		// package.
		assertTrue(new RESTConnectorImpl(null).listOperations("RestGen").stream().anyMatch(s -> s.getName().equals(name)));
		// The path parameter id=7 fills /pets/{id}, so the server sees /pets/7, and the accept
		// value arrives as the Accept header.
		IDataMap out = StartedServer.invoke(name, "params", new IDataMap("path", new IDataMap("id", "7")), "accept",
				"application/json");
		assertTrue(asked.contains("/pets/7 application/json"), asked.toString());
		assertEquals("200", out.get("code"));
		// For OpenAPI the decoded body is nested under the schema name Pet.
		assertEquals("Rex", out.getNested("response", "Pet", "name"));
	}

	@Test
	void documentWithATagRepeatedInAnOperationIsRefused() throws Exception {
		// A tag listed twice in one operation must make createConnector throw, and no descriptor
		// node may be left behind.
		ConnectorConfigException e = assertThrows(ConnectorConfigException.class, () -> generate("bad", "openapi",
				"{\"openapi\":\"3.0.1\",\"info\":{\"title\":\"bad\",\"version\":\"1\"},\"paths\":{\"/pets\":{\"get\":{"
				+ "\"tags\":[\"pets\",\"pets\"],\"responses\":{\"200\":{\"description\":\"pets\"}}}}}}"));
		assertTrue(e.getMessage().contains("Operations list the same tag more than once"), e.getMessage());
		assertNull(Namespace.current().getNode("project.demo.rest.connectors:bad"));
	}

	/** The same for a Swagger 2.0 document, whose services take their parameters and answer their body as OpenAPI ones do. */
	@Test
	void swaggerDocumentMakesAConsumerThatCallsItsServer() throws Exception {
		// Swagger 2.0 builds the URL from host and schemes, with no basePath here, instead of from
		// servers.
		generate("stores", "swagger", "{\"swagger\":\"2.0\",\"info\":{\"title\":\"stores\",\"version\":\"1\"},"
				+ "\"host\":\"127.0.0.1:" + api.getAddress().getPort() + "\",\"schemes\":[\"http\"],"
				+ "\"paths\":{\"/stores\":{\"get\":{\"operationId\":\"listStores\",\"parameters\":"
				+ "[{\"name\":\"city\",\"in\":\"query\",\"type\":\"string\"}],\"responses\":{\"200\":{\"description\":\"stores\","
				+ "\"schema\":{\"$ref\":\"#/definitions/Store\"}}}}}},"
				+ "\"definitions\":{\"Store\":{\"type\":\"object\",\"properties\":{\"city\":{\"type\":\"string\"}}}}}");
		Namespace ns = Namespace.current();
		assertTrue(ns.getNode("project.demo.rest.connectors:stores") instanceof NSRESTConsumerDescriptor);
		NSRecord store = (NSRecord) ns.getNode("project.demo.rest.connectors.stores_.docTypes:Store");
		assertEquals("city", store.getFields()[0].getName());
		// Swagger services are generated under .services, while the OpenAPI ones sit under
		// .connectors.
		IDataMap out = StartedServer.invoke("project.demo.rest.connectors.stores_.services:listStores", "params",
				new IDataMap("query", new IDataMap("city", "Oslo")), "accept", "application/json");
		// The query parameter city must appear in the request's query string.
		assertTrue(asked.contains("/stores?city=Oslo application/json"), asked.toString());
		// Unlike the OpenAPI case, the Swagger body is nested under _generatedResponse rather than
		// under the schema name.
		assertEquals("Oslo", out.getNested("response", "_generatedResponse", "city"));
	}

	/**
	 * An operation's optional parameters may be left out, and the parameters of its path item
	 * (given by $ref) are sent as its own.
	 */
	@Test
	void openAPIOperationTakesPathLevelParametersAndLeavesOutOptionalOnes() throws Exception {
		// The server URL adds an /api base path; id is declared only on the path item, through a
		// $ref to components.parameters, and the optional verbose is left out of the call.
		generate("zoo", "openapi", "{\"openapi\":\"3.0.1\",\"info\":{\"title\":\"zoo\",\"version\":\"1\"},"
				+ "\"servers\":[{\"url\":\"http://127.0.0.1:" + api.getAddress().getPort() + "/api\"}],"
				+ "\"paths\":{\"/animals/{id}\":{\"parameters\":[{\"$ref\":\"#/components/parameters/id\"}],\"get\":{"
				+ "\"operationId\":\"getAnimal\",\"parameters\":[{\"name\":\"verbose\",\"in\":\"query\",\"schema\":{\"type\":\"boolean\"}}],"
				+ "\"responses\":{\"200\":{\"description\":\"an animal\"}}}}},\"components\":{\"parameters\":{\"id\":{"
				+ "\"name\":\"id\",\"in\":\"path\",\"required\":true,\"schema\":{\"type\":\"string\"}}}}}");
		IDataMap out = StartedServer.invoke("project.demo.rest.connectors.zoo_.connectors:getAnimal", "params",
				new IDataMap("path", new IDataMap("id", "7")), "accept", "application/json");
		// Expected record: GET, the base path joined with the filled-in path, no query string
		// because verbose is absent, an empty body and no X-Key header.
		assertTrue(sent.contains("GET /api/animals/7  null"), sent.toString());
		assertEquals("200", out.get("code"));
	}

	/** An operation with method PATCH is sent with that method. */
	@Test
	void consumerSendsAPatchOperation() throws Exception {
		generate("patches", "openapi", "{\"openapi\":\"3.0.1\",\"info\":{\"title\":\"patches\",\"version\":\"1\"},"
				+ "\"servers\":[{\"url\":\"http://127.0.0.1:" + api.getAddress().getPort() + "\"}],"
				+ "\"paths\":{\"/patched/{id}\":{\"patch\":{\"operationId\":\"patchPet\",\"parameters\":[{\"name\":\"id\","
				+ "\"in\":\"path\",\"required\":true,\"schema\":{\"type\":\"string\"}}],\"responses\":{\"200\":{"
				+ "\"description\":\"patched\",\"content\":{\"application/json\":{\"schema\":{\"type\":\"object\"}}}}}}}}}");
		// A one-element array lets the handler lambda store what it saw, since a local variable
		// cannot be assigned inside it.
		String[] seen = new String[1];
		// A context more specific than the root one, so requests to /patched are answered here and
		// never added to asked or sent; it only has to be registered before the invoke.
		api.createContext("/patched", x -> {
			seen[0] = x.getRequestMethod() + " " + x.getRequestURI();
			x.getResponseHeaders().set("Content-Type", "application/json");
			// Length 2 matches the two bytes of "{}".
			x.sendResponseHeaders(200, 2);
			x.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
			x.close();
		});
		IDataMap out = StartedServer.invoke("project.demo.rest.connectors.patches_.connectors:patchPet", "params",
				new IDataMap("path", new IDataMap("id", "3")), "accept", "application/json");
		// The request must arrive with method PATCH on the filled-in path.
		assertEquals("PATCH /patched/3", seen[0]);
		assertEquals("200", out.get("code"));
	}

	/**
	 * A Swagger 2.0 operation sends its body parameter (given in requestBody) with the API key of the
	 * document's security definitions, takes no optional parameter, and answers with a response of no schema.
	 */
	@Test
	void swaggerOperationSendsItsBodyAndApiKey() throws Exception {
		// basePath /v1 prefixes every path, the key definition sends an API key in the X-Key
		// header, shop is a required body parameter and dry an optional query parameter that stays
		// unset.
		generate("shops", "swagger", "{\"swagger\":\"2.0\",\"info\":{\"title\":\"shops\",\"version\":\"1\"},"
				+ "\"host\":\"127.0.0.1:" + api.getAddress().getPort() + "\",\"basePath\":\"/v1\",\"schemes\":[\"http\"],"
				+ "\"securityDefinitions\":{\"key\":{\"type\":\"apiKey\",\"name\":\"X-Key\",\"in\":\"header\"}},"
				+ "\"paths\":{\"/shops\":{\"post\":{\"operationId\":\"addShop\",\"consumes\":[\"application/json\"],\"parameters\":["
				+ "{\"name\":\"shop\",\"in\":\"body\",\"required\":true,\"schema\":{\"$ref\":\"#/definitions/Shop\"}},"
				+ "{\"name\":\"dry\",\"in\":\"query\",\"type\":\"boolean\"}],\"responses\":{\"200\":{\"description\":\"added\"}}}}},"
				+ "\"definitions\":{\"Shop\":{\"type\":\"object\",\"properties\":{\"city\":{\"type\":\"string\"}}}}}");
		// The body goes in requestBody under _generatedInput and is sent as JSON; auth of type
		// APIKEY supplies the value for the key definition, which reaches the server as X-Key.
		IDataMap out = StartedServer.invoke("project.demo.rest.connectors.shops_.services:addShop", "requestBody",
				new IDataMap("_generatedInput", new IDataMap("city", "Oslo")), "contentType", "application/json", "accept",
				"application/json", "auth", new IDataMap("type", "APIKEY", "apiKey", new IDataMap("key", "s3cret")));
		// Expected record: POST, the base path plus /shops with no query string, the JSON body and
		// the X-Key value.
		assertTrue(sent.contains("POST /v1/shops {\"city\":\"Oslo\"} s3cret"), sent.toString());
		assertEquals("200", out.get("code"));
	}

	/**
	 * pub.client:http checks an HTTPS server by the trust store it is given, presents the client key
	 * of the key store alias and key alias it is given, and gives up after its timeout.
	 */
	@Test
	void httpClientUsesTheTrustStoreClientKeyAndTimeoutItIsGiven() throws Exception {
		// The HTTPS server's answer is expected to name the client certificate subject in a who
		// element.
		com.sun.net.httpserver.HttpsServer tls = StartedServer.tlsServer(tmp);
		String url = "https://127.0.0.1:" + tls.getAddress().getPort() + "/";
		try {
			// trustStore and keyStoreAlias name stores of the started server, and keyAlias cli
			// selects the client key presented in the handshake.
			IDataMap out = StartedServer.invoke("pub.client:http", "url", url, "trustStore", "tlsServer", "keyStoreAlias",
					"tlsClient", "keyAlias", "cli");
			String who = new String((byte[]) out.getNested("body", "bytes"), StandardCharsets.UTF_8);
			assertTrue(who.contains("<who>CN=client</who>"), who);
			// Without a trust store the same call must fail.
			assertThrows(ServiceException.class, () -> StartedServer.invoke("pub.client:http", "url", url));
			// With timeout 500 this request must fail with a message containing "timed out".
			ServiceException late = assertThrows(ServiceException.class, () -> StartedServer.invoke("pub.client:http", "url",
					url + "?3000", "trustStore", "tlsServer", "keyStoreAlias", "tlsClient", "keyAlias", "cli", "timeout", "500"));
			// String.valueOf turns a null message into "null", so the check fails as an assertion
			// rather than with a NullPointerException.
			assertTrue(String.valueOf(late.getMessage()).contains("timed out"), late.getMessage());
		} finally {
			// Stopped in finally so a failed assertion does not leave this server running for
			// later tests.
			tls.stop(0);
		}
	}

	/** A consumer of an HTTPS server hands the trust store, key store alias and key alias it is given to pub.client:http. */
	@Test
	void consumerOfAnHTTPSServerUsesTheTrustStoreAndClientKeyItIsGiven() throws Exception {
		// The HTTPS server gets its own folder under tmp for its files.
		com.sun.net.httpserver.HttpsServer tls = StartedServer.tlsServer(Files.createDirectories(tmp.resolve("vault")));
		try {
			generate("vault", "openapi", "{\"openapi\":\"3.0.1\",\"info\":{\"title\":\"vault\",\"version\":\"1\"},"
					+ "\"servers\":[{\"url\":\"https://127.0.0.1:" + tls.getAddress().getPort() + "\"}],\"paths\":{\"/who\":{"
					+ "\"get\":{\"operationId\":\"who\",\"responses\":{\"200\":{\"description\":\"the caller\"}}}}}}");
			// The generated service must hand trustStore, keyStoreAlias and keyAlias on to the
			// HTTP call; a 200 code shows that the handshake with the client key succeeded.
			IDataMap out = StartedServer.invoke("project.demo.rest.connectors.vault_.connectors:who", "trustStore", "tlsServer",
					"keyStoreAlias", "tlsClient", "keyAlias", "cli", "accept", "text/xml");
			assertEquals("200", out.get("code"));
		} finally {
			tls.stop(0);
		}
	}

	/** The string facets of a Swagger parameter are saved with its field, and "validate input" checks them. */
	@Test
	void swaggerStringFacetsAreSavedAndCheckedByValidateInput() throws Exception {
		// maxLength 3 and pattern ^[A-Z]+$ on the query parameter code are to be kept as facets of
		// its field.
		generate("kiosks", "swagger", "{\"swagger\":\"2.0\",\"info\":{\"title\":\"kiosks\",\"version\":\"1\"},"
				+ "\"host\":\"127.0.0.1:" + api.getAddress().getPort() + "\",\"schemes\":[\"http\"],"
				+ "\"paths\":{\"/kiosks\":{\"get\":{\"operationId\":\"listKiosks\",\"parameters\":[{\"name\":\"code\","
				+ "\"in\":\"query\",\"type\":\"string\",\"maxLength\":3,\"pattern\":\"^[A-Z]+$\"}],"
				+ "\"responses\":{\"200\":{\"description\":\"kiosks\"}}}}}}");
		// Reloading the package loads the generated services again from the package, so the facets
		// checked below are the saved ones.
		StartedServer.invoke("wm.server.packages:packageReload", "package", "RestGen");
		String name = "project.demo.rest.connectors.kiosks_.services:listKiosks";
		((NSService) Namespace.current().getNode(name)).setInputValidatorOptions(NSService.VALIDATE_ALWAYS);
		// OSLO breaks only maxLength (4 > 3) and os breaks only the pattern (lowercase letters),
		// so the expected message is chosen by length.
		for (String code : new String[] {"OSLO", "os"}) {
			ServiceException e = assertThrows(ServiceException.class, () -> StartedServer.invoke(name, "params",
					new IDataMap("query", new IDataMap("code", code))));
			assertTrue(e.getMessage().contains(code.length() > 3 ? "maximum length 3" : "pattern ^[A-Z]+$"), e.getMessage());
		}
		// OSL passes both checks, so the request reaches the loopback server; no accept is given,
		// which is why the match uses startsWith.
		StartedServer.invoke(name, "params", new IDataMap("query", new IDataMap("code", "OSL")));
		assertTrue(asked.stream().anyMatch(a -> a.startsWith("/kiosks?code=OSL ")), asked.toString());
	}
}
