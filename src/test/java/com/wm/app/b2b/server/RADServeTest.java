/*
 * Builds namespace nodes inside a copy of SvcTest before the server starts. They are: a REST V2
 * descriptor in three variants (bare, api and bad), its resource node, a folder _get flow for the
 * rest directive, an OpenAPI provider descriptor pets with its source document and the adopt flow,
 * and a descriptor xml for XML bodies with the keep flow. Tests then drive the HTTP handlers
 * directly. serve() writes a raw request over a loopback socket pair, runs the handler in the test
 * thread as Administrator, maps NotFoundException and MethodNotAllowedException to 404 and 405,
 * and returns the status with headers and the body as two strings. Other tests call
 * FormContentMapper with no request, or check the package's load errors and putNode's checks. The
 * server starts once and stops after all tests.
 */
package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.talrero.is.oauth.StartedServer.writeNode;

import com.talrero.is.oauth.StartedServer;
import com.talrero.is.rest.RestHandlerFactory;
import com.talrero.is.rest.openapi.FormContentMapper;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRESTConsumerDescriptor;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.lang.ns.NSRESTResource;
import com.wm.lang.ns.NSRESTV2Descriptor;
import com.wm.lang.ns.openapi.NSProviderDescriptor;
import com.wm.lang.ns.openapi.models.Operation;
import com.wm.lang.ns.openapi.models.Server;
import com.wm.lang.ns.rest.RESTResource;
import com.wm.lang.ns.rest.ResourceOperation;
import com.wm.lang.ns.rsd.RESTDefinition;
import com.wm.lang.ns.rsd.RESTGeneralInfo;
import com.wm.lang.ns.rsd.RESTOperation;
import com.wm.lang.ns.rsd.RESTOperationType;
import com.wm.lang.ns.rsd.RESTParam;
import com.wm.lang.ns.rsd.RESTParamSourceType;
import com.wm.lang.ns.rsd.RESTParamType;
import com.wm.lang.ns.rsd.RestPath;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.openapi.models.Content;
import com.wm.lang.ns.openapi.models.ParameterType;
import com.wm.lang.ns.openapi.models.Response;
import com.wm.lang.ns.openapi.models.Responses;
import com.wm.lang.ns.openapi.models.Schema;
import com.wm.lang.ns.rsd.SwaggerXMLProperty;
import com.wm.util.Values;
import com.wm.net.HttpHeader;
import com.wm.net.HttpInputStream;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A REST descriptor of the test package SvcTest (svctest:api, its resource node
 * svctest.api:_greet) answers /rad/svctest:api/greet/{name} in the rad directive's handler: the operation's service runs with
 * its path or query parameter bound and its output comes back as JSON. The OpenAPI provider
 * descriptor svctest:pets serves its document (?openapi.json) with its own servers; the REST descriptor
 * its Swagger 2.0 document (?swagger.json, ?swagger.yaml). The restv2 directive runs the descriptor's
 * resource operations, the rest directive the _get service of the folder the path names.
 */
class RADServeTest {

	/**
	 * JUnit makes one directory for the whole class; the copied home lives in it.
	 */
	@TempDir
	static Path tmp;

	/** A path whose GET runs svctest.util:hello with "name" from the given source. */
	static RestPath greeting(RESTParamSourceType source) {
		// The resource name svctest.api:_greet matches the resource node written at api/_greet in
		// start().
		RESTOperation get = new RESTOperation(RESTOperationType.GET);
		get.setNsName("svctest.util:hello");
		// source decides where name is read from: the path variable {name} for /greet/{name}, the
		// query string for /hello.
		get.setParameters(Map.of("name", new RESTParam("name", source, RESTParamType.STRING, null, true, false)));
		com.wm.lang.ns.rsd.RESTResource res = new com.wm.lang.ns.rsd.RESTResource(NSName.create("svctest.api:_greet"));
		res.addOperation(get);
		RestPath path = new RestPath();
		path.addRestResource(res);
		return path;
	}

