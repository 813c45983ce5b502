package com.talrero.is.connectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.is.oauth.StartedServer;
import com.talrero.is.rest.openapi.OpenAPIDescriptorGenerator;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSRESTConsumerDescriptor;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.openapi.NSConsumerDescriptor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The REST connector generates a consumer from an OpenAPI 3 or a Swagger 2.0 document (through
 * wm.server.openapi:generateConsumer and wm.server.swagger:generateSwaggerConsumer): the document
 * types of its schemas, a service per operation with the operation's parameters, and the
 * consumer descriptor (which keeps the document). A document that breaks the OpenAPI rules is refused with the rule's message.
 */
class RESTConnectorTest {

	@TempDir
	static Path tmp;

	@BeforeAll
	static void start() throws Exception {
		Path home = StartedServer.copyHome(tmp, false);
		Files.createDirectories(home.resolve("packages/RestGen/ns"));
		Files.write(home.resolve("packages/RestGen/manifest.v3"), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Values version=\"2.0\"><value name=\"enabled\">yes</value><value name=\"version\">1.0</value></Values>")
				.getBytes(StandardCharsets.UTF_8));
		StartedServer.start(home);
	}

	@AfterAll
	static void stop() throws Exception {
		StartedServer.stop();
	}

	@BeforeEach
	void administrator() throws Exception {
		InvokeState.setCurrentState(new InvokeState());
		InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
	}

	static void generate(String name, String version, String document) throws Exception {
		Path source = tmp.resolve(name + ".json");
		Files.write(source, document.getBytes(StandardCharsets.UTF_8));
		IData metadata = IDataFactory.create(new Object[][] { { "SOURCE_LOCATION", source.toString() },
				{ "SOURCE_VERSION", version } });
		ConnectorConfigManager.instance().createConnector("rest", IDataFactory.create(new Object[][] {
				{ "projectName", "demo" }, { "packageName", "RestGen" }, { "connectorName", name },
				{ "connectorMetadata", metadata } }));
	}

	@Test
	void openAPIDocumentMakesAConsumer() throws Exception {
		generate("pets", "openapi", "{\"openapi\":\"3.0.1\",\"info\":{\"title\":\"pets\",\"version\":\"1\"},"
				+ "\"paths\":{\"/pets/{id}\":{\"get\":{\"operationId\":\"getPet\",\"parameters\":[{\"name\":\"id\","
				+ "\"in\":\"path\",\"required\":true,\"schema\":{\"type\":\"string\"}}],\"responses\":{\"200\":{"
				+ "\"description\":\"a pet\",\"content\":{\"application/json\":{\"schema\":{\"$ref\":\"#/components/schemas/Pet\"}}}}}}}},"
				+ "\"components\":{\"schemas\":{\"Pet\":{\"type\":\"object\",\"properties\":{\"name\":{\"type\":\"string\"}}}}}}");
		Namespace ns = Namespace.current();
		NSConsumerDescriptor descriptor = (NSConsumerDescriptor) ns.getNode("project.demo.rest.connectors:pets");
		assertTrue(new OpenAPIDescriptorGenerator(descriptor).getRESTDescriptor().contains("operationId: getPet"));
		NSRecord pet = (NSRecord) ns.getNode("project.demo.rest.connectors.pets_.docTypes:Pet");
		assertEquals("name", pet.getFields()[0].getName());
		NSService svc = (NSService) ns.getNode("project.demo.rest.connectors.pets_.connectors:getPet");
		NSRecord params = (NSRecord) svc.getSignature().getInput().getFieldByName("params");
		assertTrue(((NSRecord) params.getFieldByName("path")).getFieldByName("id") != null);
	}

	@Test
	void documentWithATagRepeatedInAnOperationIsRefused() throws Exception {
		ConnectorConfigException e = assertThrows(ConnectorConfigException.class, () -> generate("bad", "openapi",
				"{\"openapi\":\"3.0.1\",\"info\":{\"title\":\"bad\",\"version\":\"1\"},\"paths\":{\"/pets\":{\"get\":{"
				+ "\"tags\":[\"pets\",\"pets\"],\"responses\":{\"200\":{\"description\":\"pets\"}}}}}}"));
		assertTrue(e.getMessage().contains("Operations list the same tag more than once"), e.getMessage());
		assertNull(Namespace.current().getNode("project.demo.rest.connectors:bad"));
	}

	@Test
	void swaggerDocumentMakesAConsumer() throws Exception {
		generate("stores", "swagger", "{\"swagger\":\"2.0\",\"info\":{\"title\":\"stores\",\"version\":\"1\"},"
				+ "\"host\":\"127.0.0.1\",\"paths\":{\"/stores\":{\"get\":{\"operationId\":\"listStores\",\"parameters\":"
				+ "[{\"name\":\"city\",\"in\":\"query\",\"type\":\"string\"}],\"responses\":{\"200\":{\"description\":\"stores\","
				+ "\"schema\":{\"$ref\":\"#/definitions/Store\"}}}}}},"
				+ "\"definitions\":{\"Store\":{\"type\":\"object\",\"properties\":{\"city\":{\"type\":\"string\"}}}}}");
		Namespace ns = Namespace.current();
		assertTrue(ns.getNode("project.demo.rest.connectors:stores") instanceof NSRESTConsumerDescriptor);
		NSRecord store = (NSRecord) ns.getNode("project.demo.rest.connectors.stores_.docTypes:Store");
		assertEquals("city", store.getFields()[0].getName());
		NSService svc = (NSService) ns.getNode("project.demo.rest.connectors.stores_.services:listStores");
		assertTrue(svc.getSignature().getInput().getFieldByName("city") != null);
	}
}
