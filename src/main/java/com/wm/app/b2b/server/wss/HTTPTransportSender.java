/*
 * Sends Axis2 outbound messages over HTTP in one of two ways. When a target endpoint can be found,
 * it sends a new request through a session-bound HttpContext and passes the response stream on to
 * the operation context. When there is no endpoint but a transport output stream is present, it
 * writes the response onto that stream, gzip-compressing it if asked. invoke first stores this
 * request's timeout listener, timer task and timeout value in the message context, and cleanup
 * reads them back to cancel the timer and unregister the listener. The HttpContext in use and
 * whether a session was created for it are kept in thread-locals, so cleanup has to run on the
 * same thread as invoke. Response headers, status code and status message are copied into the
 * message context, and into an optional transport info bean, both on success and when an outbound
 * request fails.
 */
package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.StateManager;
import com.wm.app.b2b.server.resources.WebServiceStackExceptionBundle;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowState;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSOperation;
import com.wm.net.HttpContext;
import com.wm.net.HttpHeader;
import com.wm.net.HttpInputStream;
import com.wm.net.NetException;
import com.wm.net.NetURLConnectionLifecycleListener;
import com.wm.security.ClientSecurityCredentials;
import com.wm.security.ISKeyAndCert;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Streams;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.lifecycle.LifecycleManager;
import com.wm.util.lifecycle.LifecycleTimerTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.stream.FactoryConfigurationError;

import org.apache.axiom.mime.impl.javamail.JavaMailMultipartWriterFactory;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.OperationContext;
import org.apache.axis2.context.ServiceContext;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.TransportOutDescription;
import org.apache.axis2.engine.Handler;
import org.apache.axis2.handlers.AbstractHandler;
import org.apache.axis2.transport.MessageFormatter;
import org.apache.axis2.transport.OutTransportInfo;
import org.apache.axis2.transport.TransportSender;
import org.apache.axis2.transport.TransportUtils;
import org.apache.axis2.transport.http.AxisRequestEntity;
import org.apache.axis2.transport.http.CommonsTransportHeaders;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.axis2.transport.http.ServletBasedOutTransportInfo;
import org.apache.axis2.util.JavaUtils;
import org.apache.axis2.util.MultiValueMap;
import org.apache.commons.httpclient.Header;
import org.apache.http.HttpVersion;

/**
 * Serves as both an Axis2 handler and a TransportSender. Per-request values live in the message
 * context and in the two thread-locals, while the instance fields hold only the HTTP version and
 * the message bundle.
 */
public class HTTPTransportSender extends AbstractHandler implements TransportSender {

	  /**
	   * Key under which the sent request headers are stored as one map inside the response
	   * transport headers. setRequestHeaders skips this key in lists and plain maps, so the stored
	   * map is not copied out again as a header.
	   */
	  private static final String WM_RESPONSE_TRANSPORT_HEADERS_MAP = "WM_RESPONSE_TRANSPORT_HEADERS_MAP";

	  /**
	   * Message-context keys for the per-request listener, timer task and timeout.
	   * initiateLifecycleComponents writes them, writeMessageWithWebM reads the listener and
	   * timeout, and cleanup reads the listener and task.
	   */
	  private static final String LIFECYCLE_LISTENER_PROPERTY = "$IS.HTTP.LIFECYCLE.LISTENER";
	  private static final String LIFECYCLE_TIMER_TASK_PROPERTY = "$IS.HTTP.LIFECYCLE.TIMER.TASK";
	  private static final String LIFECYCLE_TIMEOUT_PROPERTY = "$IS.HTTP.LIFECYCLE.TIMEOUT";

    /** The http version to use. HTTP/1.1 is the default. */
    protected String httpVersion = HTTPConstants.HEADER_PROTOCOL_11;

    /**
     * Source of fault texts. getMessage looks up a key here and fills its MessageFormat
     * placeholders with the fault parameters.
     */
    protected ResourceBundle bundle = ResourceBundle.getBundle(WebServiceStackExceptionBundle.class.getName());

    /**
     * Context handed out by getHttpContext on this thread while the server runs. cleanup
     * disconnects it and removes the entry; it starts as null, so cleanup skips it when no such
     * context was obtained.
     */
    private static ThreadLocal<HttpContext> localContext =
    	new ThreadLocal<HttpContext> () {
	    protected HttpContext initialValue() {
		return null;
	    }
    };

    /**
     * True only when getHttpContext had to create a session on this thread. cleanup then kills
     * that session and unbinds it from the invoke state; it defaults to false so a caller's own
     * session is left alone.
     */
    private static ThreadLocal<Boolean> newSession =
    	new ThreadLocal<Boolean> () {
	    protected Boolean initialValue() {
		return Boolean.FALSE;
	    }
    };

    private static final boolean DEBUG = false;

    /**
     * Message-context key under which processResponse stores the raw response header object for
     * later readers.
     */
    public static final String WEBM_RESPONSE_HEADER = "webMethodsResponseHeader";	
    
	/**
	 * System property; when it is true, getHttpContext ignores the caller's session and always
	 * creates a fresh one.
	 */
	private static final String NEW_SESSION_CONTEXT = "watt.server.new.http.session.context";

	/**
	 * Read once at class load. A missing or non-"true" value gives false. When true, a
	 * client-side, non-REST response typed text/plain or text/html is turned into a fault that
	 * carries the body text (see obtainHTTPHeaderInformation).
	 */
	private static final boolean convertPlainTextHTTPResponseIntoSOAPFault = Boolean
			.parseBoolean(System
					.getProperty("watt.server.soap.convertPlainTextHTTPResponseIntoSOAPFault"));

    /** Shared HttpContext used while the server is not running */
    static HttpContext notRunning;

    //
    // TransportSender methods
    //

    /**
     * This is not needed for an TransportSender
     */
    public void init(ConfigurationContext confContext,
		     TransportOutDescription transportOut)
	throws AxisFault {
    }

    /**
     * Releases the lifecycle components, the thread bound HttpContext and
     * any session created for this request
     */
    public void cleanup(MessageContext msgContext) throws AxisFault{
	    // The timer task and listener are kept per request in the message context by
	    // initiateLifecycleComponents.
	    LifecycleTimerTask timerTask = msgContext == null ? null
	    		: (LifecycleTimerTask) msgContext.getProperty(LIFECYCLE_TIMER_TASK_PROPERTY);
	    // Both values may be null: the listener is only stored when a timeout was found, and the
	    // task only for a client-side native-service timeout.
	    NetURLConnectionLifecycleListener netURLConnectionLifecycleListener = msgContext == null ? null
	    		: (NetURLConnectionLifecycleListener) msgContext.getProperty(LIFECYCLE_LISTENER_PROPERTY);
	    // A task exists only when initiateLifecycleComponents scheduled one for a client-side
	    // native-service timeout.
	    if (timerTask != null) {
	    	/*
	    	 * We do not cancel timer task if a timeout has occurred
	    	 */
	    	if (timerTask.isTriggered()) {
        	// A task that already fired is left as it is, and the flag tells later processing that
        	// the native-service timeout elapsed. Otherwise the pending task is cancelled so it
        	// cannot fire after the exchange has ended.
        	msgContext.setProperty("nativeServiceTimeoutOccurred", true);
	    	} else {
	    		timerTask.cancel();	    		
	    	}
	    }
	    
	    if (netURLConnectionLifecycleListener != null) {
	    	// Undoes the registration made in initiateLifecycleComponents; without it the listener
	    	// would stay registered with the lifecycle manager.
	    	LifecycleManager.unregisterLifecycleListener(netURLConnectionLifecycleListener);
	   	}
	    
	    // Present only if getHttpContext ran on this thread while the server was running. Removing
	    // the entry keeps a disconnected context from carrying over to the next request on the
	    // same thread.
	    HttpContext ctx = localContext.get();
	    if (ctx != null){
		ctx.disconnect();
		localContext.remove();
	    }
	    
	    // Kills only a session that getHttpContext created for this thread. A failure to kill it
	    // is ignored, so the invoke state is still unbound and the flag still reset.
	    if (newSession.get().booleanValue()) {
		Session s = Service.getSession();
		if (s != null) {
		    try {
			StateManager.killContext(s.getSessionID());
		    } catch (Exception e) {}
		    InvokeState.setCurrentSession(null);
		}
		// Resets to the default false so the next request on this thread starts clean.
		newSession.remove();		    
	    }
    }

