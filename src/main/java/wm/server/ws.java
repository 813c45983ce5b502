/*
 * Builds consumer web service descriptors from WSDL documents and saves web service endpoint
 * aliases. wsdl2wsd reads the WSDL and gathers its top-level schema declarations once. For each
 * SOAP port it records a binder; for each binding operation, an operation record and a connector
 * flow service whose signature is derived from the schema. Each connector's single flow step is
 * invokeConnector, which finds its records through the connector's parentWsd and the serviceName
 * and bindingName keys wsdl2wsd wrote. It builds the SOAP request from the pipeline, sends it
 * through Axis2 and merges the reply back.
 */
package wm.server;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.WebServicesModule;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.wss.ISAdapter;
import com.wm.app.b2b.ws.util.WSEndpointManagerHelper;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.lang.websvc.WSEndpoint.TransportInfo.TransportType;
import com.wm.lang.websvc.WSEndpoint.WSEndpointAliasType;
import com.wm.lang.websvc.WSEndpointManager;
import com.wm.lang.wsdl.WMWSDLLocator;
import com.wm.util.Values;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.extensions.soap12.SOAP12Binding;
import javax.wsdl.extensions.soap12.SOAP12Body;
import javax.wsdl.extensions.soap12.SOAP12Operation;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.OperationClient;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The wm.server.ws services: web service endpoint aliases, and web service descriptors made from WSDL documents.
 */
public class ws {

	/**
	 * Only elements in this namespace count as schema content in children and declarations.
	 */
	private static final String XSD = "http://www.w3.org/2001/XMLSchema";

	private ws() {
	}

	/**
	 * Saves the provider or consumer web service endpoint alias "alias" of type "aliasType"
	 * (PROVIDER or CONSUMER): "description", "executeACL", "transportInfo" (its "transportType"
	 * and settings), "messageInfo", "messageAddressingProperties" and
	 * "reliableMessagingProperties" (empty when not given), as the configuration variables give
	 * them; the endpoint store keeps it for the next start. The alias name is required.
	 */
	public static void addEndpoint(IData pipeline) throws ServiceException {
		IDataMap p = new IDataMap(pipeline);
		// aliasType must name a WSEndpointAliasType constant exactly; absent or unknown text makes
		// valueOf throw before the alias name is checked.
		saveEndpoint(p, WSEndpointAliasType.valueOf(p.getAsString("aliasType")));
	}

	/** Saves the message addressing endpoint alias "alias", with the inputs of addEndpoint. */
	public static void addMessageAddressingEndpoint(IData pipeline) throws ServiceException {
		saveEndpoint(new IDataMap(pipeline), WSEndpointAliasType.MESSAGE_ADDRESSING);
	}

