/*
 * Receives HTTP requests for SOAP web services and passes them to an Axis2 engine, serving both as
 * the server's HTTP handler and as an Axis2 transport listener. process builds an Axis2 message
 * context from the request's web service descriptor and hands it to doService. doService fills in
 * transports, credentials, session and headers, then does one of three things: lists deployed
 * services, returns a WSDL or schema, or runs the message through an Axis2 HTTP worker. On failure
 * it turns the exception into a fault response with a chosen HTTP status, and in every case it
 * settles the session, records statistics and restores the thread's context class loader. The
 * static configuration context, transport-in name and description are set once by init and are
 * later used for fallback transports, endpoint references and redirect locations.
 */
package com.wm.app.b2b.server.wss;

import com.talrero.is.net.IPAddressUtil;
import com.talrero.wsstack.jaas.TransportCredentials;
import com.wm.app.Application;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.HTTPHandler;
import com.wm.app.b2b.server.HTTPInvokeHandler;
import com.wm.app.b2b.server.HTTPMessages;
import com.wm.app.b2b.server.HTTPRequest;
import com.wm.app.b2b.server.HTTPResponse;
import com.wm.app.b2b.server.HTTPRootWebServicesHandler;
import com.wm.app.b2b.server.HTTPServerListenerIf;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.MethodNotAllowedException;
import com.wm.app.b2b.server.NotFoundException;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.WebServicesModule;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.app.b2b.server.wss.addressing.ISAddressingHelper;
import com.wm.app.b2b.server.wss.auth.AuthorizationHandler;
import com.wm.app.b2b.server.wss.security.WSSecurityUtil;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSDServiceName;
import com.wm.lang.wsdl.MEPType;
import com.wm.net.EncodeURL;
import com.wm.net.HttpHeader;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.Values;
import com.wm.util.xform.StringDT;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;
import javax.security.auth.Subject;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMException;
import org.apache.axiom.soap.SOAP11Constants;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.AddressingHelper;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.OperationContext;
import org.apache.axis2.context.SessionContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.description.TransportOutDescription;
import org.apache.axis2.engine.AxisEngine;
import org.apache.axis2.transport.RequestResponseTransport;
import org.apache.axis2.transport.TransportListener;
import org.apache.axis2.transport.TransportUtils;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.server.AxisHttpRequest;
import org.apache.axis2.transport.http.server.AxisHttpResponse;
import org.apache.axis2.transport.http.server.Worker;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.util.EncodingUtils;

/**
 * Shared configuration lives in static fields, so every instance uses the Axis2 context and
 * transport description from the first init call.
 */
public class HTTPTransportListener implements HTTPHandler, TransportListener {

	/**
	 * Message context property keys under which the raw server request and its protocol state are
	 * stored for later handlers.
	 */
	public static final String IS_HTTP_REQUEST = "transport.http.ISRequest";
	public static final String IS_HTTP_STATE = "transport.http.State";
	/**
	 * Read in doService's finally block; when true, errors from descriptors that declare custom
	 * faults are not logged.
	 */
	public static final String CUSTOM_FAULT = "watt.server.soap.suppressFaultAsError";
	private static final String PATH_DELIMITER = "/";
	/**
	 * Set only by the first call to init and never replaced; destroy terminates it.
	 */
	private static ConfigurationContext configContext;
	private static String transportInName;
	private static TransportInDescription desc;

	/**
	 * Process a request
	 */
	public boolean process(ProtocolState state) throws IOException, AccessException {
		// This local copy is taken before the prefix rewrite below, and later lines in this method
		// use it rather than any URL stored through setHttpRequestUrl.
		String request = state.getReqHdr().getRequestUrl();

		// In this mode the port and SOAP action first receive the descriptor's prefix. Then,
		// unless the system property watt.wmic.skip.git.update parses as true,
		// updateResourceForWSD refreshes the addressed node, which may throw NotFoundException.
		if (Server.inILive()) {
			prefixPortAndSoapActionForwmioServiceFirst(state);
			boolean skipPackageUpdate = Boolean.parseBoolean(System.getProperty("watt.wmic.skip.git.update"));
			if (!skipPackageUpdate) {
				updateResourceForWSD(state, request);
			}
		}
		// The descriptor named by the URL selects the Axis2 configuration context that creates the
		// message context; remote and local addresses are stored on it for later handlers.
		WSDServiceName uriDesc = new WSDServiceName(request);

		NSWSDescriptor theWSD = Namespace.getWebServiceDescriptor(uriDesc.getWsdNSName());
		ConfigurationContext config = WSStackUtils.getConfigurationContext(theWSD);
		MessageContext msgContext = config.createMessageContext();
		msgContext.setProperty("REMOTE_ADDR", state.getRemoteAddr());
		msgContext.setProperty("TRANSPORT_ADDR", state.getLocalHost());
		ISAddressingHelper.setServerSideProperty(uriDesc, theWSD, msgContext);
		// The cast requires the protocol state to be an HTTPState; the method always reports the
		// request as handled.
		doService(state.getRequest(), state.getResponse(), (HTTPState) state, msgContext);
		return true;
	}