    //------------------------------------------------
    // TransportSender methods
    //------------------------------------------------

    /**
     * Does nothing for TransportSender
     */
    public void stop() {

    }

    /**
     * Invokes HTTPTransportSender
     *
     * @param msgContext - the MessageContext to send
     * @return - an InvocationResponse indicating progress of MessageContext
     * @throws AxisFault - thrown on error during invocation or if missing
     *         metadata for sending
     */
    public InvocationResponse invoke(MessageContext msgContext) throws AxisFault {
    		try {
    			/*
    			 * Initiates the lifecycle components from the flow timeout or,
    			 * if none is set, from the native service timeout.
    			 */
    			initiateLifecycleComponents(msgContext);
    			    		
    			/* 
    			 * Invokes the 'outbound response callback' service if specified 
    			 * in the wsdl
    			 */
    			NSWSDescriptor wsd = (NSWSDescriptor) msgContext.getProperty("$IS.WSD");
             // The callback service named in the descriptor runs before anything is serialized; an
             // empty name counts as unset.
             if (wsd != null
                      && wsd.getOutboundCallbackServiceName() != null
                      && !"".equals(wsd.getOutboundCallbackServiceName())) {
                     OutboundCallbackServiceHandler.invokeCallbackService(wsd.getOutboundCallbackServiceName(), msgContext, true);                 	     
             }
    			
    			OMOutputFormat format = new OMOutputFormat();
                 // Config flag with default "false"; when true, MIME multipart output uses the
                 // JavaMail-based writer factory.
                 boolean useMailWriter = Boolean.parseBoolean(Config.getProperty("false", "watt.server.SOAP.HTTP.useMailWriter"));
                 if (useMailWriter){
 		format.setMultipartWriterFactory(JavaMailMultipartWriterFactory.INSTANCE);
                 }
 		// The MTOM, SwA and REST flags are stored on the message context first, because the format
 		// settings below and isTransferEncodingChunked read them back from it.
 		msgContext.setDoingMTOM(TransportUtils.doWriteMTOM(msgContext));
 		msgContext.setDoingSwA(TransportUtils.doWriteSwA(msgContext));
 		msgContext.setDoingREST(TransportUtils.isDoingREST(msgContext));
    
    		format.setSOAP11(msgContext.isSOAP11());
    		format.setDoOptimize(msgContext.isDoingMTOM());
    		format.setDoingSWA(msgContext.isDoingSwA());
    		format.setCharSetEncoding(TransportUtils.getCharSetEncoding(msgContext));
    		
    		// A boundary supplied by the caller is used as the MIME boundary when present.
    		Object mimeBoundaryProperty = msgContext.getProperty("mimeBoundary");
    		if (mimeBoundaryProperty != null) {
    		    format.setMimeBoundary((String) mimeBoundaryProperty);
    		}
    		
    		// Debug log of which multipart writer factory the format ended up with, showing
    		// whether the mail-writer setting took effect.
    		JournalLogger.logDebugPlus(9999, 88, "HTTPTransportSender: Mailwriter :" 
                     +"using instance of "+format.getMultipartWriterFactory().getClass().toString() );
    		
    		EndpointReference epr = null;
    		// An explicit TransportURL wins over the message's To address. An anonymous To
    		// address, the WS-Addressing way of replying on the incoming connection, yields no
    		// endpoint and leads to the output-stream branch.
    		String transportURL = (String) msgContext.getProperty("TransportURL");
    
    		if (transportURL != null) {
    			epr = new EndpointReference(transportURL);
    		} else {
    			if (msgContext.getTo() != null && !msgContext.getTo().hasAnonymousAddress()) {
    				epr = msgContext.getTo();
    			}
    		}
    
    		// With an endpoint, the message goes out as a new HTTP request. A WS-Addressing none
    		// address means nothing is sent and the response is not marked as written.
    		if (epr != null) { // EPR != null sending using HttpContext
         if (!epr.hasNoneAddress()) {
      			writeMessageWithWebM(msgContext, epr, format);
      			TransportUtils.setResponseWritten(msgContext, true);
      	}
    	} else if (msgContext.getProperty(MessageContext.TRANSPORT_OUT) != null) {
    
    		/*
    		 * No EPR but an output stream is present: the response is written
    		 * to the transport output stream. For stateless services the
    		 * cookie of the request's protocol state is cleared.
    		 */
                 MessageContext reqMsgContext = (MessageContext)msgContext
                         .getProperty("axis2.inMsgContext");
                 
                 // For stateless SOAP services, or when there is no descriptor, the cookie id of
                 // the request's protocol state is cleared before the response is written.
                 if (reqMsgContext != null) {
                     ProtocolState httpState = 
                      (ProtocolState)reqMsgContext
                       .getProperty("transport.http.State");
                     
                     if (httpState != null) {
                     	if (wsd == null || InvokeState.getCurrentState().isSOAPServiceStateless()) {
                                          httpState.clearCookieID();    
                     	}
                     }
    
                 }
               
    		sendUsingOutputStream(msgContext, format);
    		TransportUtils.setResponseWritten(msgContext, true);
    	} else {
    		// Neither an endpoint nor an output stream means there is nowhere to send the message.
    		throw makeFault(WebServiceStackExceptionBundle.NO_ENDPOINT);
    	}
        } catch (FactoryConfigurationError e) {
            // AxisFault is itself an IOException, so faults thrown by the helpers also reach the
            // IOException catch below and go through makeFault.
            throw makeFault(e);
        } catch (IOException e) {
            throw makeFault(e);
        } finally {
            // The HTTPS key and chain that writeMessageWithWebM bound to the invoke state are
            // cleared whatever the outcome, so they are not left on the thread for later work.
            InvokeState is = InvokeState.getCurrentState();
            
            if (is != null) {
            	is.setKeyAndChain(null);
            }
        }
    
    	// CONTINUE lets the handler chain go on after the message was handled.
    	return InvocationResponse.CONTINUE;
    } 

    /**
     * Sets up the timeout, timer task and connection lifecycle listener
     * for this request.
     * 
     * @param msgContext
     */
    private void initiateLifecycleComponents(MessageContext msgContext) {
    	// All three values start empty and are kept in this request's message context, so
    	// requests that share this sender do not see each other's.
    	NetURLConnectionLifecycleListener netURLConnectionLifecycleListener = null;
    	// Zero means no timeout; only a positive value leads to a listener being registered below.
    	long lifeCycleTimeout = 0;
    	
    	LifecycleTimerTask timerTask = null;

        
        // A timeout on the current flow step takes priority. The native-service timeout is
        // consulted only when the flow gives none (0).
        long flowTimeout = getFlowTimeoutFromCurrentState();
    	if (flowTimeout > 0) {
    		lifeCycleTimeout = flowTimeout;
    	} else {
	    	long nativeServiceTimeout = getNativeServiceTimeout(msgContext);
	    	if (nativeServiceTimeout > 0) {
	    		// Only client-side sends get a native-service timer task. It is scheduled on the
	    		// lifecycle timer for the timeout in milliseconds; for example, a setting of "30"
	    		// schedules it 30000 ms ahead.
	    		if (!msgContext.isServerSide()) {
	    			lifeCycleTimeout = nativeServiceTimeout;
	    			timerTask = new LifecycleTimerTask(LifecycleManager.getLifecycleHandler(), "HTTPTransportSender", false);
	    			LifecycleManager.getTimer().schedule(timerTask, nativeServiceTimeout);
	    		}
	    	}
    	}
    	
    	// A listener is registered for either kind of timeout. A flow timeout gets no timer task,
    	// only the listener and the stored value.
    	if (lifeCycleTimeout > 0) {
    		netURLConnectionLifecycleListener = new NetURLConnectionLifecycleListener();
    		LifecycleManager.registerLifecycleListener(netURLConnectionLifecycleListener);    		
    	}
    	// A null listener, a null task and a zero timeout are stored as well; writeMessageWithWebM
    	// and cleanup treat them as no timeout.
    	msgContext.setProperty(LIFECYCLE_LISTENER_PROPERTY, netURLConnectionLifecycleListener);
    	msgContext.setProperty(LIFECYCLE_TIMER_TASK_PROPERTY, timerTask);
    	msgContext.setProperty(LIFECYCLE_TIMEOUT_PROPERTY, Long.valueOf(lifeCycleTimeout));
	}

