/*
 * Lists the security policy files and serves provider descriptors from the running SOAP stack.
 * deploy builds one stack service per descriptor, named by its full name, whose operations run the
 * descriptor's services, and getConfigurationContext deploys a descriptor on first use. The other
 * methods read a message context for the transports: its descriptor and operation, its exchange
 * pattern, whether it failed in a service, and the HTTP status and fault envelope of a failure. A
 * descriptor is found through WSD_PROPERTY first and then through the stack service's name, so the
 * two must agree.
 */
package com.wm.app.b2b.server.wss;

import com.talrero.is.net.IPAddressUtil;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.WebServicesModule;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSDServiceName;
import com.wm.lang.websvc.WSOperation;
import com.wm.lang.wsdl.MEPType;

import java.io.File;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.wsdl.factory.WSDLFactory;
import javax.xml.namespace.QName;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.OperationContext;
import org.apache.axis2.dataretrieval.WSDLSupplier;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.InOutAxisOperation;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.util.MessageContextBuilder;
import org.xml.sax.InputSource;

/**
 * The web service security policies of the server: the WS-Policy files in
 * config/wss/policies, by the id their policy element carries (wsu:Id), else by file name.
 * And the server's SOAP stack: its configuration context, the services it serves for provider
 * descriptors, and what the transports read from a message context.
 */
public class WSStackUtils {

	/**
	 * Captures the first Id attribute, with any prefix and in either quote style, on a Policy
	 * element with any prefix; e.g. <wsp:Policy wsu:Id="Sign"> gives Sign.
	 */
	private static final Pattern ID = Pattern.compile("<(?:\\w+:)?Policy\\b[^>]*\\b(?:\\w+:)?Id\\s*=\\s*[\"']([^\"']+)[\"']");

	/** Policy id to policy file name. */
	public static Map<String, String> listPolicies() {
		// TreeMap keeps the policies sorted by id; when two files share an id, only the one listed
		// later stays.
		Map<String, String> policies = new TreeMap<>();
		File dir = Server.getConfDir() == null ? null : new File(Server.getConfDir(), "wss" + File.separator + "policies");
		// listFiles returns null for a missing or unreadable directory, and the result is then an
		// empty map.
		File[] files = dir == null ? null : dir.listFiles((d, n) -> n.endsWith(".policy") || n.endsWith(".xml"));
		if (files == null) {
			return policies;
		}
		for (File f : files) {
			String name = f.getName();
			// The filter guarantees a dot, so lastIndexOf never returns -1; e.g. sign.policy
			// defaults to the id sign.
			String id = name.substring(0, name.lastIndexOf('.'));
			try {
				Matcher m = ID.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
				if (m.find()) {
					id = m.group(1);
				}
			} catch (java.io.IOException e) {
				// An unreadable file is left out of the map rather than failing the whole listing.
				continue;
			}
			policies.put(id, name);
		}
		return policies;
	}

	/** The message context property that holds the descriptor a request is served for. */
	public static final String WSD_PROPERTY = "wm.wsd";

	/**
	 * The configuration context of the server's SOAP stack, which serves every descriptor; a
	 * provider descriptor not served yet is deployed first.
	 */
	public static ConfigurationContext getConfigurationContext(NSWSDescriptor wsd) throws AxisFault {
		// The stack's context is held by WebServicesModule and may be null.
		Object cc = Server.getWebServicesInjector().getInstance(WebServicesModule.class).getAxisConfigContext();
		if (cc == null) {
			throw new AxisFault("The web services stack is not started");
		}
		// Deploying here builds a provider descriptor's service on its first use. deploy returns
		// quietly for a consumer descriptor, so that descriptor stays unserved and this check
		// repeats on every call.
		if (wsd != null && getAxisService((ConfigurationContext) cc, wsd) == null) {
			try {
				deploy(wsd);
			} catch (ServiceException e) {
				throw AxisFault.makeFault(e);
			}
		}
		return (ConfigurationContext) cc;
	}