	/**
	 * Rewrites the port segment of the URL and the SOAP action held in state, but only when a
	 * descriptor is found and it has no external WSDL URL.
	 */
	private void prefixPortAndSoapActionForwmioServiceFirst(ProtocolState state) {
		String request = state.getReqHdr().getRequestUrl();

		if (Server.inILive()) {
			WSDServiceName uriDesc = new WSDServiceName(request);
			NSWSDescriptor theWSD = Namespace.getWebServiceDescriptor(uriDesc.getWsdNSName());
			if (theWSD == null) {
				return;
			}
			// For example, interface name a.b gives prefix "a_b_", so port "p1" becomes "a_b_p1"
			// and every "/p1" in the URL becomes "/a_b_p1"; ports already starting with the prefix
			// are left unchanged.
			String wsdPrefix = theWSD.getNSName().getInterfaceName().toString().replace('.', '_') + "_";

			String portName = uriDesc.getPortName();

			JournalLogger.logDebugPlus(9999, 88,
					"Incoming url = " + request + "  wsd.getExternalWSDLURL(): " + theWSD.getExternalWSDLURL());
			if (StringUtils.isEmpty(theWSD.getExternalWSDLURL()) && StringUtils.isNotBlank(portName) && !portName.startsWith(wsdPrefix)) {
				portName = wsdPrefix + portName;
				request = request.replace("/" + uriDesc.getPortName(), "/" + portName);
				state.setHttpRequestUrl(request);
			}
			JournalLogger.logDebugPlus(9999, 88, "Final url = " + request);

			String soapAction = state.getReqHdr().getFieldValue("SOAPAction");
			String contentTypeString = state.getReqHdr().getFieldValue("Content-Type");
			ContentType msgContentType = null;
			String actionFromContentType = null;
			// Without a SOAPAction header, the action is taken from the Content-Type "action"
			// parameter. A parse failure is logged and leaves no action, so nothing is rewritten.
			if (StringUtils.isBlank(soapAction) && StringUtils.isNotBlank(contentTypeString)) {
				try {
					msgContentType = new ContentType(contentTypeString);
					soapAction = msgContentType.getParameter("action");
					actionFromContentType = soapAction;
				} catch (ParseException e) {
					JournalLogger.logError(9999, 88, e);
				}
			}

			if (StringUtils.isNotBlank(soapAction)) {
				JournalLogger.logDebugPlus(9999, 88,
						"Incoming SOAPAction = " + soapAction + "   wsd.getExternalWSDLURL(): " + theWSD.getExternalWSDLURL());
				if (StringUtils.isEmpty(theWSD.getExternalWSDLURL())) {
					// The action is compared with its quotes removed. Quotes are then
					// removed and added back around the prefixed value, so urn:op becomes
					// "a_b_urn:op".
					if (!soapAction.replace("\"", "").startsWith(wsdPrefix)) {
						soapAction = soapAction.replace("\"", "");
						soapAction = "\"" + wsdPrefix + soapAction + "\"";
						// The prefixed action goes back to where it came from: into Content-Type,
						// by replacing the old value in the parsed type's string form, or into the
						// SOAPAction header.
						if (StringUtils.isNotBlank(actionFromContentType)) {
							state.getReqHdr().setField("Content-Type", msgContentType.toString().replace(actionFromContentType,  soapAction));
						} else {
							state.getReqHdr().setField("SOAPAction", soapAction);
						}
					}
				}
				JournalLogger.logDebugPlus(9999, 88, "Final SOAPAction = " + soapAction);
			}
		}
	}

	/**
	 * Does nothing unless HTTPInvokeHandler.updateFromGitForILive is set.
	 */
	private void updateResourceForWSD(ProtocolState state, String reqURL) throws NotFoundException {
		HTTPInvokeHandler httpInvokeHandler = new HTTPInvokeHandler();
		if (HTTPInvokeHandler.updateFromGitForILive) {
			// Splitting "/x/y/z" on "/" yields ["", "x", "y", "z"], so index 2 is the second path
			// segment, used as the namespace node name; shorter paths skip the update.
			String[] pathParams = reqURL.split(PATH_DELIMITER);
			// Request is for the WSD.
			if (pathParams != null && pathParams.length >= 3) {
				String nodeName = pathParams[2];
				if (StringUtils.isNotEmpty(nodeName)) {
					NSNode nsNode;
					try {
						nsNode = Namespace.current().getNode(NSName.create(nodeName));
						httpInvokeHandler.updateFromGit(state, nsNode, NSName.create(nodeName));
					} catch (ServerException | IOException e) {
						throw new NotFoundException();
					}
				}
			}
		}
	}