	/**
	 * Writes the serialized response onto the transport output stream of an incoming request.
	 * Servlet transports get the custom headers; the response adapter gets header filtering,
	 * optional chunking, a fault status, copied headers and an explicit status code. The body is
	 * then written plainly or gzip-compressed, and skipped for a 204 status or, on the gzip path,
	 * for an OPTIONS request.
	 */
	private void sendUsingOutputStream(MessageContext msgContext,
            OMOutputFormat format) throws AxisFault {

        // Get the Transport TRANSPORT_OUT and OutTransportInfo details
        OutputStream out = (OutputStream) msgContext
                .getProperty(MessageContext.TRANSPORT_OUT);
        OutTransportInfo transportInfo = (OutTransportInfo) msgContext
                .getProperty(org.apache.axis2.Constants.OUT_TRANSPORT_INFO);
        boolean sendContent = true;

        // Without transport info the content type cannot be set, so sending fails before anything
        // is written.
        if (transportInfo == null) {
            throw makeFault(WebServiceStackExceptionBundle.NO_TRANSPORT);
        }

        ServletBasedOutTransportInfo servletBasedOutTransportInfo = null;

        if (transportInfo instanceof ServletBasedOutTransportInfo) {
            servletBasedOutTransportInfo = (ServletBasedOutTransportInfo) transportInfo;

            // Only the HTTP_HEADERS list is copied to a servlet response, and null entries are
            // skipped.
            List customHeaders = (List) msgContext
                    .getProperty(HTTPConstants.HTTP_HEADERS);

            if (customHeaders != null) {
                Iterator iter = customHeaders.iterator();
                while (iter.hasNext()) {
                    Header header = (Header) iter.next();
                    if (header != null) {
                        servletBasedOutTransportInfo.addHeader(header
                                .getName(), header.getValue());
                    }
                }
            }

        } else if (transportInfo instanceof AxisHttpResponseAdapter) {
            final AxisHttpResponseAdapter response = (AxisHttpResponseAdapter) transportInfo;
            // Removes connection, length, type, date, server and user-agent headers inherited from
            // the incoming message first, so setRequestHeaders, which falls back to these
            // transport headers, cannot copy them onto the response.
            removeUnwantedHeaders(msgContext);
            // Chunking applies only to an HTTP/1.1 response when isTransferEncodingChunked allows
            // it. The output stream is then taken from the response adapter instead of the message
            // context.
            if (response.getHttpVersion() == HttpVersion.HTTP_1_1 && isTransferEncodingChunked(msgContext)) {
                response.setHeader(HTTPConstants.HEADER_TRANSFER_ENCODING, HTTPConstants.HEADER_TRANSFER_ENCODING_CHUNKED);
                out = response.getOutputStream();
            }
            // A fault in the body, or a fault being processed, gets its HTTP status from
            // WSStackUtils, based on the failure reason and the incoming message.
            if (msgContext.getEnvelope().getBody().hasFault() || msgContext.isProcessingFault()) {
                MessageContext inMsgContext = WSStackUtils.getInMsgContextFromOutMsgContext(msgContext);
                WSStackUtils.setResponseStatus(response, msgContext.getFailureReason(), inMsgContext);
            }          
            // Headers are added to the response rather than replaced, and null values are dropped
            // by the setter.
            setRequestHeaders(
                    new PropertyGetter() {
                        public Object getProperty(String key) {
                            return msgContext.getProperty(key);
                        }
                    },
                    new PropertySetter() {
                        public void setProperty(String key, Object value) {
                            if (value != null) {
                                response.addHeader(key, value.toString());
                            }
                        }
                    });

            // An Integer status code in the message context is applied explicitly together with
            // its status message; any other type is ignored.
            Object rspCode = msgContext.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);

                        if (rspCode instanceof Integer) {
                /*
                 Check whether the response code is 204 and set sendContent flag to false
                 as if no content sent.
                 */
                response.setStatus(((Integer)rspCode).intValue(), (String)msgContext.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE));
                // A 204 response must carry no body, so content writing is skipped. Both the gzip
                // path and the plain path honor this flag.
                if (((Integer)rspCode).intValue() == 204) {
                    sendContent = false;
                }
            }
        }
        // Lets the formatter close its writer once serialization is done.
        format.setAutoCloseWriter(true);

        // Get the message formatter
        MessageFormatter messageFormatter = TransportUtils
                .getMessageFormatter(msgContext);

        if (messageFormatter == null) {
            throw makeFault(WebServiceStackExceptionBundle.NO_FORMATTER);
        }

        // setting the content type
        try {

            // The content type is set before any body bytes are written, since headers precede the
            // body.
            transportInfo.setContentType(
                    messageFormatter.getContentType(
                            msgContext, format, findSOAPAction(msgContext)));

            OutputStream gzipOutput = null;
            // With no explicit gzipResponse option, an Accept-Encoding option equal to gzip (any
            // case) is taken as the value. If that option is absent, the incoming request's
            // Accept-Encoding header is looked up in both canonical and lower-case spelling. An
            // Accept-Encoding option that is present but is not gzip leaves gzip unset and skips
            // the request-header check.
            Object gzip = msgContext.getOptions().getProperty("gzipResponse");
            if (gzip == null) {                
                String acceptEncoding = (String) msgContext
                .getOptions().getProperty(HTTPConstants.HEADER_ACCEPT_ENCODING);
                
                if (acceptEncoding != null) {
                    if (acceptEncoding.equalsIgnoreCase(HTTPConstants.COMPRESSION_GZIP)) {
                        gzip = acceptEncoding;
                    }
                } else if (msgContext != null) {
                    OperationContext operationContext = msgContext.getOperationContext();
                    if (operationContext != null) {
                        MessageContext reqMsgContext = operationContext
                        .getMessageContext("In");
                        if (reqMsgContext != null) {
                            Map<String, String> transportHeaders = (Map) reqMsgContext
                            .getProperty(MessageContext.TRANSPORT_HEADERS);
                            if (transportHeaders != null &&
                                    (transportHeaders.containsKey(HTTPConstants.HEADER_ACCEPT_ENCODING) ||
                                            transportHeaders.containsKey(HTTPConstants.HEADER_ACCEPT_ENCODING.toLowerCase()))) {
                                String compression =
                                    transportHeaders.get(HTTPConstants.HEADER_ACCEPT_ENCODING) == null ? 
                                            transportHeaders.get(HTTPConstants.HEADER_ACCEPT_ENCODING.toLowerCase()) : 
                                                transportHeaders.get(HTTPConstants.HEADER_ACCEPT_ENCODING);
                                                // Contains, not equals, so a request header of
                                                // "gzip, deflate" sets gzip to Boolean true.
                                                if (compression != null && compression.contains(HTTPConstants.COMPRESSION_GZIP)) {
                                                    gzip = true;
                                                }
                            }
                        }
                    }
                }
            }
            
            // Compression is used only when JavaUtils judges the value explicitly true, as it does
            // for the Boolean set from the request header.
            if (gzip != null && JavaUtils.isTrueExplicitly(gzip)) {
                // Content-Encoding is announced on whichever transport type is in use; the adapter
                // gets it only if it does not already carry one.
                if (servletBasedOutTransportInfo != null) {
                    servletBasedOutTransportInfo.addHeader(HTTPConstants.HEADER_CONTENT_ENCODING, HTTPConstants.COMPRESSION_GZIP);
                } else if (transportInfo != null
                           && transportInfo instanceof AxisHttpResponseAdapter) {
                    final AxisHttpResponseAdapter response = (AxisHttpResponseAdapter) transportInfo;
                    if (!response.containsHeader(HTTPConstants.HEADER_CONTENT_ENCODING)) {
                        response.addHeader(HTTPConstants.HEADER_CONTENT_ENCODING, HTTPConstants.COMPRESSION_GZIP);
                    }
                }
                
                MessageContext inMsgContext = WSStackUtils.getInMsgContextFromOutMsgContext(msgContext);
                String httpMethod = inMsgContext == null ? null : (String)inMsgContext.getProperty("HTTP_METHOD");
                // An OPTIONS request gets headers but no compressed body.
                if ("OPTIONS".equals(httpMethod)) {
                    sendContent = false;
                }
                if(sendContent) {
                    try {
                        // finish writes the gzip trailer without closing the underlying stream, so
                        // the transport can still complete the response.
                        gzipOutput = new GZIPOutputStream(out);
                        messageFormatter.writeTo(
                                msgContext, format, gzipOutput, false);
                        ((GZIPOutputStream) gzipOutput).finish();
                        gzipOutput.flush();
                    } catch (IOException e) {
                        throw makeFault(e, WebServiceStackExceptionBundle.UNABLE_TO_COMPRESS_RESPONSE);
                    }
                }
            } else if (sendContent) {
                messageFormatter.writeTo(msgContext, format, out,
                        false);
            }
        } catch (AxisFault axisFault) {
            // A formatting fault is wrapped with the write-failure message and keeps the original
            // fault as its cause.
            throw makeFault(axisFault, WebServiceStackExceptionBundle.UNABLE_TO_WRITE_RESPONSE);
        }
    }


    /**
     * Walks invoke state, then flow state, then the current flow element. Any missing link,
     * including no invoke state on this thread, gives 0, which means no flow timeout.
     */
    private long getFlowTimeoutFromCurrentState() {
    	return Optional.ofNullable(InvokeState.getCurrentState())
                    .map(InvokeState::getFlowState)
                    .map(FlowState::current)
                    .map(FlowElement::getTimeout)
                    .orElse(0L);
	}

	/**
	 * Only a String of whole seconds is accepted; other types and non-numeric strings yield 0. For
	 * example, "5" becomes 5000 ms, while a negative count stays negative and fails the > 0 check
	 * in initiateLifecycleComponents.
	 */
	private long getNativeServiceTimeout(MessageContext msgContext) {
		Object nativeServiceTimeoutObj = msgContext.getProperty("nativeServiceTimeout");
		long nativeServiceTimeout = 0;
		
		if (nativeServiceTimeoutObj instanceof String) {
	    	try {
	    		/*
	    		 * Value is given in seconds and converted to milliseconds
	    		 */
	    		nativeServiceTimeout = Long.parseLong((String)nativeServiceTimeoutObj) * 1000L;
	    	} catch (NumberFormatException e) {
	    	}			
		}
		return nativeServiceTimeout;
	}

    /**
     * To send a SOAP request using HttpContext.
     *
     * @param messageContext
     * @param epr
     * @param format
     * @throws AxisFault if a problem occurs
     */
    @SuppressWarnings("unused")
    private void writeMessageWithWebM(MessageContext messageContext,
                                      EndpointReference epr,
                                      OMOutputFormat format) throws AxisFault {
        // Sends in three phases: collect connection settings and headers on the HttpContext, send
        // with the chosen HTTP method, then pass the response to handleResponse. Every phase
        // records header and status information in the message context before rethrowing a
        // failure.
        HttpContext httpContext = getHttpContext();
        NetURLConnectionLifecycleListener netURLConnectionLifecycleListener =
            (NetURLConnectionLifecycleListener) messageContext.getProperty(LIFECYCLE_LISTENER_PROPERTY);
        Object lifeCycleTimeoutObj = messageContext.getProperty(LIFECYCLE_TIMEOUT_PROPERTY);
        // Falls back to 0 when no Long was stored by initiateLifecycleComponents.
        long lifeCycleTimeout = lifeCycleTimeoutObj instanceof Long ? ((Long) lifeCycleTimeoutObj).longValue() : 0;
        if(netURLConnectionLifecycleListener != null) {
        	httpContext.setNetURLConnectionLifecycleListener(netURLConnectionLifecycleListener);
        }
        boolean isException = false;
        boolean isMediatorRequest = false;
        
        WSStackUtils.PropertyAccessor property = new WSStackUtils.PropertyAccessor(messageContext);
        
        // A message context without a web service descriptor counts as a mediator request; such a
        // context stays connected when the send phase fails.
        if(WSStackUtils.getNSWSDescriptor(property) == null) {
        	isMediatorRequest = true;
        }

        URL url;
        String httpMethod;
        String soapActionString;
        MessageFormatter messageFormatter;
        try {
            Options options = messageContext.getOptions();
            ServiceContext serviceContext = messageContext.getServiceContext();
            Values context = new Values();
         
            // Values is the settings map handed to the context by setConnectionContext further
            // down; entries put here configure this connection.
            String jsseEnabled = (String)serviceContext.getProperty("is_jsseEnabledProtocols");  
            context.put("jsseEnabledProtocols", jsseEnabled);
 
            // authentication
            HttpTransportProperties.Authenticator auth =
                (HttpTransportProperties.Authenticator) messageContext.getProperty(
                "_NTLM_DIGEST_BASIC_AUTHENTICATION_");

            // A malformed endpoint address ends up in the MalformedURLException branch, which
            // records status 900.
            url = new URL(epr.getAddress());

            if (auth != null) {

                // The first listed auth scheme decides, and an empty list means Basic. Digest
                // credentials go into the connection settings, while NTLM and any other scheme set
                // temporary credentials on the context.
                String authType = "Basic";
                List authSchemes = auth.getAuthSchemes();
                if (!authSchemes.isEmpty()) {
                    authType =
                        (String) authSchemes.get(0);
                }

                if ("Digest".equalsIgnoreCase(
                        authType)) {
                    context.put("isDigestAuthentication", Boolean.valueOf(true));
                    context.put("digestUser", auth.getUsername());
                    context.put("digestPassword", auth.getPassword());
                } else if ("NTLM".equalsIgnoreCase(
                        authType)) {
                    context.put("NTLM", authType);                    
                    httpContext.setTempAuth(auth.getUsername(), auth.getPassword());
                } else {
                	String username = auth.getUsername();
                	httpContext.setTempAuth(username, auth.getPassword());
	                    // For Basic or any other non-Digest, non-NTLM scheme, an empty or missing
	                    // username with no HTTPS key and cert turns cookies off for this context.
	                    if (messageContext.getProperty("$IS.HTTPS.KEY.AND.CERT") == null &&
	                    	(username == null || username.isEmpty())) {
	                    	httpContext.setUseCookies(false);
	                    }
                }
            }

            long timeout = -1;
            
            context.put("lifeCycleTimeout", lifeCycleTimeout);
            
            // -1 from the options means no timeout, so only a value of zero or more is passed as
            // "timeout".
            timeout = options.getTimeOutInMilliSeconds();
            if (timeout > -1) {
               context.put("timeout", Long.toString(timeout));
            }
            // A non-blank connect timeout from the message context wins; otherwise the options
            // timeout is used as is, which may be -1.
            String connectTimeout = (String)messageContext.getProperty("connectTimeout");
            if (connectTimeout != null && connectTimeout.trim().length() > 0) {
               context.put("connectTimeout", connectTimeout);
            } else {
               context.put("connectTimeout", timeout);
            }
            
        	String proxyAlias = (String) messageContext
        			.getProperty("proxyAlias");
        	if (proxyAlias != null && proxyAlias.trim().length() > 0) {
        		context.put("proxyAlias", proxyAlias);
        	}

            // A key given by keystore alias plus key alias replaces any key and cert object from
            // the message context. Both alias names are also passed in the connection settings.
            ISKeyAndCert keyAndCert = (ISKeyAndCert) messageContext.getProperty("$IS.HTTPS.KEY.AND.CERT");            
            ClientSecurityCredentials clientCreds = (ClientSecurityCredentials) messageContext.getProperty("$IS.HTTPS.CLIENT.SECURITY.CREDENTIALS");
            if (clientCreds != null) {
            	context.put("clientSecurityCredentials", clientCreds);
            }
            
            String keyStoreAlias = (String) messageContext.getProperty("keyStoreAlias");
            String keyAlias = (String) messageContext.getProperty("keyAlias");

            if (!Strings.isEmpty(keyStoreAlias) && !Strings.isEmpty(keyAlias)) {
            	context.put("keyStore", keyStoreAlias);
            	context.put("alias", keyAlias);
            	KeyStore.PrivateKeyEntry keyEntry = ISKeyStoreAccessorUtil.getPrivateKeyEntry(keyStoreAlias, keyAlias);
            	keyAndCert = new ISKeyAndCert(ISKeyStoreAccessorUtil.getX509Certificates((X509Certificate[])keyEntry.getCertificateChain()), keyEntry.getPrivateKey());
            }
            
            // The key and chain are handed over by binding them to the current invoke state, and
            // invoke clears them in its finally block. Without an invoke state, the send fails.
            if (keyAndCert != null) {
            	InvokeState is = InvokeState.getCurrentState();
            	
            	if (is != null) {
            		is.setKeyAndChain(keyAndCert);
            	} else {
            		/*
            		 * SSL properties are bound to the current invoke state
            		 */
            			throw makeFault(new IllegalStateException("IS InvokeState is not defined so far; unable to set SSL properties")); 
            	}
            }
            
            String trustStoreAlias = (String) messageContext.getProperty("trustStoreAlias");
            if (!Strings.isEmpty(trustStoreAlias)) {
            	context.put("trustStore", trustStoreAlias);
            }

            // Passes the collected settings to the context before the headers are added and the
            // request is sent.
            httpContext.setConnectionContext(context);

            // Selects the verb in the send phase; a null or unknown value falls through to POST.
            httpMethod = (String) messageContext
                .getProperty("HTTP_METHOD");
            soapActionString = findSOAPAction(messageContext);
            messageFormatter =
                     TransportUtils.getMessageFormatter(messageContext);

            // The formatter receives the raw SOAP action and endpoint URL and returns the values
            // actually used for the header and the target address.
            String soapAction =
                     messageFormatter.formatSOAPAction(messageContext, format, soapActionString);

            url = messageFormatter.getTargetAddress(messageContext, format, url);

            final MessageContext msgContext = messageContext;
            
                        
            // set http headers
            removeUnwantedHeadersMediator(messageContext);
            // Each header goes into one growing Values map, and the whole map is passed to
            // setTempHdr again after every addition, so the context always holds every header set
            // so far.
            setRequestHeaders(
                    new PropertyGetter() {
                        public Object getProperty(String key) {
                            return msgContext.getProperty(key);
                        }
                    },
                    new PropertySetter() {
                        Values v = new Values();
                        public void setProperty(String key, Object value) {
                            v.put(key, value);           
                            httpContext.setTempHdr(v);
                        }
                    });
            
            // SOAPAction is set after the custom headers, so its value comes from the formatter.
            if (soapAction != null) {
                    httpContext.setRequestHeader(HTTPConstants.HEADER_SOAP_ACTION, soapAction);
            }

        } catch (MalformedURLException e) {
        
            // Preparation failures record status 900 with override on, replacing any status from
            // an earlier response held by the context.
            obtainHTTPHeaderInformationForException(
                    httpContext,
                    messageContext, 
                    900,
                    "Error occurred while preparing SOAP request", 
                    true);
            isException = true;
            throw makeFault(e);
        } catch (IOException e) {
          
            obtainHTTPHeaderInformationForException(
                    httpContext,
                    messageContext, 
                    900,
                    "Error occurred while preparing SOAP request", 
                    true);
            isException = true;
            throw makeFault(e);
        } catch (Throwable t) {
      
            obtainHTTPHeaderInformationForException(
                    httpContext,
                    messageContext, 
                    900,
                    "Error occurred while preparing SOAP request", 
                    true);
            isException = true;
            throw makeFault(t);
        } finally {
        
            // A preparation failure always disconnects the context, mediator request or not.
            if (isException) {
                if (httpContext != null) {
                    httpContext.disconnect();
                }
            }
        }
        
        InputStream responseInputStream = null;
        try {
            String contentType = getRequestContentType(
            		messageContext, messageFormatter, format, soapActionString);
              
            // The method name is matched ignoring case. GET, OPTIONS and DELETE send no body and
            // only set Content-Type; PUT and POST stream the body through sendRequest.
            if("GET".equalsIgnoreCase(httpMethod)){
            	
            	httpContext.setRequestHeader(HTTPConstants.HEADER_CONTENT_TYPE, contentType);
                responseInputStream =  httpContext.get(url.toString());
            }else if("OPTIONS".equalsIgnoreCase(httpMethod)){
            	
            	httpContext.setRequestHeader(HTTPConstants.HEADER_CONTENT_TYPE, contentType);
                responseInputStream =  httpContext.options(url.toString());
            }else if("DELETE".equalsIgnoreCase(httpMethod)){
            	
            	httpContext.setRequestHeader(HTTPConstants.HEADER_CONTENT_TYPE, contentType);
                responseInputStream =  httpContext.del(url.toString());
            } else if ("PUT".equalsIgnoreCase(httpMethod)){
            	responseInputStream = sendRequest(HEADER_PUT_I, messageContext, format, httpContext, url,
    					soapActionString, messageFormatter, contentType);
            } else {
            	responseInputStream = sendRequest(HEADER_POST_I, messageContext, format, httpContext, url,
    					soapActionString, messageFormatter, contentType);            	
            }
            
            
        } catch (NetException ne) {
            
            // A NetException keeps the server's status (override off), and makeFault passes its
            // error response stream on to the operation context so the error body can still be
            // read.
            obtainHTTPHeaderInformationForException(
                    httpContext,
                    messageContext, 
                    900,
                    "Error occurred while sending SOAP request", 
                    false);
            isException = true;
            throw makeFault(ne, messageContext);
        } catch (SocketTimeoutException e) {
        		// A socket timeout is recorded as 408 "Timeout", replacing any status held from
        		// earlier.
        		obtainHTTPHeaderInformationForException(
                httpContext,
                messageContext, 
                408,
                "Timeout", 
                true);            		
            isException = true;
            throw makeFault(e);
        } catch (IOException e) {
          
            obtainHTTPHeaderInformationForException(
                    httpContext,
                    messageContext, 
                    900,
                    "Error occurred while sending SOAP request", 
                    false);
            isException = true;
            throw makeFault(e);
        } catch (Throwable t) {
        
            obtainHTTPHeaderInformationForException(
                    httpContext,
                    messageContext, 
                    900,
                    "Error occurred while sending SOAP request", 
                    false);
            isException = true;
            throw makeFault(t);
        } finally {
  
          // Mediator requests keep their context connected after a send failure; all other
          // requests disconnect.
          if(isException && !isMediatorRequest && httpContext != null){
            httpContext.disconnect();
          }
        }
        
        // A fault while handling the response disconnects before rethrowing. On success the
        // context stays connected, since the response stream is read later from the operation
        // context and cleanup disconnects it afterwards.
        try {
            // process the received HttpResponse from remote service
            handleResponse(messageContext,
                         httpContext,
                         responseInputStream);
        } catch (AxisFault af) {
            if (httpContext != null){  
              httpContext.disconnect();
            }
            throw af;
        }
       
    }

	/**
	 * A CUSTOM_CONTENT_TYPE option is used verbatim; only when it is absent does the formatter
	 * supply the content type.
	 */
	private String getRequestContentType(MessageContext messageContext, MessageFormatter messageFormatter, OMOutputFormat format, String soapActionString) {
		// use formatter if CUSTOM_CONTENT_TYPE is absent. else use user defined content type in transport header.
		String contentType = null;
		String userSpecifiedContentTypeInTransportHeader = (String) messageContext.getOptions().getProperty("CUSTOM_CONTENT_TYPE");
		if (userSpecifiedContentTypeInTransportHeader != null) {
			contentType = userSpecifiedContentTypeInTransportHeader;
		} else {
			contentType = messageFormatter.getContentType(messageContext, format, soapActionString);
		}
		return contentType;
	}

	/**
	 * Method codes passed to HttpContext.getOutputStream and used as an index into
	 * HttpHeader.reqStrType.
	 */
	private static final int HEADER_PUT_I = 1;
	private static final int HEADER_POST_I = 2;

	/**
	 * Builds the body with AxisRequestEntity and writes it to the connection for PUT or POST. With
	 * the outbound interceptor setting on, the body is first buffered in memory, handed as bytes
	 * to the interceptor's pre-process step, and the id it returns is used to fetch the final
	 * response stream. Otherwise the body streams straight to the connection and the response is
	 * fetched with a null id.
	 */
	private InputStream sendRequest(int httpMethod, MessageContext messageContext, OMOutputFormat format,
			HttpContext httpContext, URL url, String soapActionString, MessageFormatter messageFormatter,
			String contentType) throws IOException {
		OutputStream outputStream;

		// With the default HTTP/1.1 version, chunking depends only on isTransferEncodingChunked.
		if ("HTTP/1.1".equals(httpVersion) && isTransferEncodingChunked(messageContext)) {
			httpContext.setRequestHeader(HTTPConstants.HEADER_TRANSFER_ENCODING,
					HTTPConstants.HEADER_TRANSFER_ENCODING_CHUNKED);
		}

		AxisRequestEntity entity = new AxisRequestEntity(messageFormatter, messageContext, format, soapActionString,
				true, false);

		if (Config.getBooleanProperty(false, "watt.server.http.interceptor.outbound.enabled")) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			entity.writeRequest(baos);

			byte[] osBytes = baos.toByteArray();
			outputStream = httpContext.getOutputStream(httpMethod, url.toString(),
					contentType);
			String uuidStr = httpContext.executeOutboundInterceptorPreProcess(osBytes, url.toString(),
					HttpHeader.reqStrType[httpMethod]);

			outputStream.write(osBytes);
			return httpContext.getFinalInputStream(uuidStr);
		}

		outputStream = httpContext.getOutputStream(httpMethod, url.toString(),
				contentType);
		entity.writeRequest(outputStream);

		return httpContext.getFinalInputStream(null);
		
	}

	/**
	 * Chunking is considered only when MTOM streaming is enabled in config. With a descriptor that
	 * enables attachments, the current operation must report an XOP object for the given direction
	 * flag (true on the client side). Without a descriptor, any SwA or MTOM message qualifies, and
	 * a descriptor without attachments gives false.
	 */
	private boolean isTransferEncodingChunked(MessageContext messageContext){
		boolean isMtomStreamingEnabled = Boolean.parseBoolean(Config.getProperty(WSConstants.MTOM_STREAMING_ENABLE_DEFAULT_VALUE, WSConstants.MTOM_STREAMING_ENABLE_KEY));
		if (isMtomStreamingEnabled) {
			WSStackUtils.PropertyAccessor property = new WSStackUtils.PropertyAccessor(messageContext);
			NSWSDescriptor wsd = WSStackUtils.getNSWSDescriptor(property);
			if(wsd != null && wsd.isAttachmentEnabled()){
				WSOperation operation = WSStackUtils.getWSOperation(property);
				if(operation != null && operation.isXOPObjectPresent(!messageContext.isServerSide())){
					return true;
				}
			}else if(wsd == null){
            	 if (messageContext.isDoingSwA() || messageContext.isDoingMTOM()) {
                    return true;
            	 }
            }
		}
		return false;
	}
	
	/**
	 * Drops connection, transfer, date, server and content type and length headers copied from an
	 * inbound message, so those values come from the HttpContext and formatter instead. Names
	 * match ignoring case, and removal through the key-set iterator deletes entries from the map
	 * itself. User-Agent is kept here, unlike in removeUnwantedHeaders.
	 */
	private void removeUnwantedHeadersMediator(MessageContext msgContext) {

	    Map<?, ?> headers = (Map<?, ?>) msgContext
	            .getProperty(MessageContext.TRANSPORT_HEADERS);

	    if (headers == null || headers.isEmpty()) {
		return;
	    }

	    Iterator<?> iter = headers.keySet().iterator();

	    while (iter.hasNext()) {
		String headerName = (String) iter.next();

		if ("Connection".equalsIgnoreCase(headerName)
			|| "Transfer-Encoding"
				.equalsIgnoreCase(headerName)
			|| "Date".equalsIgnoreCase(headerName)
			|| "Server"
				.equalsIgnoreCase(headerName)
			|| "Content-Type"
				.equalsIgnoreCase(headerName)
			|| "Content-Length"
				.equalsIgnoreCase(headerName)) {
		    iter.remove();
		}
	    }
	}

	/**
	 * Same filter as removeUnwantedHeadersMediator plus User-Agent; used before headers are copied
	 * onto a server response.
	 */
	private void removeUnwantedHeaders(MessageContext msgContext) {

	    Map<?, ?> headers = (Map<?, ?>) msgContext
	            .getProperty(MessageContext.TRANSPORT_HEADERS);

	    if (headers == null || headers.isEmpty()) {
		return;
	    }

	    Iterator<?> iter = headers.keySet().iterator();

	    while (iter.hasNext()) {
		String headerName = (String) iter.next();

		if ("Connection".equalsIgnoreCase(headerName)
			|| "Transfer-Encoding"
				.equalsIgnoreCase(headerName)
			|| "Date".equalsIgnoreCase(headerName)
			|| "Server"
				.equalsIgnoreCase(headerName)
			|| "Content-Type"
				.equalsIgnoreCase(headerName)
			|| "Content-Length"
				.equalsIgnoreCase(headerName)
			|| "User-Agent"
				.equalsIgnoreCase(headerName)) {
		    iter.remove();
		}
	    }
	}

	/**
	 * HTTP_HEADERS is used if present, else TRANSPORT_HEADERS. A List contributes its Header
	 * items; a MultiValueMap contributes every String value of each String key; any other Map
	 * contributes the toString of each non-null key and value.
	 */
	private void setRequestHeaders(PropertyGetter getter, PropertySetter setter) {

		Object customHeaders = null;
		customHeaders = getter.getProperty(HTTPConstants.HTTP_HEADERS);
		if (customHeaders == null)
			customHeaders = getter.getProperty(MessageContext.TRANSPORT_HEADERS);

		if (customHeaders != null) {
			if (customHeaders instanceof List) {
				List headers = (List) customHeaders;
				Iterator i = headers.iterator();
				while (i.hasNext()) {
					Object next = i.next();
					if (next instanceof Header) {

						Header header = (Header) next;
						if (header != null && !WM_RESPONSE_TRANSPORT_HEADERS_MAP.equals(header.getName())) {
							setter.setProperty(header.getName(), header
									.getValue());
						}
					}
				}
			}
			if (customHeaders instanceof MultiValueMap<?, ?>) {
				MultiValueMap<?, ?> transportHeaders = (MultiValueMap<?, ?>) customHeaders;
				if (transportHeaders != null && !transportHeaders.values().isEmpty()) {
					Iterator iter = transportHeaders.keySet().iterator();
					while (iter.hasNext()) {
						Object header = iter.next();
						if (header instanceof String) {
							List<?> values = ((MultiValueMap) transportHeaders).getAll(header);
							for (Object cValue : values) {
								if (cValue != null && header instanceof String
										&& cValue instanceof String) {
									setter.setProperty((String) header, (String) cValue);
								}
							}
						}
					}
				}
			} else if (customHeaders instanceof Map) {
				Map mapHeaders = (Map) customHeaders;
				Set<Object> keySet = mapHeaders.keySet();
				for (Object keyObj : keySet) {
					Object valueObj = mapHeaders.get(keyObj);
					String key = null;
					String value = null;
					if (keyObj != null && valueObj != null && !WM_RESPONSE_TRANSPORT_HEADERS_MAP.equals(keyObj)) {
						key = keyObj.toString();
						value = valueObj.toString();
						setter.setProperty(key, value);
					}
				}
			}
		}
	          // The current invoke state's forwardable headers are added last, even when no custom
	          // headers were found.
	          Map<String,String> forwardableHeaders = InvokeState.getCurrentState().getForwardableHeaders();
	          if (forwardableHeaders != null) {
	              Set<String> keySet = forwardableHeaders.keySet();
	            
	              for (String key:keySet) {
	                 setter.setProperty(key, forwardableHeaders.get(key));
	              }
	              
	          }
		
	}

	/**
	 * @param msgContext -
	 *            active MessageContext
	 * @param httpContext -
	 *            HttpContext holding the response header
	 * @param responseInputStream -
	 *            stream of the received response
	 * @throws AxisFault
	 */
	private void handleResponse(MessageContext msgContext, HttpContext httpContext,
			InputStream responseInputStream) throws AxisFault {
		// Status 200, or any status on a REST call, goes straight to processResponse. A 202 or 204
		// records headers and status only, and puts no stream into the operation context. 500 and
		// 4xx are treated as possible SOAP faults and their body is processed. Any other status,
		// for example 301 or 503, records headers and fails with a transport error.
		int statusCode = httpContext.getResponseHeader().getResponseCode();
		if (statusCode != 200 && !msgContext.isDoingREST()) {
			if (statusCode == 202 || statusCode == 204) {
				// HTTP status codes 202 and 204 are allowed to go through
				obtainHTTPHeaderInformation(httpContext, msgContext, responseInputStream);
			} else if (statusCode != 500 && 
				    !(statusCode >= 400 && statusCode < 500)) {
   		   		obtainHTTPHeaderInformationForException(
    		             httpContext,
    		             msgContext, 
    		             null,
    		             null, 
    		             false);
		   				throw makeFault(WebServiceStackExceptionBundle.TRANSPORT_ERROR, statusCode, httpContext.getResponseHeader().getResponseMessage());
			} else {
				/*
				 * Error responses may come without a Content-Type header,
				 * which is needed here, so it defaults to text/plain.
				 */
				if((statusCode == 500 || statusCode == 400) && httpContext.getResponseHeader(HTTPConstants.HEADER_CONTENT_TYPE ) == null ){
					httpContext.getResponseHeader().setField(HTTPConstants.HEADER_CONTENT_TYPE,"text/plain");
				}
				
				String value = httpContext.getResponseHeader(HTTPConstants.HEADER_CONTENT_TYPE );
				MessageContext inMessageContext = WSStackUtils.getInMsgContextFromOutMsgContext(msgContext);
				if (inMessageContext != null) {
					// Flags the incoming message context as processing a fault before the error
					// body is handed on.
					inMessageContext.setProcessingFault(true);
				}
				// Something wrong it could be SOAP fault
				if (value == null) {
	      			obtainHTTPHeaderInformationForException(
	      	             httpContext,
	      	             msgContext, 
	      	             null,
	      	             null, 
	      	             false);
	    			throw makeFault(WebServiceStackExceptionBundle.TRANSPORT_ERROR, statusCode, httpContext.getResponseHeader().getResponseMessage());
				}
				processResponse(httpContext, msgContext, responseInputStream);
				// For non-blocking client calls, the error body is still attached to the operation
				// context, but the call also fails with a transport error carrying the status.
				Object isTransportNonBlocking = msgContext.getProperty("ClientApiNonBlocking");
				if (isTransportNonBlocking != null && ((Boolean) isTransportNonBlocking)) {
					obtainHTTPHeaderInformationForException(
		    	             httpContext,
		    	             msgContext, 
		    	             null,
		    	             null, 
		    	             false);
		    			throw makeFault(WebServiceStackExceptionBundle.TRANSPORT_ERROR, statusCode, 
		    					httpContext.getResponseHeader().getResponseMessage());
				}
			}
		} else {
			processResponse(httpContext, msgContext, responseInputStream);
		}
	}
	
	/**
	 * Records headers, keeps the raw response header, then puts the response stream, unwrapped
	 * from gzip when needed, as TRANSPORT_IN of the operation context for the next stage to read.
	 * A null stream fails; a missing or identity Content-Encoding keeps the stream, and any
	 * encoding other than gzip fails.
	 */
	protected void processResponse(HttpContext httpContext, MessageContext msgContext,
            InputStream responseInput) throws AxisFault {
	try{
		obtainHTTPHeaderInformation(
                httpContext,
                msgContext, 
                responseInput);	
		msgContext.setProperty(WEBM_RESPONSE_HEADER, httpContext.getResponseHeader());
		
		InputStream in = responseInput;
		if (in == null) {
			throw makeFault(WebServiceStackExceptionBundle.RESPONSE_CANNOT_BE_NULL);
		}

		// if the content-encoding is gzip, then wrap with a GZIP stream
		String contentEncoding = httpContext.getResponseHeader(HTTPConstants.HEADER_CONTENT_ENCODING);
		if (contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity")) {
			if (contentEncoding.equalsIgnoreCase(HTTPConstants.COMPRESSION_GZIP))
				in = new GZIPInputStream(in);
			else
				throw makeFault(WebServiceStackExceptionBundle.UNSUPPORTED_ENCODING, contentEncoding);
		}
		
		OperationContext opContext = msgContext.getOperationContext();
		if (opContext != null) {
	   		// Without an operation context the stream is not passed on.
	   		opContext.setProperty(MessageContext.TRANSPORT_IN, in);
		}
   	} catch (AxisFault af) {
        // Faults record status 900 with override on and are rethrown unchanged; other throwables
        // are wrapped first.
        obtainHTTPHeaderInformationForException(
                httpContext,
	             msgContext, 
	             900,
                "Error occurred while processing SOAP response", 
                true);
        throw af;
   	} catch (Throwable t) {
        obtainHTTPHeaderInformationForException(
	                httpContext,
		             msgContext, 
		             900,
                "Error occurred while processing SOAP response", 
                true);
        throw makeFault(t);
   	}
}

    /**
     * Builds the transport headers from the response header.
     *
     * @param httpContext -
     *            holds the response header
     */
    protected Header[] buildResponseHeaders(HttpContext httpContext) {
        // Copies the fields in header order into Header objects. A missing header or zero fields
        // yields an empty array, never null.
        Header[] retval = null;

        HttpHeader responseHeader = httpContext.getResponseHeader();

        if (responseHeader != null) {
            int size = responseHeader.getNumFields();

            if (size > 0) {
                retval = new Header[size];

                for (int i = 0; i < size; i++) {
                    String name = responseHeader.getFieldName(i);
                    String value = responseHeader.getFieldValue(i);
                    retval[i] = new Header(name, value);
                }
            }
        }

        if (retval == null) retval = new Header[]{};

        return retval;
    }

    /**
     * Get the HTTP request headers that were used to get the response.
     * @param httpContext
     * @param transportHeaders
     */
	@SuppressWarnings("unchecked")
	protected void addRequestHeaders(HttpContext httpContext,
			Map<Object ,Object> transportHeaders) {
		// With no request header or no fields map, nothing is added.
		HttpHeader requestHeader = httpContext.getRequestHeader();
		if (requestHeader == null) {
			return;
		}
		Map<String, String> reqHeaders = requestHeader.getFieldsMap();
		if (reqHeaders == null) {
			return;
		}		
		// The whole request field map is stored as one value, so readers of the response headers
		// can also see what was sent.
		transportHeaders.put(WM_RESPONSE_TRANSPORT_HEADERS_MAP, reqHeaders);   
	}

    /**
     * Place the HTTP response headers, response code, etc. in the message context for access by Java callers
     * @param httpContext
     * @param msgContext
     * @param is
     * @throws AxisFault
     */
	protected void obtainHTTPHeaderInformation(HttpContext httpContext, MessageContext msgContext, InputStream is) throws AxisFault {
		// Publishes the response headers, plus the sent request headers, as TRANSPORT_HEADERS,
		// then the status code and message, and mirrors them into the transport info bean when one
		// is present.
		Header[] responseHeaders = buildResponseHeaders(httpContext);

		Map<Object, Object> transportHeaders = new CommonsTransportHeaders(
				responseHeaders);
    
    addRequestHeaders(httpContext, transportHeaders);

		msgContext.setProperty(MessageContext.TRANSPORT_HEADERS, transportHeaders);			
		
		msgContext.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, httpContext.getResponseHeader().getResponseCode());
		msgContext.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, httpContext.getResponseHeader().getResponseMessage());
			
		TransportInfoBean transportInfoBean = 
			(TransportInfoBean) msgContext.getProperty("$IS.TRANSPORT.INFO.BEAN");

		if (transportInfoBean != null) {
			transportInfoBean.setTranportInfo(transportHeaders, 
					httpContext.getResponseHeader().getResponseCode(), 
					httpContext.getResponseHeader().getResponseMessage()); 
		}					

		// Content-type details are stored before the plain-text check below, which reads the
		// charset back from the message context.
		String tmp = httpContext.getResponseHeader(HTTPConstants.HEADER_CONTENT_TYPE);
		ISTransportUtils.setContentTypeInfo(msgContext, tmp);			
						
		// For example, a client SOAP call answered with "text/html; charset=UTF-8" while the
		// system property is on reads the whole body, decoded with the charset found for the
		// message context or else the platform default, and fails with a non-SOAP-response fault
		// carrying that text.
		if (tmp != null && 
				!msgContext.isServerSide() &&
				!msgContext.isDoingREST() &&
				convertPlainTextHTTPResponseIntoSOAPFault &&
				(tmp.trim().toLowerCase().startsWith("text/plain") ||
						tmp.trim().toLowerCase().startsWith("text/html"))) {
   			String charset = ISTransportUtils.getCharsetEncoding(msgContext);
   			String httpResponseContent = null;
			
   			try {
   				if (charset != null) {
   					httpResponseContent= new String(Streams.readFully(is), charset);
   				} else {
   					httpResponseContent = new String(Streams.readFully(is));
   				}

   				throw makeFault(WebServiceStackExceptionBundle.SERVER_NON_SOAP_RESPONSE, httpResponseContent);
   			} catch (UnsupportedEncodingException e) {
   				throw makeFault(e);
   			} catch (IOException e) {
   				// The fault thrown above is an AxisFault, which is an IOException, so it lands in
   				// this catch and is rethrown as is.
   				if (e instanceof AxisFault) throw (AxisFault)e;
   				throw makeFault(e);
   			}
   		}
	}
	
	/**
	 * Place the HTTP response headers, response code, etc. in the message context for access by Java callers
	 * @param httpContext
	 * @param msgContext
	 * @param defaultStatus
	 * @param defaultStatusMessage
	 * @param override
	 * @throws AxisFault
	 */
	protected void obtainHTTPHeaderInformationForException(
			HttpContext httpContext,
			MessageContext msgContext, 
			Integer defaultStatus,
			String defaultStatusMessage,
			boolean override) throws AxisFault {
		
    	// A null message context makes this do nothing.
    	if (msgContext == null) {
    		return;
    	}
    	
        Integer status = null;
        String statusMessage = null;
        
        Map<Object, Object> transportHeaders = null;
        
        // Without an HttpContext, no headers are stored and the bean receives null headers.
        if (httpContext != null) {
            Header[] responseHeaders = buildResponseHeaders(httpContext);

            transportHeaders = new CommonsTransportHeaders(
	                responseHeaders);
            
            addRequestHeaders(httpContext, transportHeaders);

            msgContext.setProperty(
	                MessageContext.TRANSPORT_HEADERS,
	                transportHeaders);
            
            HttpHeader header = httpContext.getResponseHeader();
            
            if (header != null) {
            	status = header.getResponseCode(); 
            	statusMessage = header.getResponseMessage();
            }
        }
    	
    	// With override off, the server's status and message win and the defaults only fill gaps;
    	// with override on, the defaults always win. For example, server status 500 with default
    	// 900 stores 500 when override is off and 900 when it is on.
    	if (status == null || override) {
			status = defaultStatus;
    	}
    	
    	if (statusMessage == null || override) {
			statusMessage = defaultStatusMessage;  		
    	}
					
		msgContext.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, status);
		msgContext.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, statusMessage);
		
		TransportInfoBean transportInfoBean = 
			(TransportInfoBean) msgContext.getProperty("$IS.TRANSPORT.INFO.BEAN");
			
		if (transportInfoBean != null) {
			transportInfoBean.setTranportInfo(transportHeaders, status, statusMessage); 
		}					
	}
	
	/**
	 * An OmitSOAP12Action transport parameter set to true returns the quoted empty string for SOAP
	 * 1.2. Otherwise, unless disableSoapAction is explicitly true, the message's SOAP action, then
	 * its WS-Addressing action, then the operation's SOAP action are tried in turn while the value
	 * is null or empty.
	 */
	private static String findSOAPAction(MessageContext messageContext) {
        String soapActionString = null;

        Parameter parameter = messageContext.getTransportOut()
                .getParameter("OmitSOAP12Action");

        if (parameter != null) {
            Object value = parameter.getValue();
            if (JavaUtils.isTrueExplicitly(value)) {
                if (!messageContext.isSOAP11()) {
                    return "\"\"";
                }
            }
        }

        Object disableSoapAction = messageContext.getOptions().getProperty(
                        "disableSoapAction");

        if (!JavaUtils.isTrueExplicitly(disableSoapAction)) {
            soapActionString = messageContext.getSoapAction();
            if ((soapActionString == null) || (soapActionString.length() == 0)) {
                soapActionString = messageContext.getWSAAction();
                if (messageContext.getAxisOperation() != null) {
                    if (soapActionString == null || soapActionString.length() == 0) {
                        soapActionString = messageContext.getAxisOperation().getSoapAction();
                    }
                }
            }
        }

        // A SOAP 1.1 message still without an action gets the quoted empty string, while SOAP 1.2
        // may return null.
        if (soapActionString == null && messageContext.isSOAP11()) {
            soapActionString = "\"\"";
        }
        return soapActionString;
    }


  /* Returns a per-session HttpContext, creating a session if needed */
  private final HttpContext getHttpContext() {
	  // When the server is not running, one static context is shared and no thread-local or
	  // session is touched.
	  if (!Server.isRunning()) {
			  if (notRunning == null) {
					  notRunning = new HttpContext();
			  }
			  
			  return notRunning;
	  }
      Session s = null;
      // The caller's session is used unless the new-session property is "true".
      if (!Boolean.valueOf(System.getProperty(NEW_SESSION_CONTEXT, "false"))) {
       s = Service.getSession();
      }
      
      // No usable session: one is created and bound to the current invoke state, created here if
      // missing, and newSession is set so cleanup kills that session afterwards.
      if (s == null) {
          s = StateManager.createContext("(wss-httpclient)");
          InvokeState st = InvokeState.getCurrentState();
          if (st == null) {
              st = new InvokeState();
              InvokeState.setCurrentState(st);
          }
          InvokeState.setCurrentSession(s);
          newSession.set(Boolean.TRUE);
      } else {
          newSession.set(Boolean.FALSE);
      }

      HttpContext ctx = null;
      // Locking on the session keeps concurrent requests of one session from racing on the
      // "http-ctx" entry. The stored context is replaced by its clone, or by a new context, and
      // that object is returned.
      synchronized (s) {
          ctx = (HttpContext) s.get("http-ctx");
          if (ctx == null) {
              ctx = new HttpContext();
          } else {
              ctx = ctx.getClone();
          }
          s.put("http-ctx", ctx);
      }
      
      localContext.set(ctx);

      return ctx;

  }
  
  /**
   * Falls back to the key itself when the bundle yields null; otherwise the parameters fill the
   * {0}, {1} placeholders of the bundle text.
   */
  protected String getMessage(String key, Object ... parameters ) {
	  String retval = key;
	  String msg = bundle.getString(key);
	  if (msg != null) {
		  retval = MessageFormat.format(msg, parameters);
	  }
	  return retval;
  }  

  /**
   * When the NetException carries a response stream and there is an operation context, that stream
   * is stored as TRANSPORT_IN with its header-read check turned off, so the error body can be read
   * later.
   */
  protected AxisFault makeFault(NetException ne, MessageContext msgContext) {
     OperationContext opContext = msgContext.getOperationContext();
     if (opContext != null) {
       InputStream inputStream = ne.getResponseInputStream();
       if (inputStream != null){
         HttpInputStream httpInputStream = (HttpInputStream)inputStream;
         httpInputStream.setIgnoreHeaderReadCheck(true);
         opContext.setProperty(MessageContext.TRANSPORT_IN, inputStream);     
       }
     }
     return makeFault(ne);
  }

	protected AxisFault makeFault(Throwable t) {
		// AxisFault.makeFault wraps the throwable in an AxisFault before it is logged.
		AxisFault fault = AxisFault.makeFault(t);
		logFault(fault);	
		return fault;
	}
	
	protected AxisFault makeFault(String key, Object ... parameters ) {
		// The fault text comes from the bundle entry for the key, with the parameters filled in.
		String msg = getMessage(key, parameters);
		AxisFault fault = new AxisFault(msg);
		logFault(fault);			
		return fault;
	}

	protected AxisFault makeFault(Throwable t, String reason, Object ... parameters ) {
		String msg = getMessage(reason, parameters);
		// Keeps the throwable as the cause next to the bundle message.
		AxisFault fault = new AxisFault(msg, t);
		logFault(fault);			
		return fault;
	}
	
	 /** Log fault */
	protected void logFault(AxisFault f) {
		// Faults are logged only while the server is running.
		if (Server.isRunning()) {
			Server.logError(f);
		}
	}

  /** Callback for reading a property */
  interface PropertyGetter {
      /**
       * Supplies values from the message context; setRequestHeaders uses it to read HTTP_HEADERS
       * and TRANSPORT_HEADERS.
       */
      Object getProperty(String key);
  }

  /** Callback for setting a property */
  interface PropertySetter {
      /**
       * Receives each header name and value; the implementations add it to a server response or to
       * the outbound context's header map.
       */
      void setProperty(String key, Object value);
  }

}