	@BeforeAll
	static void start() throws Exception {
		// Only SvcTest is copied from the test packages below, so none of their other packages
		// load here.
		Path home = StartedServer.copyHome(tmp, false);
		StartedServer.copy(Paths.get("src/test/resources/svctest/packages/SvcTest"), home.resolve("packages/SvcTest"));

		// def is reused at the provider below with only the subtype changed.
		Values def = new Values();
		def.put(NSNode.KEY_NODE_TYPE, NSRESTDescriptor.TYPE);
		def.put(NSNode.KEY_NODE_SUBTYPE, NSRESTV2Descriptor.SUBTYPE);
		NSRESTV2Descriptor rad = (NSRESTV2Descriptor) NSRESTDescriptor.create(null, def);
		// Both paths run hello: /greet/{name} takes name from the path, /hello from the query.
		rad.setRestPaths(Map.of("/greet/{name}", greeting(RESTParamSourceType.PATH), "/hello",
				greeting(RESTParamSourceType.QUERY)));
		rad.setAddRootElementToResponse(true);
		Path ns = home.resolve("packages/SvcTest/ns/svctest");
		// The same descriptor object is written three times as it changes, so the order counts.
		// bare is written before any general info is set, which is what
		// descriptorWithoutGeneralInfoFailsAlone checks.
		writeNode(ns.resolve("bare"), Values.use(rad.getAsData()));
		rad.setGeneralInfo(new RESTGeneralInfo());
		// api gets an empty general info; the swagger and routing tests use it.
		writeNode(ns.resolve("api"), Values.use(rad.getAsData()));
		rad.getGeneralInfo().setBasePath("greetings");
		// bad has the base path greetings, without a leading slash, and
		// descriptorWithABadBasePathIsNeitherLoadedNorSaved expects it not to load.
		writeNode(ns.resolve("bad"), Values.use(rad.getAsData()));
		rad.getGeneralInfo().setBasePath("/");

		// The resource node repeats the descriptor's two paths and their operations.
		NSRESTResource node = new NSRESTResource(null, null, NSName.create("svctest.api:_greet"));
		RESTResource resource = new RESTResource();
		resource.setOperations(List.of(new ResourceOperation("/greet/{name}", "svctest.util:hello", "GET"),
				new ResourceOperation("/hello", "svctest.util:hello", "GET")));
		node.setResource(resource);
		writeNode(ns.resolve("api/_greet"), Values.use(node.getAsData()));

		// The rest directive runs the _get service of the folder its path names. Here that is
		// svctest.people, with Bo taken from the path.
		Files.createDirectories(ns.resolve("people/_get"));
		// Reuses greet's node.ndf for a flow service node; only the flow.xml differs.
		Files.copy(ns.resolve("flows/greet/node.ndf"), ns.resolve("people/_get/node.ndf"));
		// The flow copies $resourceID, the last path segment of the rest request, into name and
		// calls hello. So /rest/svctest/people/Bo greets Bo.
		Files.write(ns.resolve("people/_get/flow.xml"), ("<FLOW VERSION=\"3.0\" CLEANUP=\"true\"><INVOKE SERVICE=\"svctest.util:hello\">"
				+ "<MAP MODE=\"INPUT\"><MAPCOPY FROM=\"/$resourceID;1;0\" TO=\"/name;1;0\"/></MAP></INVOKE></FLOW>")
				.getBytes(StandardCharsets.UTF_8));

		// The same def now with the provider subtype, so create returns an NSProviderDescriptor.
		def.put(NSNode.KEY_NODE_SUBTYPE, NSProviderDescriptor.SUBTYPE);
		NSProviderDescriptor provider = (NSProviderDescriptor) NSRESTDescriptor.create(null, def);
		// The relative file URL names source.json, written into the pets folder below.
		provider.setSwaggerUrl("file:source.json");
		Server server = new Server();
		server.setUrl("http://127.0.0.1/rad/svctest:pets");
		provider.setServers(List.of(server));
		Operation op = new Operation();
		// GET /pets/{id} runs hello. hello gets no name, so it fails, as the provider test
		// expects.
		op.setServiceNSName(NSName.create("svctest.util:hello"));
		// POST /pets runs svctest.flows:adopt, which sets 201 and answers its "201" record's body
		Operation adopt = new Operation();
		adopt.setServiceNSName(NSName.create("svctest.flows:adopt"));
		// The 201 response's JSON body is the document field body.
		Schema body = new Schema();
		body.setType(ParameterType.DOCUMENT);
		body.setFieldName("body");
		Content content = new Content();
		content.setSchema(body);
		Response created = new Response();
		created.setContent(Map.of("application/json", content));
		Responses responses = new Responses();
		responses.setHttpCode(Map.of("201", created));
		adopt.setResponses(responses);
		provider.setPaths(Map.of("/pets/{id}", Map.of("GET", op), "/pets", Map.of("POST", adopt)));
		writeNode(ns.resolve("pets"), Values.use(provider.getAsData()));
		// The source document of the provider, with its own servers entry and one GET path.
		Files.write(ns.resolve("pets/source.json"), ("{\"openapi\":\"3.0.1\",\"info\":{\"title\":\"pets\",\"version\":\"1\"},"
				+ "\"servers\":[{\"url\":\"http://elsewhere\"}],\"paths\":{\"/pets/{id}\":{\"get\":{\"parameters\":"
				+ "[{\"name\":\"id\",\"in\":\"path\",\"required\":true,\"schema\":{\"type\":\"string\"}}],"
				+ "\"responses\":{\"200\":{\"description\":\"a pet\"}}}}}}").getBytes(StandardCharsets.UTF_8));
		// adopt's output signature is a record 201 holding a document body with a string name; the
		// provider answers that body.
		NSRecord pet = new NSRecord(null, "body", 0);
		pet.addField("name", NSField.FIELD_STRING, 0);
		NSRecord answer = new NSRecord(null, "201", 0);
		answer.addField(pet);
		NSRecord out = new NSRecord(null, null, 0);
		out.addField(answer);
		writeNode(ns.resolve("flows/adopt"), new Values(new Object[][] {{"node_type", "service"}, {"svc_type", "flow"},
			{"svc_subtype", "default"}, {NSService.KEY_SVC_SIG, new NSSignature(new NSRecord(null, null, 0), out).getAsData()}}));
		// The flow sets response code 201, then puts Rex into 201/body/name.
		Files.write(ns.resolve("flows/adopt/flow.xml"), ("<FLOW VERSION=\"3.0\" CLEANUP=\"true\"><INVOKE SERVICE=\"pub.flow:setResponseCode\">"
				+ "<MAP MODE=\"INPUT\">" + set("/responseCode;1;0", "201") + "</MAP></INVOKE>"
				+ "<MAP MODE=\"STANDALONE\">" + set("/201;2;0/body;2;0/name;1;0", "Rex") + "</MAP></FLOW>").getBytes(StandardCharsets.UTF_8));
		// svctest:xml (from a source document): POST /items hands the "item" elements of its XML body to svctest.flows:keep
		RESTOperation post = new RESTOperation(RESTOperationType.POST);
		post.setNsName("svctest.flows:keep");
		// The body parameter is an array of the Item definition, wrapped in an items element.
		RESTParam items = new RESTParam("items", RESTParamSourceType.BODY, RESTParamType.OBJECT, null, true, false);
		items.setArray(true);
		items.setDefinitionName("Item");
		items.setReferenceDefinition("Item");
		SwaggerXMLProperty wrapper = new SwaggerXMLProperty();
		wrapper.setName("items");
		wrapper.setWrapped(true);
		items.setArrayXmlProp(wrapper);
		post.setParameters(Map.of("items", items));
		com.wm.lang.ns.rsd.RESTResource keep = new com.wm.lang.ns.rsd.RESTResource(NSName.create("svctest.xml:_items"));
		keep.addOperation(post);
		RestPath itemsPath = new RestPath();
		itemsPath.addRestResource(keep);
		// A separate REST V2 descriptor built from bare type and subtype values.
		NSRESTV2Descriptor xml = (NSRESTV2Descriptor) NSRESTDescriptor.create(null, new Values(new Object[][] {
			{NSNode.KEY_NODE_TYPE, NSRESTDescriptor.TYPE}, {NSNode.KEY_NODE_SUBTYPE, NSRESTV2Descriptor.SUBTYPE}}));
		xml.setRestPaths(Map.of("/items", itemsPath));
		xml.setGeneralInfo(new RESTGeneralInfo());
		xml.setSourceUri("file:items.json");
		// Each array element is an item XML element with one string child n.
		SwaggerXMLProperty item = new SwaggerXMLProperty();
		item.setName("item");
		RESTDefinition itemDef = new RESTDefinition("Item", "svctest.flows:keep");
		itemDef.setXmlProp(item);
		itemDef.addParameter(new RESTParam("n", RESTParamSourceType.BODY, RESTParamType.STRING, null, false, false));
		xml.setRESTDefinitions(Map.of("Item", itemDef));
		writeNode(ns.resolve("xml"), Values.use(xml.getAsData()));
		// Resource node for svctest.xml, with the single POST /items operation.
		NSRESTResource itemsNode = new NSRESTResource(null, null, NSName.create("svctest.xml:_items"));
		RESTResource itemsResource = new RESTResource();
		itemsResource.setOperations(List.of(new ResourceOperation("/items", "svctest.flows:keep", "POST")));
		itemsNode.setResource(itemsResource);
		writeNode(ns.resolve("xml/_items"), Values.use(itemsNode.getAsData()));
		// keep's output signature holds _generatedInput.
		NSRecord kept = new NSRecord(null, null, 0);
		kept.addField(new NSRecord(null, "_generatedInput", 1));
		writeNode(ns.resolve("flows/keep"), new Values(new Object[][] {{"node_type", "service"}, {"svc_type", "flow"},
			{"svc_subtype", "default"}, {NSService.KEY_SVC_SIG, new NSSignature(new NSRecord(null, null, 0), kept).getAsData()}}));
		// keep's flow does nothing. With CLEANUP false, unlike adopt and _get, its pipeline
		// holding the bound items is what the XML test expects back.
		Files.write(ns.resolve("flows/keep/flow.xml"), "<FLOW VERSION=\"3.0\" CLEANUP=\"false\"/>".getBytes(StandardCharsets.UTF_8));
		// The start comes after every node and file is written, since the package's nodes are read
		// as it loads.
		StartedServer.start(home);
	}

