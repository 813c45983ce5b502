/*
 * Generates a SOAP consumer from the bundled greeter.wsdl into a SoapGen package on a freshly
 * started server. It then checks the descriptor's binding name, soapAction and endpoint, the
 * operations and resources the manager lists, and the signature of the hello service. The package
 * folder and a minimal manifest are written before the server starts.
 */
package com.talrero.is.connectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrero.is.oauth.StartedServer;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.util.Values;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SOAP connector makes a consumer web service descriptor from a WSDL (through
 * wm.server.ws:wsdl2wsd) with a connector service per operation, which listOperations lists;
 * a service's signature holds the schema content of its messages.
 */
class SOAPConnectorTest {

	@TempDir
	static Path tmp;

	@BeforeAll
	static void start() throws Exception {
		Path home = StartedServer.copyHome(tmp, false);
		Files.createDirectories(home.resolve("packages/SoapGen/ns"));
		Files.writeString(home.resolve("packages/SoapGen/manifest.v3"), "<Values version=\"2.0\"></Values>\n");
		StartedServer.start(home);
	}

	@AfterAll
	static void stop() throws Exception {
		StartedServer.stop();
	}

	@Test
	void wsdlMakesAConnectorWithItsOperations() throws Exception {
		StartedServer.asAdministrator();
		Path wsdl = tmp.resolve("greeter.wsdl");
		// The WSDL is copied from the resources beside this class into tmp so that wsdlUrl can be
		// a plain file path.
		Files.copy(SOAPConnectorTest.class.getResourceAsStream("greeter.wsdl"), wsdl);
		IData metadata = IDataFactory.create(new Object[][] { { "wsdlUrl", wsdl.toString() } });
		ConnectorConfigManager manager = ConnectorConfigManager.instance();
		manager.createConnector("soap", IDataFactory.create(new Object[][] { { "projectName", "demo" },
				{ "packageName", "SoapGen" }, { "connectorName", "greeter" }, { "connectorMetadata", metadata } }));

		NSWSDescriptor wsd = (NSWSDescriptor) Namespace.current().getNode("project.demo.soap.connectors:greeter");
		assertEquals("GreeterBinding", wsd.getBinders()[0].getBindingName());
		// operations and binders are IData arrays in the descriptor's values; only the first entry
		// of each is checked.
		Values helloOp = Values.use(((IData[]) wsd.getValues().get("operations"))[0]);
		assertEquals("urn:greeter:hello", helloOp.getString("soapAction"));
		assertEquals("http://127.0.0.1:5555/ws/greeter", Values.use(((IData[]) wsd.getValues().get("binders"))[0]).getString("endpointURL"));

		// The expected order puts bye before hello, which is why ops.get(1) below is
		// Greeter_hello.
		List<ServiceInfo> ops = manager.listOperations("soap", "project.demo.soap.connectors:greeter");
		assertEquals(List.of("project.demo.soap.connectors.greeter_.connectors:Greeter_bye",
				"project.demo.soap.connectors.greeter_.connectors:Greeter_hello"),
				ops.stream().map(ServiceInfo::getNamespace).collect(Collectors.toList()));
		// Two resources are expected in SoapGen for this single connector.
		assertEquals(2, manager.listResources("soap", "SoapGen").size());
		IData sig = manager.getServiceSignature("soap", ops.get(1).getNamespace());
		// sig_in is rebuilt as an NSRecord whose first field is the hello element, and the first
		// field of that is name.
		NSRecord hello = (NSRecord) NSRecord.create(Namespace.current(), IDataUtil.getIData(sig.getCursor(), "sig_in")).getFields()[0];
		assertEquals("hello", hello.getName());
		assertEquals("name", hello.getFields()[0].getName());
	}
}