	/** The service of a descriptor in the stack, named by the descriptor's full name; or null. */
	public static AxisService getAxisService(ConfigurationContext cc, NSWSDescriptor wsd) throws AxisFault {
		return cc.getAxisConfiguration().getService(wsd.getNSName().getFullName());
	}

	/** Takes the descriptor's service out of the running stack, if it serves one. */
	public static void undeploy(NSWSDescriptor wsd) throws ServiceException {
		try {
			ConfigurationContext cc = (ConfigurationContext) Server.getWebServicesInjector().getInstance(WebServicesModule.class).getAxisConfigContext();
			AxisService service = cc == null ? null : getAxisService(cc, wsd);
			if (service != null) {
				// Removal goes by the stack service's own name, which deploy set to the
				// descriptor's full name.
				cc.getAxisConfiguration().removeService(service.getName());
			}
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	/**
	 * Serves a provider descriptor in the running stack: a service named by the descriptor's full
	 * name (as its URL gives it), with one operation per descriptor operation that runs the
	 * operation's service (ISAdapter), and the descriptor's WSDL as the service's WSDL.
	 */
	public static void deploy(NSWSDescriptor wsd) throws ServiceException {
		ConfigurationContext cc = (ConfigurationContext) Server.getWebServicesInjector().getInstance(WebServicesModule.class).getAxisConfigContext();
		if (cc == null || !wsd.isInbound()) {
			return;
		}
		try {
			// Removing any old service first makes a redeploy replace the served one with the
			// operations and WSDL the descriptor has now.
			undeploy(wsd);
			AxisService service = new AxisService(wsd.getNSName().getFullName());
			// The WSDL is built each time it is asked for, inside the request, so servedAddress
			// can see that request's Host field and port.
			service.addParameter("WSDLSupplier", (WSDLSupplier) s -> {
				try {
					return WSDLFactory.newInstance().newWSDLReader().readWSDL(null,
							new InputSource(new StringReader(wsd.validateAndReturnWSDL(servedAddress(wsd)))));
				} catch (Exception e) {
					throw AxisFault.makeFault(e);
				}
			});
			// the WSDL's port addresses are those of the port that serves it (servedAddress)
			service.addParameter("modifyUserWSDLPortAddress", "false");
			// Every operation is registered as in-out whatever its pattern, gets its own
			// ISAdapter, and carries under SERVICE_PARAMETER the full name of the service to run.
			for (WSOperation op : wsd.getOperations()) {
				AxisOperation ao = new InOutAxisOperation(new QName(op.getOperationName()));
				ao.setMessageReceiver(new ISAdapter());
				ao.addParameter(ISAdapter.SERVICE_PARAMETER, op.getServiceName().getFullName());
				service.addOperation(ao);
			}
			cc.getAxisConfiguration().addService(service);
		} catch (AxisFault e) {
			throw new ServiceException(e);
		}
	}

	/**
	 * The descriptor's URL on the port that serves the current request: its scheme and number,
	 * with the host the request's Host field names (else the port's own address); null outside a
	 * request.
	 */
	static String servedAddress(NSWSDescriptor wsd) throws MalformedURLException {
		InvokeState state = InvokeState.getCurrentState();
		// Only an invoke state with a ProtocolState has the listener port, the SSL flag and the
		// headers needed here.
		if (state == null || !(state.getProtocolInfoIf() instanceof ProtocolState)) {
			return null;
		}
		ProtocolState ps = (ProtocolState) state.getProtocolInfoIf();
		String[] host = IPAddressUtil.splitHostAndPortString(ps.getReqHdr().getFieldValue("Host"));
		// The port always comes from the local listener, even when the Host field names another.
		// e.g. an SSL request on port 5543 whose Host is h:80 gives scheme https, host h, port
		// 5543 and the path /ws/ plus the full name. An empty host falls back to getLocalHost.
		return new URL(ps.isSSL() ? "https" : "http", host.length > 0 && !host[0].isEmpty() ? host[0] : ps.getLocalHost(),
				ps.getLocalPort(), "/ws/" + wsd.getNSName().getFullName()).toString();
	}

	/** The exchange pattern of the message's operation; in-out when it has none. */
	public static MEPType getMEPType(MessageContext msgContext) {
		AxisOperation op = msgContext.getAxisOperation();
		return MEPType.fromURI(op == null ? null : op.getMessageExchangePattern());
	}

	/** Whether the message failed in the service it ran rather than in the stack. */
	public static boolean isApplicationFault(MessageContext msgContext) {
		// Follows getCause down the chain and stops at a throwable that is its own cause; a
		// ServiceException at any depth counts.
		for (Throwable t = msgContext.getFailureReason(); t != null && t.getCause() != t; t = t.getCause()) {
			if (t instanceof ServiceException) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The HTTP status of a failed SOAP request: 401 when access was refused, the status the stack
	 * chose for the message, else 500.
	 */
	public static void setResponseStatus(AxisHttpResponseAdapter response, Throwable e, MessageContext msgContext) {
		// An AccessException anywhere in the cause chain wins, even over a status the stack set.
		for (Throwable t = e; t != null && t.getCause() != t; t = t.getCause()) {
			if (t instanceof AccessException) {
				response.setStatus(401);
				return;
			}
		}
		Object status = msgContext == null ? null : msgContext.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
		// Only an Integer property is used: e.g. 400 stored by the stack gives 400, while an
		// absent or non-Integer value, or a null message context, gives 500.
		response.setStatus(status instanceof Integer ? (Integer) status : 500);
	}

	/** The fault envelope for an exception of the message. */
	public static SOAPEnvelope buildSOAPFault(Exception e, MessageContext msgContext) throws AxisFault {
		// The fault message context is built from the message and the exception, and only its
		// envelope is kept.
		return MessageContextBuilder.createFaultMessageContext(msgContext, e).getEnvelope();
	}

	/** The request message of a response's operation, or null. */
	public static MessageContext getInMsgContextFromOutMsgContext(MessageContext msgContext) throws AxisFault {
		OperationContext oc = msgContext.getOperationContext();
		// "In" is the label under which the operation context keeps the request message.
		return oc == null ? null : oc.getMessageContext("In");
	}

	/** The descriptor the message is for: the one set on it, else the one its service is named after. */
	public static NSWSDescriptor getNSWSDescriptor(PropertyAccessor property) {
		// A descriptor set on the message takes precedence;
		// ISAddressingHelper.setServerSideProperty puts it there.
		Object wsd = property.getProperty(WSD_PROPERTY);
		if (wsd instanceof NSWSDescriptor) {
			return (NSWSDescriptor) wsd;
		}
		AxisService service = property.msgContext.getAxisService();
		// The service name is parsed back into the descriptor's name, which relies on deploy
		// having named the service after the descriptor.
		return service == null ? null : Namespace.getWebServiceDescriptor(new WSDServiceName(service.getName()).getWsdNSName());
	}

	/** The descriptor operation of the message's operation, or null. */
	public static WSOperation getWSOperation(PropertyAccessor property) {
		NSWSDescriptor wsd = getNSWSDescriptor(property);
		AxisOperation op = property.msgContext.getAxisOperation();
		if (wsd != null && op != null) {
			for (WSOperation o : wsd.getOperations()) {
				// Matching goes by local name only and the first match wins; the namespace of the
				// stack operation's QName is ignored.
				if (o.getOperationName().equals(op.getName().getLocalPart())) {
					return o;
				}
			}
		}
		return null;
	}

	/** Reads the properties of a message context, and of its operation and service contexts. */
	public static class PropertyAccessor {
		/**
		 * Kept so the static lookups can also reach the message's stack service and operation.
		 */
		private final MessageContext msgContext;

		public PropertyAccessor(MessageContext msgContext) {
			this.msgContext = msgContext;
		}

		public Object getProperty(String key) {
			return msgContext.getProperty(key);
		}
	}
}
