/*
 * Starts a server on a copied home with the SvcTest package and four descriptor nodes written into
 * it. Next to it runs a loopback HTTP server that answers both the portal and the gateway paths,
 * and the tests call the WmAssetPublisher services in process as Administrator. serve records
 * every request in requests and keeps the API ids it hands out in portalApis and gatewayApis. The
 * tests read these to see what the publisher sent and which id it saved in a descriptor's cnf
 * file. The server, the HTTP server and the maps persist across tests, and new ids are counted
 * from the map sizes.
 */
package com.talrero.is.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.talrero.is.oauth.StartedServer.invoke;
import static com.talrero.is.oauth.StartedServer.writeNode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.talrero.is.metadata.util.APConfiguration;
import com.talrero.is.oauth.StartedServer;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.StateManager;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.lang.ns.NSRESTResource;
import com.wm.lang.ns.NSRESTV2Descriptor;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.ns.openapi.NSConsumerDescriptor;
import com.wm.lang.ns.openapi.NSProviderDescriptor;
import com.wm.lang.ns.openapi.models.Server;
import com.wm.lang.ns.rest.ResourceOperation;
import com.wm.lang.ns.rsd.RESTGeneralInfo;
import com.wm.lang.ns.rsd.RESTOperation;
import com.wm.lang.ns.rsd.RESTOperationType;
import com.wm.lang.ns.rsd.RESTParam;
import com.wm.lang.ns.rsd.RESTParamSourceType;
import com.wm.lang.ns.rsd.RESTParamType;
import com.wm.lang.ns.rsd.RESTResource;
import com.wm.lang.ns.rsd.RestPath;
import com.wm.util.Values;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The asset publisher from the server's start, with its WmAssetPublisher services invoked in
 * process as Administrator, on a copy of the home with the test package SvcTest and four
 * descriptors added to it (a REST descriptor svctest:api, an OpenAPI provider svctest:pets and
 * consumer svctest:petsClient, a web service descriptor svctest:ws): descriptors published to
 * a stand-in API Portal and API Gateway on loopback, descriptor documents, the asset model and
 * the publisher's settings.
 */
class AssetPublisherTest {

	@TempDir
	static Path tmp;
	/**
	 * This is the package's svctest folder; each descriptor node, and the cnf file the publisher
	 * writes next to it, sits here.
	 */
	static Path ns;
	/**
	 * The loopback server is started in setup and stopped after all tests.
	 */
	static HttpServer standIn;
	/**
	 * This is the base URL with the port the system chose, passed as host to the publish services.
	 */
	static String host;
	/** Requests the stand-in received: method, URI and body. */
	static final List<String[]> requests = new CopyOnWriteArrayList<>();
	/** The stand-in gateway's APIs: id to isActive; the portal's ids. */
	static final Map<String, Boolean> gatewayApis = new ConcurrentHashMap<>();
	/**
	 * Every value put here is true; only the keys matter, as the ids the portal has created.
	 */
	static final Map<String, Boolean> portalApis = new ConcurrentHashMap<>();

	/**
	 * The subtype is put only when it is not null, as with the web service node.
	 */
	static Values def(String type, String subtype) {
		Values v = new Values();
		v.put(NSNode.KEY_NODE_TYPE, type);
		if (subtype != null) {
			v.put(NSNode.KEY_NODE_SUBTYPE, subtype);
		}
		return v;
	}

	/**
	 * The provider and the consumer both use this document as source.json, and the consumer's
	 * descriptor string must equal it exactly.
	 */
	static final String PETS = "{\"openapi\":\"3.0.1\",\"info\":{\"title\":\"pets\",\"version\":\"1\"},"
			+ "\"paths\":{\"/pets/{id}\":{\"get\":{\"responses\":{\"200\":{\"description\":\"a pet\"}}}}}}";