	/** A flow MAPSET of the text to the field. */
	static String set(String field, String text) {
		// The text goes into the XML unescaped, so it must hold no markup characters.
		return "<MAPSET FIELD=\"" + field + "\" OVERWRITE=\"true\"><DATA ENCODING=\"XMLValues\" I18N=\"true\">"
				+ "<Values version=\"2.0\"><value name=\"xml\">" + text + "</value></Values></DATA></MAPSET>";
	}

	@AfterAll
	static void stop() throws Exception {
		StartedServer.stop();
	}

	/**
	 * Sends one request over a loopback socket to the rad directive's handler, run in this thread
	 * as Administrator (with no licence key a request through the listener is refused before it
	 * reaches a handler), and reads the response: status line and headers, then the body.
	 */
	static String[] rad(String path, String headers) throws Exception {
		// GET is the default method.
		return rad("GET", path, headers);
	}

	static String[] rad(String method, String path, String headers) throws Exception {
		// RestHandlerFactory is the handler behind the rad directive.
		return serve(new RestHandlerFactory(), method, path, headers);
	}

	static String[] serve(HTTPHandler handler, String method, String path, String headers) throws Exception {
		InetAddress lo = InetAddress.getLoopbackAddress();
		// Port 0 picks a free port and the backlog is 1. The client connects before accept, so
		// accept returns at once with the server side.
		try (ServerSocket ss = new ServerSocket(0, 1, lo); Socket c = new Socket(lo, ss.getLocalPort());
				Socket s = ss.accept()) {
			// headers must end each line with CRLF. The CRLF added here ends the header block, and
			// a body, if any, is passed inside headers.
			c.getOutputStream().write((method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n" + headers + "\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			// A fresh invoke state, user and session on this thread, since the handler reads them
			// from the current thread's state.
			InvokeState.setCurrentState(new InvokeState());
			InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
			InvokeState.getCurrentState().setSession(StateManager.createContext("rad", UserManager.getUser("Administrator")));
			HTTPState state = new HTTPState(s);
			// Reads the request line and headers from the server side of the socket before the
			// handler runs.
			state.readHeader();
			try {
				handler.process(state);
			} catch (NotFoundException e) {
				state.setResponse(404, "Not Found");
			} catch (MethodNotAllowedException e) {
				state.setResponse(405, "Method Not Allowed");
			}
			state.getResponse().send();
			state.getResponseOutputStream().flush();
			// Closing the server side's output ends the stream, so readAllBytes on the client
			// returns.
			s.shutdownOutput();
			HttpInputStream in = new HttpInputStream(c.getInputStream());
			HttpHeader h = new HttpHeader(HttpHeader.RESPONSE);
			h.read(in);
			// First string: code, reason phrase and header map. Second: the body decoded as UTF-8.
			return new String[] {h.getResponseCode() + " " + h.getResponseMessage() + " " + h.getFieldsMap(),
				new String(in.readAllBytes(), StandardCharsets.UTF_8)};
		}
	}

	@Test
	void descriptorOperationRunsItsServiceWithAPathOrQueryParameter() throws Exception {
		String json = "Accept: application/json\r\nContent-Type: application/json\r\n";
		// %20 is decoded in the path variable, so the name is Ann Lee.
		String[] r = rad("/rad/svctest:api/greet/Ann%20Lee", json);
		assertTrue(r[0].startsWith("200 "), r[0] + r[1]);
		assertTrue(r[1].contains("\"greeting\":\"Hello, Ann Lee\""), r[1]);
		r = rad("/rad/svctest:api/hello?name=Bo", json);
		assertTrue(r[0].startsWith("200 ") && r[1].contains("\"greeting\":\"Hello, Bo\""), r[0] + r[1]);
		// A path no resource matches gives 404.
		r = rad("/rad/svctest:api/nothing/here", json);
		assertTrue(r[0].startsWith("404 "), r[0] + r[1]);
	}

	@Test
	void descriptorServesItsSwaggerDocument() throws Exception {
		String[] r = rad("/rad/svctest:api?swagger.json", "");
		assertTrue(r[0].startsWith("200 ") && r[0].contains("application/json"), r[0] + r[1]);
		// The swagger.json output is pretty-printed with a space on both sides of the colon.
		assertTrue(r[1].contains("\"swagger\" : \"2.0\"") && r[1].contains("\"/greet/{name}\""), r[1]);
		r = rad("/rad/svctest:api?swagger.yaml", "");
		assertTrue(r[0].startsWith("200 ") && r[1].contains("swagger: \"2.0\""), r[0] + r[1]);
	}

	@Test
	void servedSwaggerDocumentMakesAConsumer() throws Exception {
		// The served document is fed back to the consumer generator.
		String doc = rad("/rad/svctest:api?swagger.json", "")[1];
		// serve replaced this thread's invoke state, so the user is set again for
		// StartedServer.invoke.
		StartedServer.asAdministrator();
		StartedServer.invoke("wm.server.swagger:generateSwaggerConsumer", "swaggerContent", doc, "packageName", "SvcTest",
				"folderName", "svctest.consumer", "radName", "api");
		assertTrue(Namespace.current().getNode("svctest.consumer:api") instanceof NSRESTConsumerDescriptor);
	}

	@Test
	void restDirectivesRunTheServiceOfTheirPath() throws Exception {
		String json = "Accept: application/json\r\n";
		// The restv2 directive routes by the descriptor's resource operations, the rest directive
		// by folder and _get service.
		String[] r = serve(new RESTHandlerV2(), "GET", "/restv2/svctest:api/greet/Ann", json);
		assertTrue(r[0].startsWith("200 ") && r[1].contains("\"greeting\":\"Hello, Ann\""), r[0] + r[1]);
		r = serve(new RESTHandler(), "GET", "/rest/svctest/people/Bo", json);
		assertTrue(r[0].startsWith("200 ") && r[1].contains("\"greeting\":\"Hello, Bo\""), r[0] + r[1]);
	}

	@Test
	void providerRunsTheMatchedOperationsServiceAndRefusesUnknownPathsAndMethods() throws Exception {
		// svctest.util:hello gets no name here, so its own error shows that it ran
		String[] r = rad("/rad/svctest:pets/pets/7", "Accept: application/json\r\n");
		// A 500 whose body names $service as hello shows the operation's service ran and failed.
		assertTrue(r[0].startsWith("500 ") && r[1].contains("\"$service\":\"svctest.util:hello\""), r[0]);
		assertTrue(rad("/rad/svctest:pets/cats/1", "")[0].startsWith("404 "));
		// DELETE is not defined for /pets/{id}, so 405, not 404.
		assertTrue(rad("DELETE", "/rad/svctest:pets/pets/1", "")[0].startsWith("405 "));
	}

	@Test
	void providerAnswersTheStatusItsServiceSetsWithItsReasonPhraseAndResponse() throws Exception {
		// Content-Length 0 gives the POST an empty body.
		String[] r = rad("POST", "/rad/svctest:pets/pets", "Accept: application/json\r\nContent-Length: 0\r\n");
		// The status the flow set comes back with its reason phrase Created.
		assertTrue(r[0].startsWith("201 Created "), r[0] + r[1]);
		assertTrue(r[1].contains("\"name\":\"Rex\""), r[1]);
	}

	@Test
	void providerServesItsOpenAPIDocumentWithItsOwnServers() throws Exception {
		String[] r = rad("/rad/svctest:pets?openapi.json", "");
		assertTrue(r[0].startsWith("200 ") && r[0].contains("application/json"), r[0] + r[1]);
		// The servers set on the provider replace the source document's servers.
		assertTrue(r[1].contains("\"/pets/{id}\"") && r[1].contains("http://127.0.0.1/rad/svctest:pets")
				&& !r[1].contains("elsewhere"), r[1]);
	}

	/** Repeated elements of an XML request body reach the service as the array of the descriptor's definition. */
	@Test
	void descriptorBindsRepeatedElementsOfAnXMLBody() throws Exception {
		String body = "<?xml version=\"1.0\"?><items><item><n>a</n></item><item><n>b</n></item></items>";
		String[] r = rad("POST", "/rad/svctest:xml/items", "Accept: application/json\r\nContent-Type: application/xml\r\n"
				+ "Content-Length: " + body.length() + "\r\n\r\n" + body);
		// The two item elements reach keep as a two-element array of n fields.
		assertTrue(r[0].startsWith("200 ") && r[1].contains("[{\"n\":\"a\"},{\"n\":\"b\"}]"), r[0] + r[1]);
	}

	/** A form body's repeated field whose name holds "List" inside keeps its name and its values. */
	@Test
	void repeatedFormFieldWithListInsideItsNameKeepsItsValues() throws Exception {
		NSRecord form = new NSRecord(null, "form", 0);
		// Dimension 1 makes myListField a string list, so both a and b are kept.
		form.addField("myListField", NSField.FIELD_STRING, 1);
		Schema schema = new Schema();
		schema.setType(ParameterType.DOCUMENT);
		schema.setFieldName("form");
		IData out = new FormContentMapper().mapStringContentToField("myListField=a&myListField=b", schema, form);
		assertTrue(String.valueOf(out).contains("myListField=[a, b]"), String.valueOf(out));
	}

	/** A document type recursive through its second reference is found so; one that refers twice to a plain one is not. */
	@Test
	void recursionThroughALaterReferenceIsFound() throws Exception {
		Namespace ns = Namespace.current();
		// The records are put into the live namespace so each NSRecordRef resolves by name.
		NSRecord leaf = new NSRecord(ns, null, 0);
		leaf.setNSName(NSName.create("svctest.rec:leaf"));
		NSRecord pair = new NSRecord(ns, null, 0);
		pair.setNSName(NSName.create("svctest.rec:pair"));
		// pair refers to leaf twice; a second visit to a plain record is not recursion.
		pair.addField(new NSRecordRef(ns, "first", leaf.getNSName(), 0));
		pair.addField(new NSRecordRef(ns, "second", leaf.getNSName(), 0));
		NSRecord loop = new NSRecord(ns, null, 0);
		loop.setNSName(NSName.create("svctest.rec:loop"));
		loop.addField(new NSRecordRef(ns, "leaf", leaf.getNSName(), 0));
		// loop refers to itself only in its second field, so the search must go on past the first
		// reference to find it.
		loop.addField(new NSRecordRef(ns, "again", loop.getNSName(), 0));
		ns.putNode(leaf);
		ns.putNode(pair);
		ns.putNode(loop);
		FormContentMapper mapper = new FormContentMapper();
		// Each call starts with an empty LinkedList.
		assertTrue(mapper.isRecursiveRecord(new NSRecordRef(ns, "loop", loop.getNSName(), 0), new LinkedList<>()));
		assertFalse(mapper.isRecursiveRecord(new NSRecordRef(ns, "pair", pair.getNSName(), 0), new LinkedList<>()));
	}

	/**
	 * A REST descriptor whose base path does not start with "/" does not load, and one whose base
	 * path holds a space is not saved, each with the validator's message.
	 */
	@Test
	void descriptorWithABadBasePathIsNeitherLoadedNorSaved() throws Exception {
		// bad did not load, so its paths answer 404. The validator's message is kept under the
		// package state's errors.
		assertTrue(rad("/rad/svctest:bad/greet/Bo", "")[0].startsWith("404 "));
		StartedServer.asAdministrator();
		Object error = StartedServer.invoke("wm.server.packages:packageInfo", "package", "SvcTest")
				.getNested("state", "errors", "svctest:bad");
		assertTrue(String.valueOf(error).contains("must start with /"), String.valueOf(error));
		Values def = Values.use(((NSRESTV2Descriptor) Namespace.current().getNode("svctest:api")).getAsData());
		// A copy of api whose base path holds a space, saved as svctest:spaced in SvcTest through
		// putNode.
		NSRESTV2Descriptor spaced = (NSRESTV2Descriptor) NSRESTDescriptor.create(null, def);
		spaced.getGeneralInfo().setBasePath("/my greetings");
		Values data = Values.use(spaced.getAsData());
		data.put(NSNode.KEY_NODE_NSNAME, "svctest:spaced");
		data.put(NSNode.KEY_NODE_PKG, "SvcTest");
		ServiceException e = assertThrows(ServiceException.class, () -> Service.doInvoke(NSName.create("wm.server.ns:putNode"), data));
		assertTrue(e.getMessage().contains("not allowed in a URI"), e.getMessage());
		// The refused putNode leaves no node with that name.
		assertNull(Namespace.current().getNode("svctest:spaced"));
	}

	/**
	 * A REST descriptor without its general info (svctest:bare) fails its check alone: it is not
	 * loaded, with its error in the package's state, while the package's other nodes load and
	 * serve; putNode refuses to save one with that error.
	 */
	@Test
	void descriptorWithoutGeneralInfoFailsAlone() throws Exception {
		StartedServer.asAdministrator();
		Object error = StartedServer.invoke("wm.server.packages:packageInfo", "package", "SvcTest")
				.getNested("state", "errors", "svctest:bare");
		assertTrue(String.valueOf(error).contains("svctest:bare is incomplete"), String.valueOf(error));
		// api in the same package still serves, so only bare failed.
		assertTrue(rad("/rad/svctest:api/hello?name=Bo", "Accept: application/json\r\n")[0].startsWith("200 "));
		Values data = Values.use(((NSRESTV2Descriptor) Namespace.current().getNode("svctest:api")).getAsData());
		// Without generalInfo, putNode fails with the same check as at load and saves nothing.
		data.remove("generalInfo");
		data.put(NSNode.KEY_NODE_NSNAME, "svctest:bare");
		data.put(NSNode.KEY_NODE_PKG, "SvcTest");
		ServiceException e = assertThrows(ServiceException.class, () -> Service.doInvoke(NSName.create("wm.server.ns:putNode"), data));
		assertTrue(e.getMessage().contains("svctest:bare is incomplete"), e.getMessage());
	}
}