	private static void saveEndpoint(IDataMap p, WSEndpointAliasType type) throws ServiceException {
		// A blank alias name is refused before any endpoint is built.
		if (p.getAsNonEmptyString("alias") == null) {
			throw new ServiceException("Missing required parameter: alias");
		}
		Object messageInfo = p.get("messageInfo");
		Object addressing = p.get("messageAddressingProperties");
		Object reliable = p.get("reliableMessagingProperties");
		try {
			// Input keys are renamed for WSEndpoint.create: alias becomes aliasName and
			// reliableMessagingProperties becomes reliableMessagingConfiguration; message,
			// addressing and reliability settings that are left out become empty records, while
			// transportInfo is passed as given.
			WSEndpoint e = WSEndpoint.create(IDataFactory.create(new Object[][] { { "aliasName", p.getAsString("alias") },
					{ "description", p.getAsString("description") }, { "aliasType", type.name() },
					{ "executeACL", p.getAsString("executeACL") }, { "transportInfo", p.get("transportInfo") },
					{ "messageInfo", messageInfo == null ? IDataFactory.create() : messageInfo },
					{ "messageAddressingProperties", addressing == null ? IDataFactory.create() : addressing },
					{ "reliableMessagingConfiguration", reliable == null ? IDataFactory.create() : reliable } }));
			// The endpoint parsed from that record, not the raw pipeline, supplies every value
			// saved.
			WSEndpointManagerHelper.addEndpoint(WSEndpointManager.current(), e.getAliasName(), null, e.getDescription(), type,
					e.getTransportInfo(), e.getMessageInfo(), e.getMessageAddressingProperties(),
					e.getReliableMessagingConfiguration(), e.getExecuteACL());
			p.put("message", "Web service endpoint alias " + e.getAliasName() + " saved");
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	/**
	 * Makes the consumer web service descriptor "node_nsName" in package "node_pkg" from a WSDL
	 * ("wsdlSources", the WSDL first, as WSDLSourceBuilder reads them, else "wsdlURL"): a binder
	 * per SOAP binding of the WSDL's services with its port type, operations, endpoint and SOAP
	 * version (that of its port's address), an operation with its style (rpc or document), and in
	 * the folder "<folder>.<descriptor>_.connectors" a connector service "<portType>_<operation>"
	 * per operation, whose signature holds the parts of the operation's input and output messages
	 * with the content their schema (in the WSDL or a schema document it imports) gives them, and
	 * which calls the operation (invokeConnector).
	 */
	public static void wsdl2wsd(IData pipeline) throws ServiceException {
		IDataMap p = new IDataMap(pipeline);
		Package pkg = PackageManager.getPackage(p.getAsString("node_pkg"));
		String nsName = p.getAsNonEmptyString("node_nsName");
		if (pkg == null || nsName == null) {
			throw new ServiceException("An existing package and a descriptor name are required");
		}
		NSName name = NSName.create(nsName);
		Namespace namespace = Namespace.current();
		try {
			WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
			reader.setFeature("javax.wsdl.verbose", false);
			Definition def;
			// The first source is the WSDL itself, parsed from its own text with its uri as base;
			// without sources the WSDL is read from wsdlURL.
			IData[] sources = (IData[]) p.get("wsdlSources");
			if (sources != null && sources.length > 0) {
				IDataMap wsdl = new IDataMap(sources[0]);
				def = reader.readWSDL(wsdl.getAsString("uri"), root(sources[0]));
			} else {
				def = reader.readWSDL(new WMWSDLLocator(p.getAsString("wsdlURL")));
			}
			// Built once and shared by every connector signature and by the qualified check below.
			Map<String, Element> decls = declarations(def, sources);
			// Descriptor orders.api:OrderService gives folder orders.api.OrderService_ and
			// connector folder orders.api.OrderService_.connectors.
			String folder = name.getInterfaceName() + "." + name.getNodeName() + "_";
			String connectors = folder + ".connectors";
			makeFolder(pkg, folder);
			makeFolder(pkg, connectors);
			List<IData> binders = new ArrayList<>();
			List<IData> operations = new ArrayList<>();
			String serviceName = null;
			for (Object s : def.getServices().values()) {
				Service service = (Service) s;
				// The descriptor names only the first service met, though the ports of every
				// service are walked.
				if (serviceName == null) {
					serviceName = service.getQName().toString();
				}
				for (Object o : service.getPorts().values()) {
					Port port = (Port) o;
					String endpoint = null;
					boolean soap12 = false;
					// The last SOAP address of the port wins as endpoint, and any SOAP 1.2 address
					// marks the binder as SOAP 1.2.
					for (Object e : port.getExtensibilityElements()) {
						endpoint = e instanceof SOAPAddress ? ((SOAPAddress) e).getLocationURI()
								: e instanceof SOAP12Address ? ((SOAP12Address) e).getLocationURI() : endpoint;
						soap12 |= e instanceof SOAP12Address;
					}
					// Ports without a SOAP address give no binder and no operations.
					if (endpoint == null) {
						continue;
					}
					Binding binding = port.getBinding();
					String portType = binding.getPortType().getQName().getLocalPart();
					List<String> opNames = new ArrayList<>();
					for (Object b : binding.getBindingOperations()) {
						BindingOperation bop = (BindingOperation) b;
						String opName = bop.getName();
						opNames.add(opName);
						NSName svcName = NSName.create(connectors, portType + "_" + opName);
						// An existing connector service is kept as it is, so running again does
						// not replace signatures made earlier.
						if (!namespace.nodeExists(svcName)) {
							makeService(namespace, pkg, svcName, name, bop, decls);
						}
						// the namespace of the request's elements: that of its part's element, and of their children too when qualified
						Part part = bop.getOperation().getInput() == null ? null
								: (Part) bop.getOperation().getInput().getMessage().getOrderedParts(null).stream().findFirst().orElse(null);
						QName element = part == null ? null : part.getElementName();
						// decls holds only schema children, so the parent of decl is the schema
						// element whose elementFormDefault decides qualified below.
						Element decl = element == null ? null : decls.get("element:" + element.getLocalPart());
						// an RPC operation's parts go inside its element, in the namespace of its soap:body
						String rpc = rpcNamespace(binding, bop);
						// invokeConnector finds this record by serviceName and then its binder by
						// bindingName; namespace is the soap:body one for rpc, else that of the
						// first input part's element.
						operations.add(IDataFactory.create(new Object[][] { { "operationName", opName },
								{ "serviceName", svcName.getFullName() }, { "soapAction", soapAction(bop) },
								{ "bindingName", binding.getQName().getLocalPart() }, { "style", rpc == null ? "document" : "rpc" },
								{ "namespace", rpc != null ? rpc : element == null ? null : element.getNamespaceURI() },
								{ "qualified", String.valueOf(decl != null && "qualified".equals(((Element) decl.getParentNode()).getAttribute("elementFormDefault"))) } }));
					}
					// transportType follows only the endpoint's scheme: an address starting with
					// https is HTTPS, anything else HTTP.
					binders.add(IDataFactory.create(new Object[][] { { "bindingName", binding.getQName().getLocalPart() },
							{ "portTypeName", portType }, { "transportType", endpoint.startsWith("https") ? "HTTPS" : "HTTP" },
							{ "endpointURL", endpoint }, { "soapVersion", soap12 ? "SOAP 1.2" : "SOAP 1.1" },
							{ "operationNames", opNames.toArray(new String[0]) } }));
				}
			}
			// Reached after the folders and any connector services have already been made.
			if (binders.isEmpty()) {
				throw new ServiceException("The WSDL has no SOAP binding with an endpoint");
			}
			Values wsd = new Values();
			wsd.put(NSNode.KEY_NODE_TYPE, NSWSDescriptor.TYPE.getType());
			wsd.put(NSNode.KEY_NODE_NSNAME, name.getFullName());
			wsd.put(NSNode.KEY_NODE_PKG, pkg.getName());
			// A consumer descriptor, so inbound is false.
			wsd.put("inbound", "false");
			wsd.put("serviceName", serviceName);
			wsd.put("wsdlURL", p.getAsString("wsdlURL"));
			wsd.put("originURI", p.getAsString("originURI"));
			// An absent or non-true enableCompatibility gives false.
			wsd.put("compatibilityModeEnabled", String.valueOf(Boolean.parseBoolean(p.getAsString("enableCompatibility"))));
			wsd.put("binders", binders.toArray(new IData[0]));
			wsd.put("operations", operations.toArray(new IData[0]));
			ns.makeNode(wsd);
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	private static void makeFolder(Package pkg, String folder) throws ServiceException {
		// Record for a node of type interface, owned by the package, under the dotted folder name.
		ns.makeNode(IDataFactory.create(new Object[][] { { NSNode.KEY_NODE_NSNAME, folder },
				{ NSNode.KEY_NODE_PKG, pkg.getName() }, { NSNode.KEY_NODE_TYPE, "interface" } }));
	}

	/**
	 * A connector flow service of the descriptor whose input and output hold the parts of the
	 * operation's messages, and whose flow invokes wm.server.ws:invokeConnector.
	 */
	private static void makeService(Namespace namespace, Package pkg, NSName svcName, NSName wsd, BindingOperation bop,
			Map<String, Element> decls) throws ServiceException {
		// Node settings of the connector; parentWsd is what invokeConnector follows back to the
		// descriptor.
		Values def = new Values();
		def.put(NSNode.KEY_NODE_NSNAME, svcName.getFullName());
		def.put(NSNode.KEY_NODE_PKG, pkg.getName());
		def.put(NSNode.KEY_NODE_TYPE, "service");
		def.put("parentWsd", wsd.getFullName());
		FlowSvcImpl svc = new FlowSvcImpl(pkg, svcName, def);
		svc.setServiceType(NSServiceType.create("flow", "webservice"));
		Operation op = bop.getOperation();
		// A missing input or output message gives an empty record.
		svc.setSignature(new NSSignature(record(namespace, op.getInput() == null ? null : op.getInput().getMessage(), decls),
				record(namespace, op.getOutput() == null ? null : op.getOutput().getMessage(), decls)));
		Values invoke = new Values();
		invoke.put("type", "INVOKE");
		invoke.put("service", "wm.server.ws:invokeConnector");
		// Input and output validation is switched off for the one step.
		invoke.put("validate-in", "$none");
		invoke.put("validate-out", "$none");
		// The flow has exactly one step, the invoke of invokeConnector, which therefore runs
		// inside this connector's flow state.
		FlowRoot root = new FlowRoot();
		root.addNode(new FlowInvoke(invoke));
		svc.setFlowRoot(root, false);
		ns.makeNode(svc.getAsData());
	}

	/**
	 * The step of the connector services wsdl2wsd makes (the flow service running it): sends the
	 * SOAP request of the connector's operation, in the SOAP version of its binder, an element per
	 * value of the pipeline that its input signature holds (for an RPC operation inside an element
	 * named after the operation, in the namespace of its soap:body), to the endpoint of the
	 * operation's binding (that of the consumer endpoint alias the binding's port alias names, when
	 * there is one, with the alias's user and authentication type, Basic when it names none, its
	 * proxy alias, its key store and key aliases and the trust store alias of its message settings)
	 * through the outbound HTTP transport of the server's SOAP stack, and puts the response body's
	 * elements (an RPC operation's: those of the body's element) into the pipeline as its output
	 * signature reads them; a SOAP fault fails the service with the fault's reason.
	 */
	public static void invokeConnector(IData pipeline) throws ServiceException {
		// The running flow's root names the connector service, so this only resolves when invoked
		// as the step of such a connector.
		FlowSvcImpl connector = (FlowSvcImpl) Namespace.current().getNode(
				NSName.create(InvokeState.getCurrentState().getFlowState().getRoot().getNSName()));
		NSWSDescriptor wsd = (NSWSDescriptor) Namespace.current().getNode(NSName.create(connector.getParentWSD()));
		// The operation is found by the connector's full name, then its binder by the operation's
		// binding name; a missing record fails in find.
		Values op = find((IData[]) wsd.getValues().get("operations"), "serviceName", connector.getNSName().getFullName());
		Values binder = find((IData[]) wsd.getValues().get("binders"), "bindingName", op.getString("bindingName"));
		ServiceClient client = null;
		try {
			Options options = new Options();
			String address = binder.getString("endpointURL");
			WSBinder b = WSBinder.create(binder);
			// The binder's port alias, or the descriptor's default, names the consumer endpoint
			// alias for the binder's transport type; without one the WSDL endpoint is used with no
			// credentials or stores.
			WSEndpoint alias = WSEndpointManagerHelper.getConsumerEndpoint(WSEndpointManager.current(),
					b.getPortAliasOrDefault(wsd), TransportType.valueOf(b.getTransportType()));
			if (alias != null) {
				IDataMap http = new IDataMap(alias.getTransportInfo().getSettingsAsData());
				String host = http.getAsString("host");
				// Only scheme, host and port are replaced and the WSDL endpoint's path and query
				// are kept; an empty port gives -1, the scheme's default port, e.g. host gw and
				// port 8443 over HTTPS send the WSDL path /ws/Orders to gw:8443 with https.
				if (host != null && !host.isEmpty()) {
					String port = http.getAsString("port");
					address = new URL(alias.getTransportInfo().isTransportTypeHTTPS() ? "https" : "http", host,
							port == null || port.isEmpty() ? -1 : Integer.parseInt(port), new URL(address).getFile()).toString();
				}
				if (alias.getTransportInfo().getUser() != null) {
					HttpTransportProperties.Authenticator auth = new HttpTransportProperties.Authenticator();
					auth.setUsername(alias.getTransportInfo().getUser());
					auth.setPassword(alias.getTransportInfo().getPassword());
					String authType = http.getAsString("authType");
					// The authentication type falls back to Basic when the alias names none.
					auth.setAuthSchemes(List.of(authType == null || authType.isEmpty()
							? HttpTransportProperties.Authenticator.BASIC : authType));
					options.setProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_", auth);
				}
				// Copied even when absent, so these properties may be null.
				for (String key : new String[] {"proxyAlias", "keyStoreAlias", "keyAlias"}) {
					options.setProperty(key, http.getAsString(key));
				}
				options.setProperty("trustStoreAlias", alias.getMessageInfo() == null ? null : alias.getMessageInfo().getTrustStoreAlias());
			}
			options.setTo(new EndpointReference(address));
			// An empty or missing soapAction sets disableSoapAction instead of an action.
			if (op.getString("soapAction") != null && !op.getString("soapAction").isEmpty()) {
				options.setAction(op.getString("soapAction"));
			} else {
				options.setProperty("disableSoapAction", Boolean.TRUE);
			}
			// The client uses the server's own Axis2 configuration context.
			client = new ServiceClient((ConfigurationContext) Server.getWebServicesInjector()
					.getInstance(WebServicesModule.class).getAxisConfigContext(), null);
			client.setOptions(options);
			// Any soapVersion other than SOAP 1.2 gives a SOAP 1.1 envelope.
			SOAPFactory factory = "SOAP 1.2".equals(binder.getString("soapVersion")) ? OMAbstractFactory.getSOAP12Factory()
					: OMAbstractFactory.getSOAP11Factory();
			SOAPEnvelope request = factory.getDefaultEnvelope();
			// One prefix, ns, serves the whole request; with no namespace it is null.
			OMNamespace ns = op.getString("namespace") == null ? null : factory.createOMNamespace(op.getString("namespace"), "ns");
			boolean rpc = "rpc".equals(op.getString("style"));
			NSSignature sig = connector.getSignature();
			// every part of the request, a document part the pipeline lacks as an empty element
			IDataMap in = new IDataMap(pipeline);
			IDataMap parts = new IDataMap();
			for (NSField part : sig.getInput().getFields()) {
				parts.put(part.getName(), in.get(part.getName()) == null && part instanceof NSRecord ? IDataFactory.create() : in.get(part.getName()));
			}
			// RPC parts go inside a new element named after the operation, document parts straight
			// into the body; children take the namespace only for document style, and nested
			// elements only when the operation is qualified.
			ISAdapter.addChildren(factory, rpc ? factory.createOMElement(op.getString("operationName"), ns, request.getBody())
					: request.getBody(), parts.getIData(), sig.getInput(), rpc ? null : ns, Boolean.parseBoolean(op.getString("qualified")) ? ns : null);
			MessageContext message = new MessageContext();
			message.setEnvelope(request);
			// An out-in exchange: execute(true) waits for the response, which is then read from
			// the In message context.
			OperationClient call = client.createClient(ServiceClient.ANON_OUT_IN_OP);
			call.addMessageContext(message);
			call.execute(true);
			SOAPBody answer = call.getMessageContext("In").getEnvelope().getBody();
			// Merged into the pipeline, so output values replace input values of the same name.
			IDataUtil.merge(ISAdapter.toIData(rpc ? answer.getFirstElement() : answer, sig.getOutput()), pipeline);
		} catch (AxisFault e) {
			// A fault reaches the caller with its message only.
			throw new ServiceException(e.getMessage());
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			// Transport and client are released on every path; a failure there is only logged, so
			// it does not replace the call's own result.
			if (client != null) {
				try {
					client.cleanupTransport();
					client.cleanup();
				} catch (AxisFault e) {
					Server.logError(e);
				}
			}
		}
	}

	/** The record of the list whose key has the value. */
	private static Values find(IData[] list, String key, String value) throws ServiceException {
		// A null list is searched as empty and a null value never matches, so both end in the
		// not-found error.
		for (IData d : list == null ? new IData[0] : list) {
			if (value != null && value.equals(Values.use(d).getString(key))) {
				return Values.use(d);
			}
		}
		throw new ServiceException("The web service descriptor has no " + key + " " + value);
	}

	/**
	 * A record with a field per part of the message: the part's schema element (a document of
	 * its content) or, for a typed part, a field of its type.
	 */
	private static NSRecord record(Namespace namespace, Message message, Map<String, Element> decls) {
		// The top record has no name; each message part adds one field.
		NSRecord rec = new NSRecord(namespace, null, NSField.DIM_SCALAR);
		if (message != null) {
			for (Object o : message.getOrderedParts(null)) {
				Part part = (Part) o;
				// An element part becomes its declaration's field, or an empty document named
				// after the element when the schema does not declare it.
				if (part.getElementName() != null) {
					Element decl = decls.get("element:" + part.getElementName().getLocalPart());
					rec.addField(decl == null ? new NSRecord(namespace, part.getElementName().getLocalPart(), NSField.DIM_SCALAR)
							: field(namespace, decl, decls, 0));
				} else {
					// A typed part becomes a document only when its type is a declared complex
					// type; simple and unknown types become strings.
					Element type = part.getTypeName() == null ? null : decls.get("complexType:" + part.getTypeName().getLocalPart());
					NSField f = type == null ? new NSField(namespace, part.getName(), NSField.FIELD_STRING, NSField.DIM_SCALAR)
							: new NSRecord(namespace, part.getName(), NSField.DIM_SCALAR);
					rec.addField(f);
					if (f instanceof NSRecord) {
						content((NSRecord) f, type, namespace, decls, 0);
					}
				}
			}
		}
		return rec;
	}

	/** The top-level elements and complex types of the WSDL's schemas and of the schema documents it imports. */
	private static Map<String, Element> declarations(Definition def, IData[] sources) throws Exception {
		List<Element> schemas = new ArrayList<>();
		if (def.getTypes() != null) {
			for (Object e : def.getTypes().getExtensibilityElements()) {
				if (e instanceof Schema) {
					schemas.add(((Schema) e).getElement());
				}
			}
		}
		// Starts at 1 because source 0 is the WSDL; the others count only when their root is an
		// XML Schema schema element.
		for (int i = 1; sources != null && i < sources.length; i++) {
			Element root = root(sources[i]);
			if (XSD.equals(root.getNamespaceURI()) && "schema".equals(root.getLocalName())) {
				schemas.add(root);
			}
		}
		Map<String, Element> decls = new HashMap<>();
		for (Element schema : schemas) {
			for (Element c : children(schema)) {
				// Keys take the form kind:name, e.g. element:Order or complexType:OrderType; names
				// ignore namespaces, and when schemas repeat a name the first found is kept.
				decls.putIfAbsent(c.getLocalName() + ":" + c.getAttribute("name"), c);
			}
		}
		return decls;
	}

	/** The root element of a WSDL source, read without external entities or DTDs. */
	private static Element root(IData source) throws Exception {
		// External general and parameter entities and external DTD loading are turned off, so only
		// the given text is read.
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://xml.org/sax/features/external-general-entities", false);
		f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		f.setXIncludeAware(false);
		// The text comes from the source record's source key.
		return f.newDocumentBuilder().parse(new InputSource(new StringReader(new IDataMap(source).getAsString("source"))))
				.getDocumentElement();
	}

	/** The field of a schema element: a document of its complex content, a string otherwise. */
	private static NSField field(Namespace namespace, Element decl, Map<String, Element> decls, int depth) {
		// A ref resolves to the referenced top-level element but takes its array and optional
		// settings from the referring element; an unknown ref becomes a string field.
		if (decl.hasAttribute("ref")) {
			Element ref = decls.get("element:" + local(decl.getAttribute("ref")));
			if (ref == null) {
				return new NSField(namespace, local(decl.getAttribute("ref")), NSField.FIELD_STRING, NSField.DIM_SCALAR);
			}
			// Depth is not raised for a ref, only when descending into a complex type.
			NSField f = field(namespace, ref, decls, depth);
			f.setDimensions(dim(decl));
			f.setOptional("0".equals(decl.getAttribute("minOccurs")));
			return f;
		}
		// A named complex type is used unless an inline complexType child overrides it; simple or
		// unknown types leave a string field.
		Element type = decl.hasAttribute("type") ? decls.get("complexType:" + local(decl.getAttribute("type"))) : null;
		for (Element c : children(decl)) {
			type = "complexType".equals(c.getLocalName()) ? c : type;
		}
		NSField f = type == null ? new NSField(namespace, decl.getAttribute("name"), NSField.FIELD_STRING, dim(decl))
				: new NSRecord(namespace, decl.getAttribute("name"), dim(decl));
		// minOccurs 0 makes the field optional; an absent minOccurs keeps it required.
		f.setOptional("0".equals(decl.getAttribute("minOccurs")));
		if (type != null) {
			content((NSRecord) f, type, namespace, decls, depth + 1);
		}
		return f;
	}

	/** Adds the elements (and, as "@name" strings, the attributes) a complex type holds; a type within itself stops. */
	private static void content(NSRecord rec, Element type, Namespace namespace, Map<String, Element> decls, int depth) {
		// Depth rises by one per nested complex type, so a type that contains itself stops adding
		// fields once depth passes 8.
		if (depth > 8) {
			return;
		}
		for (Element c : children(type)) {
			if ("element".equals(c.getLocalName())) {
				rec.addField(field(namespace, c, decls, depth));
			} else if ("attribute".equals(c.getLocalName()) && c.hasAttribute("name")) {
				rec.addField(new NSField(namespace, "@" + c.getAttribute("name"), NSField.FIELD_STRING, NSField.DIM_SCALAR));
			} else if (!"annotation".equals(c.getLocalName())) {
				// Other schema children such as sequence, choice or complexContent are walked at
				// the same depth, so their elements land directly in this record.
				content(rec, c, namespace, decls, depth);
			}
		}
	}

	private static List<Element> children(Element e) {
		List<Element> list = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Keeps only XSD-namespace elements; text, comments and elements of other namespaces
			// are skipped.
			if (n instanceof Element && XSD.equals(n.getNamespaceURI())) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static int dim(Element decl) {
		String max = decl.getAttribute("maxOccurs");
		// An absent maxOccurs or 1 is scalar; any other value, e.g. unbounded or 5, makes an
		// array.
		return max.isEmpty() || "1".equals(max) ? NSField.DIM_SCALAR : NSField.DIM_ARRAY;
	}

	private static String local(String qname) {
		// Drops a prefix, so tns:Order gives Order; a name without a colon comes back whole, since
		// indexOf gives -1.
		return qname.substring(qname.indexOf(':') + 1);
	}

	/** The soap:body namespace of an operation of RPC style (its own, else its binding's); null for a document operation. */
	private static String rpcNamespace(Binding binding, BindingOperation bop) {
		// The binding's style is the default, and an operation's own style overrides it.
		String style = null;
		for (Object e : binding.getExtensibilityElements()) {
			style = e instanceof SOAPBinding ? ((SOAPBinding) e).getStyle()
					: e instanceof SOAP12Binding ? ((SOAP12Binding) e).getStyle() : style;
		}
		for (Object e : bop.getExtensibilityElements()) {
			String own = e instanceof SOAPOperation ? ((SOAPOperation) e).getStyle()
					: e instanceof SOAP12Operation ? ((SOAP12Operation) e).getStyle() : null;
			style = own == null ? style : own;
		}
		// Starts empty, so an rpc operation whose soap:body has no namespace gives the empty
		// string, not null.
		String namespace = "";
		for (Object e : bop.getBindingInput() == null ? List.of() : bop.getBindingInput().getExtensibilityElements()) {
			String uri = e instanceof javax.wsdl.extensions.soap.SOAPBody ? ((javax.wsdl.extensions.soap.SOAPBody) e).getNamespaceURI()
					: e instanceof SOAP12Body ? ((SOAP12Body) e).getNamespaceURI() : null;
			namespace = uri == null ? namespace : uri;
		}
		// Any style other than rpc, including none, means document.
		return "rpc".equals(style) ? namespace : null;
	}

	private static String soapAction(BindingOperation bop) {
		// The first SOAP 1.1 or 1.2 operation element decides; null when there is none.
		for (Object e : bop.getExtensibilityElements()) {
			if (e instanceof SOAPOperation) {
				return ((SOAPOperation) e).getSoapActionURI();
			}
			if (e instanceof SOAP12Operation) {
				return ((SOAP12Operation) e).getSoapActionURI();
			}
		}
		return null;
	}
}