	/**
	 * A plain stand-in for an API Portal and an API Gateway: users check, API lookups by id,
	 * creating and updating an API from a multipart upload.
	 */
	static void serve(HttpExchange x) throws java.io.IOException {
		String m = x.getRequestMethod();
		String path = x.getRequestURI().getPath();
		// The body is read for every request before the answer. Element 0 joins the method and the
		// full URI, query included, so tests can match it with startsWith.
		requests.add(new String[] {m + " " + x.getRequestURI(), new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
		// This is the last path segment, e.g. p1 from /abs/apirepository/apis/p1, or apis for a
		// collection path.
		String id = path.substring(path.lastIndexOf('/') + 1);
		int code = 200;
		String out = "";
		// A portal lookup gets 200 only for an id this server created, and 404 otherwise.
		if (path.startsWith("/abs/apirepository/apis/")) {
			code = portalApis.containsKey(id) ? 200 : 404;
		} else if (path.startsWith("/abs/apirepository/v1/apis")) {
			// getPath leaves out the query, so a post to the collection ends in /apis and gets a
			// new id p plus the count plus one (p1 first). A post to /apis/p1 keeps p1 and leaves
			// the count unchanged.
			id = path.endsWith("/apis") ? "p" + (portalApis.size() + 1) : id;
			portalApis.put(id, true);
			out = "[{\"status\":\"SUCCEEDED\",\"link\":\"/abs/apirepository/apis/" + id + "\"}]";
		} else if (path.startsWith("/rest/apigateway/apis/")) {
			if (!gatewayApis.containsKey(id)) {
				code = 404;
			} else {
				// isActive comes from the map, and one test flips it to true.
				out = "{\"apiResponse\":{\"responseStatus\":\"SUCCESS\",\"api\":{\"id\":\"" + id + "\",\"isActive\":"
						+ gatewayApis.get(id) + "}}}";
			}
		} else if (path.equals("/rest/apigateway/apis") && m.equals("POST")) {
			// New gateway APIs start inactive and are numbered g1, g2 and so on from the map size.
			id = "g" + (gatewayApis.size() + 1);
			gatewayApis.put(id, false);
			code = 201;
			out = "{\"apiResponse\":{\"responseStatus\":\"SUCCESS\",\"api\":{\"id\":\"" + id + "\"}}}";
		}
		byte[] b = out.getBytes(StandardCharsets.UTF_8);
		// A length of -1 tells HttpServer there is no body. Paths no branch matches get 200 with
		// an empty body.
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	@BeforeAll
	static void start() throws Exception {
		Path home = StartedServer.copyHome(tmp, false);
		// The test package is copied from src/test/resources before the descriptor nodes are
		// written into it.
		StartedServer.copy(Paths.get("src/test/resources/svctest/packages/SvcTest"), home.resolve("packages/SvcTest"));
		ns = home.resolve("packages/SvcTest/ns/svctest");

		// This REST v2 descriptor has one path, /greet/{name}, whose GET runs svctest.util:hello
		// and takes name from the path as a string.
		NSRESTV2Descriptor rad = (NSRESTV2Descriptor) NSRESTDescriptor.create(null, def("restDescriptor", NSRESTV2Descriptor.SUBTYPE));
		RESTOperation get = new RESTOperation(RESTOperationType.GET);
		get.setNsName("svctest.util:hello");
		get.setParameters(Map.of("name", new RESTParam("name", RESTParamSourceType.PATH, RESTParamType.STRING, null, true, false)));
		RESTResource res = new RESTResource(NSName.create("svctest.api:_greet"));
		res.addOperation(get);
		RestPath greet = new RestPath();
		greet.addRestResource(res);
		rad.setRestPaths(Map.of("/greet/{name}", greet));
		rad.setGeneralInfo(new RESTGeneralInfo());
		// Written under ns as api, this is the node svctest:api.
		writeNode(ns.resolve("api"), Values.use(rad.getAsData()));
		// the resource node of its path, which a REST descriptor needs to load
		NSRESTResource node = new NSRESTResource(null, null, NSName.create("svctest.api:_greet"));
		// The fully qualified name is needed because com.wm.lang.ns.rsd.RESTResource is imported
		// under the same simple name.
		node.setResource(new com.wm.lang.ns.rest.RESTResource());
		node.getResource().setOperations(List.of(new ResourceOperation("/greet/{name}", "svctest.util:hello", "GET")));
		writeNode(ns.resolve("api/_greet"), Values.use(node.getAsData()));

		NSProviderDescriptor provider = (NSProviderDescriptor) NSRESTDescriptor.create(null, def("restDescriptor", NSProviderDescriptor.SUBTYPE));
		// file:source.json refers to the file written beside the node below. The server URL set
		// next appears in the provider document test.
		provider.setSwaggerUrl("file:source.json");
		Server server = new Server();
		server.setUrl("http://127.0.0.1/rad/svctest:pets");
		provider.setServers(List.of(server));
		writeNode(ns.resolve("pets"), Values.use(provider.getAsData()));
		Files.write(ns.resolve("pets/source.json"), PETS.getBytes(StandardCharsets.UTF_8));

		// The consumer node holds only its type and subtype; its document is source.json exactly
		// as written.
		writeNode(ns.resolve("petsClient"), def("restDescriptor", NSConsumerDescriptor.SUBTYPE));
		Files.write(ns.resolve("petsClient/source.json"), PETS.getBytes(StandardCharsets.UTF_8));

		// The namespace and local part of serviceName show up as targetNamespace and as the
		// service name in the WSDL test.
		Values ws = def(NSWSDescriptor.TYPE.getType(), null);
		ws.put("inbound", "true");
		ws.put("serviceName", "{urn:greet}Greeter");
		ws.put("binders", new IData[] {new IDataMap("bindingName", "GreeterBinding", "portTypeName", "GreeterPortType",
				"transportType", "HTTP", "operationNames", new String[] {"hello"}).getIData()});
		writeNode(ns.resolve("ws"), ws);

		// Port 0 picks a free port, and backlog 0 leaves the backlog to the system default.
		standIn = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		standIn.createContext("/", AssetPublisherTest::serve);
		standIn.start();
		host = "http://127.0.0.1:" + standIn.getAddress().getPort();
		// The server starts only after every node file exists and the HTTP server is up.
		StartedServer.start(home);
	}

	@AfterAll
	static void stop() throws Exception {
		StartedServer.stop();
		standIn.stop(0);
	}

	@BeforeEach
	void administrator() {
		StartedServer.asAdministrator();
		// Each test gets a session for the Administrator user, so services invoked in process run
		// as that user.
		InvokeState.getCurrentState().setSession(StateManager.createContext("ap", UserManager.getUser("Administrator")));
	}

	static String result(IDataMap out) {
		// This reads the result string of the first element of the results array, such as true or
		// Success.
		return new IDataMap(out.getAsIDataArray("results")[0]).getAsString("result");
	}

	static String last() {
		// This returns the method and URI of the latest request the loopback server received.
		return requests.get(requests.size() - 1)[0];
	}

	@Test
	void restDescriptorIsPublishedToThePortalAndThenUpdated() throws Exception {
		Object[] in = {"descriptors", new String[] {"svctest:api"}, "host", host, "userName", "u", "password", "p",
				"tenant", "t", "type", "IS"};
		assertEquals("true", result(invoke("wm.ap.api:publishToAPIPortal", in)));
		// The query carries src from the type input and tenant from the tenant input.
		assertTrue(last().startsWith("POST /abs/apirepository/v1/apis?src=IS&tenant=t&async=false"), last());
		String body = requests.get(requests.size() - 1)[1];
		assertTrue(body.contains("name=\"api-package\"") && body.contains("\"swagger\" : \"2.0\"")
				&& body.contains("/greet/{name}"), body);
		// The file pairs host and tenant with p1, the id from the portal's link, and the second
		// publish uses it to update instead of create.
		String cnf = Files.readString(ns.resolve("api/apiportal.cnf"));
		assertTrue(cnf.contains(host + ":t") && cnf.contains(">p1<"), cnf);

		assertEquals("true", result(invoke("wm.ap.api:publishToAPIPortal", in)));
		// The second publish posts to p1, and the portal still has a single API.
		assertTrue(last().startsWith("POST /abs/apirepository/v1/apis/p1?"), last());
		assertEquals(1, portalApis.size());
	}

	@Test
	void descriptorIsCreatedUpdatedAndRefusedWhileActiveInTheGateway() throws Exception {
		Object[] in = {"descriptors", new IData[] {new IDataMap("descriptorName", "svctest:pets").getIData()},
				"host", host, "userName", "u", "password", "p"};
		// With no id saved yet for pets, the publisher creates the API with a POST to the
		// collection.
		assertEquals("Success", result(invoke("wm.ap.api:publishToAPIGateway", in)));
		assertEquals("POST /rest/apigateway/apis", last());
		String body = requests.get(requests.size() - 1)[1];
		assertTrue(body.contains("name=\"type\"") && body.contains("openapi") && body.contains("svctest.pets")
				&& body.contains("/pets/{id}"), body);
		// The saved g1 turns the next publish into a PUT.
		assertTrue(Files.readString(ns.resolve("pets/apigateway.cnf")).contains(">g1<"));

		assertEquals("Success", result(invoke("wm.ap.api:publishToAPIGateway", in)));
		assertEquals("PUT /rest/apigateway/apis/g1", last());

		gatewayApis.put("g1", true);
		int before = requests.size();
		// With g1 active, the publish fails after exactly two requests, the last being the GET of
		// g1 and no PUT.
		assertEquals("Failure", result(invoke("wm.ap.api:publishToAPIGateway", in)));
		assertEquals("GET /rest/apigateway/apis/g1", last());
		assertEquals(before + 2, requests.size());

		// Calling without descriptors fails before any request is sent.
		ServiceException e = assertThrows(ServiceException.class, () -> invoke("wm.ap.api:publishToAPIGateway", "host", host));
		assertTrue(e.getMessage().contains("\"descriptors\" is a required parameter"), e.getMessage());
		// A cloud API update without apiID is refused.
		e = assertThrows(ServiceException.class, () -> invoke("wm.ap.api:publishToAPIGateway", "cloudApi", "true",
				"descriptors", new IData[] {new IDataMap("descriptorName", "svctest:pets", "operation", "update").getIData()}));
		assertTrue(e.getMessage().contains("\"apiID\" is a required parameter"), e.getMessage());
	}

	@Test
	void aGatewayOrPortalThatCannotBeReachedEndsInConnectionError() throws Exception {
		int closed;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The port was bound and released, and it is then used as the target for both
			// services.
			closed = s.getLocalPort();
		}
		IDataMap out = invoke("wm.ap.api:publishToAPIGateway", "descriptors",
				new IData[] {new IDataMap("descriptorName", "svctest:pets").getIData()},
				"host", "http://127.0.0.1:" + closed, "userName", "u", "password", "p");
		// The gateway service reports Failure and the portal service reports false, both with
		// state CONNECTION_ERROR.
		assertEquals("Failure", result(out));
		assertEquals("CONNECTION_ERROR", out.getAsString("state"));
		out = invoke("wm.ap.api:publishToAPIPortal", "descriptors", new String[] {"svctest:api"},
				"host", "http://127.0.0.1:" + closed, "userName", "u", "password", "p", "tenant", "t", "type", "IS");
		assertEquals("false", result(out));
		assertEquals("CONNECTION_ERROR", out.getAsString("state"));
	}

	@Test
	void descriptorDocumentsOfEachKind() throws Exception {
		// The descriptor classes are called directly with null as their second argument. The
		// Swagger 2.0 document includes the path parameter and the /rad/svctest:api URL.
		String swagger = new SwaggerDescriptor(NSName.create("svctest:api"), null).getDescriptorString();
		assertTrue(swagger.contains("\"swagger\" : \"2.0\"") && swagger.contains("\"/greet/{name}\"")
				&& swagger.contains("\"in\" : \"path\"") && swagger.contains("/rad/svctest:api"), swagger);
		String provider = new OpenAPIProviderDescriptor(NSName.create("svctest:pets"), null).getDescriptorString();
		assertTrue(provider.contains("http://127.0.0.1/rad/svctest:pets") && provider.contains("/pets/{id}"), provider);
		// The consumer's document comes back byte for byte as PETS.
		assertEquals(PETS, new OpenAPIConsumerDescriptor(NSName.create("svctest:petsClient"), null).getDescriptorString());
		String wsdl = new WSDescriptor(NSName.create("svctest:ws"), null).getDescriptorString();
		assertTrue(wsdl.contains("targetNamespace=\"urn:greet\"") && wsdl.contains("<wsdl:portType name=\"GreeterPortType\">")
				&& wsdl.contains("<wsdl:service name=\"Greeter\">"), wsdl);
		// A web service node passed to SwaggerDescriptor ends in ClassCastException.
		assertThrows(ClassCastException.class, () -> new SwaggerDescriptor(NSName.create("svctest:ws"), null).getDescriptorString());
	}

	@Test
	void packageAndServerAssets() throws Exception {
		IDataMap out = invoke("wm.ap.assets:getPackageAssets", "packageName", "SvcTest");
		IDataMap pkg = new IDataMap(out.getAsIData("package"));
		assertEquals("SvcTest", pkg.getAsString("name"));
		IDataMap hello = null;
		// The loop scans all assets and keeps the last one named svctest.util:hello.
		for (IData a : out.getAsIDataArray("assets")) {
			if ("svctest.util:hello".equals(new IDataMap(a).getAsString("name"))) {
				hello = new IDataMap(a);
			}
		}
		assertNotNull(hello);
		assertTrue(hello.getAsString("uri").startsWith("uri://is") && hello.getAsString("uri").contains("svctest.util:hello"),
				hello.getAsString("uri"));
		assertNotNull(hello.getAsString("digest"));

		IDataMap server = new IDataMap(invoke("wm.ap.assets:getServerAssets").getAsIData("server"));
		assertTrue(server.getAsString("uri").startsWith("uri://is"), server.getAsString("uri"));
		assertFalse(server.getAsString("host").isEmpty());
	}

	@Test
	void settingsKeepTheLibraryPasswordInThePasswordStore() throws Exception {
		invoke("wm.ap.config:setSettings", "library_url", "http://127.0.0.1:1/library", "library_password", "s3cret");
		Path cnf = Paths.get(com.wm.app.b2b.server.ServerAPI.getPackageConfigDir("WmAssetPublisher").getPath(), "assetpublisher.cnf");
		String text = Files.readString(cnf);
		// The file holds the key name of the password store entry, never the password text.
		assertTrue(text.contains("wm.is.admin.ap.library_password") && !text.contains("s3cret"), text);
		// The configuration reads the password back from the store in plain form.
		assertEquals("s3cret", APConfiguration.getInstance().getLibraryPassword());
		IDataMap out = invoke("wm.ap.config:getSettings");
		assertEquals("http://127.0.0.1:1/library", out.getAsString("library_url"));
		assertEquals(36, out.getAsString("is_identifier").length());
	}
}