	/**
	 * Runs one request through Axis2 and writes the reply through an adapter over the server
	 * response. The message context must already carry a configuration context. AccessException
	 * from ACL or authorization checks and IOException for socket and HTTP errors reach the
	 * caller; other exceptions become fault responses.
	 */
	private void doService(HTTPRequest request, HTTPResponse response, HTTPState httpState, MessageContext msgContext)
			throws IOException, AccessException {
		ConfigurationContext configurationContext = msgContext.getConfigurationContext();

		AxisHttpResponseAdapter responseAdapter = new AxisHttpResponseAdapter(response);

		// The application class loader stays installed for the whole exchange; the previous one is
		// restored in finally whatever the outcome.
		Thread t = Thread.currentThread();
		ClassLoader currentCCL = t.getContextClassLoader();
		t.setContextClassLoader(Application.getApplicationClassLoader());

		Throwable serviceThrowable = null;
		// Starts true so an early failure still cleans up the session in finally; only a completed
		// non in-only exchange on a stateful descriptor keeps it.
		boolean stateless = true;
		Session session = null;
		boolean isHandlingSOAPRequest = true;
		NSWSDescriptor wsd = null;
		long statStartTime = 0L;	// only valid if 'wsd' not null

		try{
			AxisHttpRequestAdapter requestAdapter = new AxisHttpRequestAdapter(request);

			InvokeState invState = httpState.getInvokeState();
			String protocol = httpState.getSubProtocol().toLowerCase();

			// Transports are looked up by the lower-cased subprotocol, such as "https"; when none
			// is registered under that name, the transport named at init is used.
			TransportOutDescription transportOut = configurationContext.getAxisConfiguration().getTransportOut(protocol);
			if (transportOut == null) {
				transportOut = configurationContext.getAxisConfiguration().getTransportOut(transportInName);
			}
			TransportInDescription transportIn = configurationContext.getAxisConfiguration().getTransportIn(protocol);
			if (transportIn == null) {
				transportIn = configurationContext.getAxisConfiguration().getTransportIn(transportInName);
			}

			msgContext.setTransportIn(transportIn);
			msgContext.setTransportOut(transportOut);

			// Set the transport security (over HTTP)
			setTransportCredentials(msgContext, request, httpState);

			msgContext.setIncomingTransportName(protocol.toLowerCase());
			msgContext.setProperty(IS_HTTP_REQUEST, request);
			msgContext.setProperty(IS_HTTP_STATE, httpState);

			// The session ID is passed to Axis2 under "Cookie", and the JAAS subject and user name
			// are added only when present.
			session = invState.getSession();
			String sessionKey = session.getSessionID();
			msgContext.setProperty("Cookie", sessionKey);
			msgContext.setProperty("TransportInURL", requestAdapter.getRequestURI());

			Subject subject = session.getJaasSubject();
			if (subject != null) {
				msgContext.setProperty("sin.jaas.transport.subject", subject);
			}
			if(session.getUser() != null)
				msgContext.setProperty("is.currentUser", session.getUser().getName());

			// Copy the HTTP headers into the message context
			HashMap<String, String> headerMap = new HashMap<>();
			Values hdrValues = request.getHeader().getValues();
			String[][] headers = (String[][]) hdrValues.get("lines");

			// Each header line is a name and value pair; when a name repeats, the later line's
			// value overwrites the earlier one.
			for (int i = 0; i < headers.length; i++) {
				headerMap.put(headers[i][0], headers[i][1]);
			}
			msgContext.setProperty(MessageContext.TRANSPORT_HEADERS, headerMap);
			msgContext.setProperty("ContentType", httpState.getContentType());

			// Both the raw stream and the adapter are registered so Axis2 can write the reply
			// either way; the request-response control lets Axis2 signal when a reply is ready.
			msgContext.setProperty(MessageContext.TRANSPORT_OUT, response.getOutputStream());
			msgContext.setProperty(org.apache.axis2.Constants.OUT_TRANSPORT_INFO, responseAdapter);
			msgContext.setTo(new EndpointReference(requestAdapter.getRequestURI()));
			msgContext.setProperty(RequestResponseTransport.TRANSPORT_CONTROL, new SimpleHTTPRequestResponseTransport());

			String httpMethod = requestAdapter.getMethod();
			msgContext.setProperty("HTTP_METHOD", httpMethod);
			msgContext.setProperty("HTTP_METHOD_OBJECT", httpMethod);

			String uri = request.getRequestUrl();

			// Listing and WSDL requests clear isHandlingSOAPRequest and return early. The ACL
			// check inside may throw AccessException, and exceptions from these paths still reach
			// the fault handling below with the flag cleared.
			if (isRequestForServices(uri, msgContext)) {
				isHandlingSOAPRequest = false;
				writeServices(responseAdapter);
				return;
			}

			// Case-insensitive: matches a URL ending in "?wsdl", or containing "?wsdl=" or "?xsd="
			// anywhere.
			if (uri.toLowerCase().endsWith("?wsdl") || uri.toLowerCase().contains("?wsdl=") || uri.toLowerCase().contains("?xsd=")) {
				isHandlingSOAPRequest = false;
				printServiceWSDL(uri, msgContext, requestAdapter, responseAdapter);
				return;
			}

			// Need to get the WSD even on error cases to use in the ISAdapter for logging the fault
			WSDServiceName wsdSvcName = new WSDServiceName(request.getRequestUrl());
			// Statistics start only when a descriptor is found, and finally ends them under the
			// same condition, so statStartTime is never read unset.
			wsd = Namespace.getWebServiceDescriptor(wsdSvcName.getWsdNSName());

			if (wsd != null) {
				statStartTime = Statistics.startInvoke(wsd.getNSName());
			}

			try {
				// A missing method is thrown as MethodNotAllowedException and handled by the catch
				// blocks below like any other failure.
				if (httpMethod == null) {
					throw new MethodNotAllowedException();
				}
				Worker worker = new org.apache.axis2.transport.http.HTTPWorker();

				// Now invoke service
				worker.service(requestAdapter, responseAdapter, msgContext);

				// For an asynchronous response arriving through addressing, the operation's
				// message receiver is called explicitly after the worker returns.
				if (ISAddressingHelper.isHandlingAsynchronousResponse(msgContext)) {
					msgContext.getAxisOperation().getMessageReceiver().receive(msgContext);
				}
			} catch (Exception e) {
				// Failures while handling an asynchronous response go to ISResponseAdapter and are
				// answered with 202; the return still runs finally. Any other failure is rethrown
				// to the outer handlers.
				if (ISAddressingHelper.isHandlingAsynchronousResponse(msgContext)) {
					ISResponseAdapter.handleResponseException(msgContext, wsd, e, false);
					responseAdapter.setStatus(202);
					return;
				} else {
					throw e;
				}
			} catch (Throwable e) {
				throw e;
			}

			// In-only exchanges send no reply and stay stateless. For others, the response code
			// callback is looked up on the Out or Fault message context, falling back to the
			// request context when neither exists.
			final MEPType mepType = WSStackUtils.getMEPType(msgContext);
			if(!MEPType.MEP_URI_IN_ONLY.equals(mepType)) {
				MessageContext outMessageContext = getOutMessageContext(msgContext);
				if (outMessageContext == null) {
					outMessageContext = msgContext;
				}
				useResponseCodeCallBack(outMessageContext, responseAdapter);

				// The session is kept only when a descriptor was found and the current invoke
				// state says its SOAP service is not stateless.
				stateless = wsd == null || InvokeState.getCurrentState().isSOAPServiceStateless();

				//Check if there is a response written by the simple axis server
				RequestResponseTransport requestResponseTransportControl = (RequestResponseTransport) msgContext
						.getProperty(RequestResponseTransport.TRANSPORT_CONTROL);
				// Put plainly, status 202 is set when addressing redirects the reply and either
				// Axis2 has already written a response or the transport control was signalled.
				if (!(!TransportUtils.isResponseWritten(msgContext) && ((requestResponseTransportControl == null) || !requestResponseTransportControl.getStatus().equals(RequestResponseTransport.RequestResponseTransportStatus.SIGNALLED)))
						&& AddressingHelper.isReplyRedirected(msgContext)) {
					responseAdapter.setStatus(202);
				}
			} else {
				stateless = true;
			}

		} catch (SocketException ex) {
			serviceThrowable = ex;
			throw ex;
		} catch (HttpException ex) {
			serviceThrowable = ex;
			throw new IOException(ex.getMessage());
		} catch (AccessException ae) {
			throw ae;
		} catch (Exception e) {
			serviceThrowable = e;

			Exception wsstackException = e;

			// Discard anything written so far
			responseAdapter.clearResponseBytes();

			// Point the out transport at the cleared response
			msgContext.setProperty(MessageContext.TRANSPORT_OUT, responseAdapter.getOutputStream());
			msgContext.setProperty(org.apache.axis2.Constants.OUT_TRANSPORT_INFO, responseAdapter);

			// If we get an OMException some part of the request envelope
			// isn't well formed, so we'll return a SOAPFault
			if (e instanceof AxisFault) {
				AxisFault af = (AxisFault) e;
				Throwable exceptionCause = af.getCause();
				// An OMException cause means the envelope was malformed. The fault code is the
				// SOAP 1.1 receiver constant, otherwise the envelope version's receiver code, or
				// null when no envelope was built.
				if (exceptionCause instanceof OMException) {
					QName qName = null;
					if (msgContext.isSOAP11()) {
						qName = SOAP11Constants.QNAME_RECEIVER_FAULTCODE;
					} else if (msgContext.getEnvelope() != null) {
						qName = msgContext.getEnvelope().getVersion().getReceiverFaultCode();
					}

					wsstackException = WSSecurityUtil.createAxisFaultForOMException(af, qName);
				}

			}

			/*  if we have a response returning from an addressing redirect transport with an application fault message
			 *  then set the status code to 202.
			 */
			if (AddressingHelper.isFaultRedirected(msgContext) && WSStackUtils.isApplicationFault(msgContext)) {
				responseAdapter.setStatus(202);
			} else {
				// Axis2 handlers may leave a status under "axis2.http.response.state". It is
				// parsed as an integer, so it must be numeric.
				Object state = msgContext.getProperty("axis2.http.response.state");

				if (state != null) {
					int stateInt = Integer.parseInt(state.toString());
					responseAdapter.setStatus(stateInt);

					// A 401 gets a WWW-Authenticate challenge from the HTTP state unless the
					// request carries the header checked here.
					if (stateInt == 401) {
						if (request.getHeader().getFieldValue("SAG-Authentication-Not-Required") == null) {
							responseAdapter.addHeader("WWW-Authenticate", httpState.getWWWAuthenticateHeaderValue());
						}
					}
				} else {
					// With no stored status, WSStackUtils chooses one from the exception.
					WSStackUtils.setResponseStatus(responseAdapter, wsstackException, msgContext);
				}
			}

			final MEPType mepType = WSStackUtils.getMEPType(msgContext);
			if (!MEPType.MEP_URI_IN_ONLY.equals(mepType)) {
				// Only non-REST requests with a parsed envelope are transformed. The failure
				// reason records the untransformed fault af, and af also receives the default
				// receiver fault code when it has none.
				if (wsstackException instanceof AxisFault && !msgContext.isDoingREST() && msgContext.getEnvelope() != null) {
					AxisFault af = (AxisFault) wsstackException;

					// fix for setting the correct fault code if the original exception was a Rampart exception
					wsstackException = WSSecurityUtil.createAxisFaultForRampartException(af, msgContext.getEnvelope().getVersion().getReceiverFaultCode());

					// Since we've transformed the original exception, log the transformed one
					serviceThrowable = wsstackException;

					msgContext.setFailureReason(af);

					if (af.getFaultCode() == null)
						af.setFaultCode(msgContext.getEnvelope().getVersion().getReceiverFaultCode());
				}

				// send a fault message back to the requestor
				MessageContext faultContext = ISAdapter.createFaultMessageContext(msgContext, wsstackException, isHandlingSOAPRequest);

				// The status code and message set on the request context are copied, so the fault
				// is sent with the same HTTP status.
				faultContext.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, msgContext.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE));
				faultContext.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, msgContext.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE));

				try {
					AxisEngine.sendFault(faultContext);
				} catch (Exception e1) {
					JournalLogger.logError(9998, 88, e1);
					if (!isHandlingSOAPRequest) {
						throw new IOException(e1.getMessage());
					}

					if (wsstackException instanceof AxisFault) {
						((AxisFault) wsstackException).setFaultType(2);
					}

					MessageContext outMessageContext;
					if ((outMessageContext = getOutMessageContext(msgContext)) != null && outMessageContext.isEngaged("addressing")) {
						faultContext = outMessageContext;
					}
					faultContext.setEnvelope(WSStackUtils.buildSOAPFault(wsstackException, msgContext));

					TransportOutDescription transportOut = configurationContext.getAxisConfiguration().getTransportOut(transportInName);
					if (transportOut != null && transportOut.getSender() != null) {
						transportOut.getSender().invoke(faultContext);
					}
				}
			} else {
				// In-only failures are answered with a bare 202 and no fault body.
				responseAdapter.setStatus(202);
				stateless = true;
			}

			// Check for access Denied exception
			handleAccessDenied(msgContext, responseAdapter);

		} finally {
			// Stateless exchanges hand the session to safeCleanupSession; all others mark it kept
			// so it outlives this request.
			if (stateless) {
				httpState.safeCleanupSession(session);
			} else {
				if (session != null) {
					session.setKeepSession();
				}
			}

			// If necessary, lets print the exception details to the assigned console
			// Don't log error for custom fault if the wsd fault is declared in the web service descriptor.
			if (serviceThrowable != null) {
				boolean suppressFault = Config.getBooleanProperty(false, CUSTOM_FAULT);
				// Logged while the server runs, unless the descriptor declares a custom fault and
				// CUSTOM_FAULT is true; with no descriptor the error is always logged.
				if (Server.isRunning() && (wsd == null || (wsd.isCustomFault() && !suppressFault)	|| !wsd.isCustomFault())) {
					Server.logError(serviceThrowable);
				}
			}

			if (wsd != null) {
				Statistics.endInvoke(wsd.getNSName(), statStartTime, Statistics.createStatus(httpState));
			}

			t.setContextClassLoader(currentCCL);
		}
	}

	/**
	 * Prefers the operation's "Out" message context, then its "Fault" one; returns null when there
	 * is no operation context or neither exists.
	 */
	private MessageContext getOutMessageContext(MessageContext msgContext) throws AxisFault {
		MessageContext outMessageContext = null;
		OperationContext operationContext = msgContext.getOperationContext();

		if(operationContext != null){
			outMessageContext = operationContext.getMessageContext("Out");
			if (outMessageContext == null){
				outMessageContext = operationContext.getMessageContext("Fault");
			}
		}
		return outMessageContext;
	}

	/**
	 * With service context path "/svc", normalised to "/svc/", the paths "/svc/", "/svc//",
	 * "/svc/services" and "/svc/services/" are listing requests and return true after the ACL
	 * check. Paths ending "/ws" or "/ws/" are also ACL-checked but return false, so processing
	 * continues. Unparsable URIs are logged and return false.
	 */
	private boolean isRequestForServices(String request, MessageContext msgContext) throws AccessException{
		boolean retval = false;
		String svcContextPath = getSvcContextPath(msgContext);

		try {
			request = EncodeURL.encode(request);

			URI uri = new URI(request);
			String path = uri.getPath();
			
			User user = InvokeState.getCurrentUser();
			
			if (path != null && (path.equals(svcContextPath) || path.equals(svcContextPath + "/") ||
					path.equals(svcContextPath + "services") || path.equals(svcContextPath + "services/"))) {
				checkACL(msgContext, user);
				retval = true;
			} else if (path.endsWith("/ws") || path.endsWith("/ws/") ) {
				checkACL(msgContext, user);
			}
		} catch (URISyntaxException e) {
			Server.logError(e);
		}
		return retval;
	}

	/**
	 * Only users allowed by the Administrators ACL pass. Anyone else has access denied marked on
	 * the context and gets an AccessException.
	 */
	private void checkACL(MessageContext msgContext, User user) throws AccessException{
		if(!ACLManager.allow("Administrators", user)){
			AuthorizationHandler.setAccessDenied(msgContext);
			throw new AccessException();
		}
	}

	/**
	 * The callback is stored on the out context under "HTTP_RESPONSE_CODE_CALLBACK"; when it
	 * returns a code, that code and its message replace the response status.
	 */
	private void useResponseCodeCallBack(MessageContext outMessageContext, AxisHttpResponseAdapter
			response) {
		Object o = outMessageContext.getProperty("HTTP_RESPONSE_CODE_CALLBACK");

		if (o instanceof HTTPResponseCodeCallback) {

			HTTPResponseCodeCallback httpResponseCodeCallback = (HTTPResponseCodeCallback) o;
			HTTPResponseCodeCallback.ResponseCode responseCode = httpResponseCodeCallback.getResponseCode(outMessageContext);

			if (responseCode != null) {
				// change the status code.
				response.setStatus(responseCode.getResponseCode(), responseCode.getResponseMessage());
			}
		}
	}

	private void handleAccessDenied(MessageContext msgContext, AxisHttpResponseAdapter responseAdapter) throws AccessException{
		boolean accessDenied = AuthorizationHandler.wasAccessDenied(msgContext);

		if (accessDenied) {
			Exception failureReason = msgContext.getFailureReason();

			if (failureReason instanceof AxisFault) {
				AxisFault af = (AxisFault) failureReason;
				// CR and LF are stripped from the reason used as the status message so the status
				// line stays on one line; the exception keeps the full reason.
				responseAdapter.setStatus(401, af.getReason().replaceAll("\r|\n|\r\n", ""));
				throw new AccessException(af.getReason());
			}
			responseAdapter.setStatus(401);
			throw new AccessException(HTTPMessages.getClientMessage("13"));
		}
	}

	/**
	 * Serves a WSDL or schema. When a descriptor exists, the caller needs read access to it and
	 * the Axis2 service is looked up by the descriptor's NCName; otherwise it is looked up by the
	 * name taken from the URI.
	 */
	protected void printServiceWSDL(String uri, MessageContext msgContext, AxisHttpRequest requestAdapter, AxisHttpResponse responseAdapter) throws AccessException, AxisFault, SocketException, NSException {
		String serviceName = getServiceNameFromUri(uri);
		WSDServiceName wsdSvcName = new WSDServiceName(uri);

		NSWSDescriptor wsd = Namespace.getWebServiceDescriptor(wsdSvcName.getWsdNSName());

		if (wsd != null) {
			serviceName = wsdSvcName.getNCName();
			if (!ACLManager.readAcl(wsd.getNSName().toString())) {
				AuthorizationHandler.setAccessDenied(msgContext);
				throw new AccessException();
			}
		}

		ConfigurationContext configurationContext = msgContext.getConfigurationContext();
		HashMap<String, AxisService> services = configurationContext.getAxisConfiguration().getServices();
		AxisService service = services.get(serviceName);
		if (service != null) {
			String wsdlName = wsdSvcName.getParameter("wsdl");
			String xsdName = wsdSvcName.getParameter("xsd");
			// An xsd parameter takes precedence over a wsdl parameter.
			if (xsdName != null) {
				printXSD(responseAdapter, service, wsd, wsdSvcName, xsdName);
			} else {
				printWSDLUsingAxis(requestAdapter, responseAdapter, service, wsdlName);
			}
		} else if (wsd == null) {
			NSException se = new NSException(SOAPExceptionBundle.class, SOAPExceptionBundle.WSDL_SERVICE_NOT_FOUND,
					"", serviceName);
			throw AxisFault.makeFault(se);
		}
		else {
			// A descriptor without an Axis2 service is only validated: the returned WSDL is not
			// used and nothing is written here.
			wsd.validateAndReturnWSDL();
		}
	}

	/**
	 * "/a/Svc.wsdl" has no '?', so its last five characters are dropped, giving "Svc";
	 * "/a/Svc?wsdl" gives "Svc" from the part before '?'.
	 */
	private static String getServiceNameFromUri(String uri) {
		int questionIdx = uri.indexOf('?');
		if (questionIdx < 0) {
			return uri.substring(uri.lastIndexOf("/") + 1, uri.length() - 5);
		}
		String mainuri = uri.substring(0, questionIdx);
		return mainuri.substring(mainuri.lastIndexOf("/") + 1);
	}
	
	/**
	 * The host passed to Axis2 comes from the Host header and is null when that header is absent;
	 * a named WSDL goes through printUserWSDL.
	 */
	private void printWSDLUsingAxis(AxisHttpRequest requestAdapter, AxisHttpResponse responseAdapter, AxisService service,
			String wsdlName) throws AxisFault, SocketException {
		responseAdapter.setStatus(200);
		responseAdapter.setContentType("text/xml");

		if (wsdlName == null) {
			service.printWSDL(responseAdapter.getOutputStream(), getHost(requestAdapter));
		} else {
			service.printUserWSDL(responseAdapter.getOutputStream(), wsdlName, getHost(requestAdapter));
		}
	}

	/**
	 * When a descriptor exists, xsdName is ignored and the descriptor's WSDL bytes for the import
	 * location are written, then the stream is closed. Any failure is wrapped in an AxisFault.
	 */
	private void printXSD(AxisHttpResponse responseAdapter, AxisService service, NSWSDescriptor wsd, WSDServiceName wsdSvcName, String xsdName)
			throws AxisFault {
		try {
			responseAdapter.setStatus(200);
			responseAdapter.setContentType("text/xml");
			if (wsd != null) {
				responseAdapter.getOutputStream().write(wsd.writeWSDLAsBytes(wsdSvcName.getWSDLImportLocation()));
				responseAdapter.getOutputStream().flush();
				responseAdapter.getOutputStream().close();
			} else {
				service.printXSD(responseAdapter.getOutputStream(), xsdName);
			}
		} catch (Exception e) {
			throw AxisFault.makeFault(e);
		}
	}

	/**
	 * Credentials are created only when an Authorization header or a client certificate chain is
	 * present; otherwise no credential property is set.
	 */
	private void setTransportCredentials(MessageContext msgContext, HTTPRequest request, HTTPState state) {

		HttpHeader header = request.getHeader();
		Object auth = header.getFieldValue("Authorization");
		TransportCredentials transportCreds = null;

		// Authorization field
		if (auth != null) {
			transportCreds = new TransportCredentials();
			transportCreds.addHeader("Authorization", (String) auth);
		}

		// cert chain
		X509Certificate certs [] =  state.getCertificateChain();
		if (certs != null) {
			if (transportCreds == null) {
				transportCreds = new TransportCredentials();
			}
			transportCreds.setCertificateChain(certs);
			msgContext.setProperty("https.client.cert.key", certs);
		}

		// Set the info into the message context
		if (transportCreds != null) {
			msgContext.setProperty("TransportCredentials", transportCreds);
		}
	}

	/**
	 * Only a trailing slash is added, so "/svc" becomes "/svc/"; no leading slash is added, unlike
	 * the endpoint reference builder.
	 */
	private String getSvcContextPath(MessageContext msgContext) {
		String svcContextPath = msgContext.getConfigurationContext().getServiceContextPath();
		if (!svcContextPath.endsWith("/")) {
			svcContextPath = svcContextPath + "/";
		}

		return svcContextPath;
	}

	/**
	 * Deployed services come from the server context, and cached clients are added when a client
	 * context exists. Each getServicesHTML call returns a complete page, and the two are appended.
	 * Output is UTF-8 and the stream is not closed here.
	 */
	private void writeServices(AxisHttpResponse response) throws IOException {
		
		WebServicesModule wsModule = Server.getWebServicesInjector().getInstance(WebServicesModule.class);
		
		String s = getServicesHTML((ConfigurationContext)wsModule.getAxisConfigContext(), "Deployed");

		if(wsModule.getClientAxisConfigContext() != null){
			s += getServicesHTML((ConfigurationContext)wsModule.getClientAxisConfigContext(), "Cached Client");
		}
		
		response.setStatus(200);
		response.setContentType("text/html");
		OutputStream out = response.getOutputStream();
		out.write(EncodingUtils.getBytes(s, "UTF-8"));
	}

	/**
	 * Builds an HTML page with a table of services and their operations, then a table of faulty
	 * services when Axis2 reports any, or a notice when both are empty.
	 */
	public static String getServicesHTML(ConfigurationContext configurationContext, String headerName) {
		StringBuilder temp = new StringBuilder("");
		Map<String, AxisService> services = configurationContext.getAxisConfiguration().getServices();
		Hashtable<String, String> erroneousServices =
			configurationContext.getAxisConfiguration().getFaultyServices();
		boolean status = false;
		List<String> tblCols = new ArrayList<>();

		// HTML Header
		temp.append(getHTMLHeader());

		// Services Table
		if (services != null && !services.isEmpty()) {
			status = true;
			Collection<AxisService> serviceCollection = services.values();
			tblCols.add("Service Name");
			tblCols.add("Operations");
			temp.append(getTableHeader(headerName + " Services", tblCols));
			Iterator<AxisService> it = serviceCollection.iterator();
			while (it.hasNext()) {
				AxisService axisService = it.next();
				WSDServiceName serviceName = new WSDServiceName(axisService.getName());
				Iterator<AxisOperation> iterator = axisService.getOperations();
				temp.append("<tr>");
				// Descriptor-backed services link through the descriptor's service name and show
				// its NCName; others use the Axis2 name for both. Only the link target is
				// URL-encoded.
				if(Namespace.getWebServiceDescriptor(serviceName.getWsdNSName()) != null) {
					temp.append(addSerivceNameTD("<a href=\"" + StringDT.URLEncode(serviceName.getServiceName()) + "?wsdl\">" + serviceName.getNCName() + "</a>"));
				}else {
					temp.append(addSerivceNameTD("<a href=\"" + StringDT.URLEncode(axisService.getName()) + "?wsdl\">" + axisService.getName() + "</a>"));
				}
				if (iterator.hasNext()) {
					String tempOperations = "";
					// Operation local names are each followed by a newline and shown inside a pre
					// block.
					while (iterator.hasNext()) {
						AxisOperation axisOperation = iterator.next();
						tempOperations =
							tempOperations + axisOperation.getName().getLocalPart()+ '\n';
					}
					temp.append(addOperationsTD(tempOperations));
				} else {
					temp.append(addOperationsTD("No operations specified for this service"));
				}
				temp.append("</tr>");
				temp.append("<script>swapRows();</script>");
			}
		}

		// End the services table
		temp.append(getTableFooter());
		temp.append("<BR>");
		// The column list is reused for the faulty-services table.
		tblCols.clear();

		// Faulty Services
		if (erroneousServices != null && !erroneousServices.isEmpty()) {
			status = true;
			tblCols.add("Service Name");
			temp.append(getTableHeader(headerName + " Faulty Services", tblCols));
			Enumeration<String> faultyservices = erroneousServices.keys();

			while (faultyservices.hasMoreElements()) {
				String faultyserviceName  = (String)faultyservices.nextElement();
				temp.append("<tr>");
				temp.append(addSerivceNameTD(faultyserviceName));
				temp.append("</tr>");
				temp.append("<script>swapRows();</script>");
			}

			// end faulty services table
			temp.append(getTableFooter());
			temp.append("<BR>");
			tblCols.clear();
		}

		// No services are found
		if (!status) {
			temp.append("<table><tr><td class='message' colspan='2'>There are no services deployed.</td></tr></table>");
		}

		// HTML Footer
		temp.append(getHTMLFooter());

		return temp.toString();
	}

	public void destroy() {
		try {
			// Terminates the shared static context; a failure is logged, not rethrown.
			if (configContext != null) {
				configContext.terminate();
			}
		} catch (AxisFault axisFault) {
			Server.logError(axisFault);
		}
	}

	public EndpointReference getEPRForService(String serviceName, String ip) throws AxisFault {
		// For WSD's only use external listener HTTP ports
		boolean wsdExists = new WSDServiceName(serviceName).getWSDName() != null;
		return getEPRForService(serviceName, ip, PortRegistry.getHttpListener(wsdExists), configContext, getRedirectLocation());
	}

	public static EndpointReference getEPRForService(String serviceName, String ip,
			ServerListenerIf[] listener, ConfigurationContext configContext,
			String redirectURL) throws AxisFault {

		EndpointReference[] refs =
			getEPRsForService(serviceName, ip, listener, configContext, redirectURL);
		EndpointReference retval = null;
		// Returns the first reference, or null when none could be built.
		if (refs != null && refs.length > 0) {
			retval = refs[0];
		}

		return retval;
	}

	public EndpointReference[] getEPRsForService(String serviceName, String ip) throws AxisFault {
		// For WSD's only use external listener HTTP ports
		boolean wsdExists = new WSDServiceName(serviceName).getWSDName() != null;
		return getEPRsForService(serviceName,ip, PortRegistry.getHttpListener(wsdExists), configContext, getRedirectLocation());
	}

	/**
	 * Non-HTTP listeners are skipped, and for names without a descriptor regular internal
	 * listeners are skipped too. Null references are dropped, so the result may be empty but is
	 * never null.
	 */
	public static EndpointReference[] getEPRsForService(String serviceName, String ip,
			ServerListenerIf[] listeners,
			ConfigurationContext configContext,
			String redirectURL) {

		ArrayList<EndpointReference> retval = new ArrayList<>();
		boolean wsdExists = new WSDServiceName(serviceName).getWSDName() != null;
		for(ServerListenerIf listener: listeners) {
			if(listener instanceof HTTPServerListenerIf) {
				// For WSD's only use external listener HTTP ports
				HTTPServerListenerIf httpServerListenerIf = (HTTPServerListenerIf) listener;
				if (wsdExists || !httpServerListenerIf.isRegularInternalListener()) {
					EndpointReference epr = getEPRsForService(serviceName, listener, configContext, 										  ip, redirectURL);
					if (epr != null) {
						retval.add(epr);
					}
				}
			}
		}
		return retval.toArray(new EndpointReference[retval.size()]);
	}

	/**
	 * With a bindAddress, its canonical name is used. Otherwise the current request's socket local
	 * address wins, then the local host when the name is still null or "localhost". The hostName
	 * argument survives only when neither replaces it; lookup failures are logged and keep the
	 * previous value.
	 */
	private static String getHostName(ServerListenerIf listener, String hostName) {
		Values v = listener.getProperties();
		String bindAddress = v.getString("bindAddress");
		if (bindAddress == null) {
			InvokeState state = InvokeState.getCurrentState();

			if (state != null) {
				HTTPState httpState = (HTTPState)state.getProtocolInfoIf();
				if (httpState.getSocket() != null) {
					hostName = httpState.getSocket().getLocalAddress().getCanonicalHostName();
				}
			}

			if (hostName == null || hostName.equalsIgnoreCase("localhost")) {
				try {
					hostName = Config.getLocalHost().getCanonicalHostName();
				} catch (UnknownHostException e) {
					Server.logError(e);
				}
			}
		} else {
			try {
				hostName = InetAddress.getByName(bindAddress).getCanonicalHostName();
			} catch (UnknownHostException e) {
				Server.logError(e);
			}
		}
		return hostName;
	}

	public static EndpointReference getEPRsForService(String serviceName,
			ServerListenerIf listener,
			ConfigurationContext configContext,
			String ip,
			String redirectURL) {
		// "services" is normalised to "/services/". A redirect base R takes precedence and yields
		// R + "/services/" + name; otherwise the listener's protocol, host and port form the URL.
		// A malformed URL leaves the result null.
		String svcContextPath = configContext.getServiceContextPath();
		if (!svcContextPath.startsWith("/")) {
			svcContextPath = "/" + svcContextPath;
		}
		if (!svcContextPath.endsWith("/")) {
			svcContextPath += "/";
		}
		EndpointReference retval = null;
		if (redirectURL != null) {
			retval = new EndpointReference(redirectURL + svcContextPath + serviceName);
		} else if (listener != null) {
			int port = listener.getPort();
			String protocol = listener.getProtocol();
			String hostName = getHostName(listener, ip);
			try {
				URL url = new URL(protocol, hostName, port, svcContextPath + serviceName);
				retval = new EndpointReference(url.toString());
			} catch (MalformedURLException e) {
			}
		}
		return retval;
	}

	public SessionContext getSessionContext(MessageContext messageContext) {
		return null;
	}

	/**
	 * Only the first call stores its arguments and registers with HTTPRootWebServicesHandler;
	 * later calls are ignored even with different arguments.
	 */
	public void init(ConfigurationContext axisConf, TransportInDescription transprtIn) throws AxisFault {
		if (configContext == null) {
			configContext = axisConf;
			transportInName = transprtIn.getName();
			desc = transprtIn;
			HTTPRootWebServicesHandler.setHTTPTransportListener(this);
		}
	}

	/**
	 * Requires init to have run first; returns the transport's "redirectLocation" parameter, or
	 * null when absent.
	 */
	public String getRedirectLocation() {
		String redirectLocation = null;
		Parameter p = desc.getParameter("redirectLocation");
		if (p != null) {
			redirectLocation = (String) p.getValue();
		}
		return redirectLocation;
	}

	/**
	 * Lifecycle hooks do nothing; requests arrive through process instead.
	 */
	public void start() throws AxisFault {
	}

	public void stop() throws AxisFault {
	}

	/**
	 * Simple synchronous request/response transport control
	 */
	class SimpleHTTPRequestResponseTransport implements RequestResponseTransport {
		/**
		 * With a count of one, the first acknowledge or signal releases every waiter, and later
		 * awaits return at once.
		 */
		private CountDownLatch responseReadySignal = new CountDownLatch(1);

		RequestResponseTransportStatus status = RequestResponseTransportStatus.WAITING;
		AxisFault faultToBeThrownOut = null;
		private boolean responseWritten = false;

		public void acknowledgeMessage(MessageContext msgContext) throws AxisFault {
			status = RequestResponseTransportStatus.ACKED;
			responseReadySignal.countDown();
		}

		public void awaitResponse() throws InterruptedException, AxisFault {
			responseReadySignal.await();
			if (faultToBeThrownOut != null) {
				throw faultToBeThrownOut;
			}
		}

		public void signalResponseReady() {
			status = RequestResponseTransportStatus.SIGNALLED;
			responseReadySignal.countDown();
		}

		public RequestResponseTransportStatus getStatus() {
			return status;
		}

		public void signalFaultReady(AxisFault fault) {
			// The fault is stored before signalling so a released waiter finds it and throws it.
			faultToBeThrownOut = fault;
			signalResponseReady();
		}

		public boolean isResponseWritten() {
			return responseWritten;
		}

		public void setResponseWritten(boolean responseWritten) {
			this.responseWritten = responseWritten;
		}
	}

	/**
	 * Returns the host named in the request's Host header, without the port.
	 */
	public String getHost(AxisHttpRequest request) throws SocketException {
		String host = null;
		Header hostHeader = request.getFirstHeader("host");
		if (hostHeader != null) {
			// "myhost:5555" becomes "myhost"; returns null when there is no Host header.
			String[] parts = IPAddressUtil.splitHostAndPortString(hostHeader.getValue());
			if (parts.length > 0) {
				host = parts[0].trim(); // remove port
			}
		}
		return host;
	}

	/**
	 * Opens the html and head elements and leaves them open; getHTMLFooter closes both after the
	 * tables.
	 */
	private static String getHTMLHeader(){
		StringBuilder sb = new StringBuilder();
		sb.append("<html>");
		sb.append("<head>");
		sb.append("<meta http-equiv='Pragma' content='no-cache'>");
		sb.append("<meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>");
		sb.append("<meta http-equiv='Expires' content='-1'>");
		sb.append("<title>Axis2 : Services</title>");
		sb.append("<link rel='stylesheet' type='text/css' href='/WmRoot/webMethods.css'></link> ");
		sb.append("<script src='/WmRoot/webMethods.js'></script>");

		return sb.toString()  ;
	}

	private static String getHTMLFooter(){
		StringBuilder sb = new StringBuilder();
		sb.append("</head>");
		sb.append("</html>");
		return sb.toString()  ;
	}

	private static String getTableHeader(String heading, List<String> cols) {
		int noOfCols = 0;
		if (cols != null) {
			noOfCols = cols.size();
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<table class='tableView' width='50%'>");
		// colspan equals the column count, which is zero when cols is null.
		sb.append("<tr><td class='heading' colspan='" + noOfCols + "'>" + heading + "</td></tr>");
		sb.append("<tr>");

		for (int i = 0; i < noOfCols; i++) {
			sb.append("<td class='oddcol-l'>" + cols.get(i) + "</td>");
		}

		sb.append("</tr>");

		return sb.toString() ;
	}

	private static String getTableFooter(){
		StringBuilder sb = new StringBuilder();
		sb.append("</table>");
		sb.append("<script>resetRows();</script>");
		return sb.toString()  ;
	}

	/**
	 * No opening td is written here; the markup relies on the writeTD script call for it and
	 * appends only the content and closing tag.
	 */
	private static String addSerivceNameTD(String needToAppend){
		StringBuilder sb = new StringBuilder();
		sb.append("<script>writeTD('row-l');</script>");
		sb.append(needToAppend);
		sb.append("</td>");
		return sb.toString()  ;
	}

	private static String addOperationsTD(String needToAppend){
		StringBuilder sb = new StringBuilder();
		sb.append("<script>writeTD('row-l');</script>");
		sb.append("<pre class='fixedwidth'>" + needToAppend + "</pre>");
		sb.append("</td>");
		return sb.toString()  ;
	}
}
