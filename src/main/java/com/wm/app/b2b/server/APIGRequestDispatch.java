package com.wm.app.b2b.server;

import com.talrero.is.apigateway.APIGException;
import com.talrero.is.apigateway.APIGHandler;
import com.talrero.is.apigateway.APIGRequestProcessor;
import com.talrero.is.apigateway.APIGRequestProcessorImpl;
import com.talrero.is.apigateway.APIGState;
import com.talrero.is.cors.CORSConfig;
import com.talrero.is.cors.CORSHandler;
import com.talrero.is.enterprisegateway.EnterpriseGatewayUtil;
import com.talrero.is.enterprisegateway.processors.GlobalDoSFilterProcessor;
import com.talrero.is.enterprisegateway.processors.IPDoSFilterProcessor;
import com.wm.net.HttpFormatException;
import com.wm.net.HttpHeader;
import com.wm.net.HttpInputStream;
import com.wm.net.HttpOutputStream;
import com.wm.net.NetException;
import com.wm.net.resources.NetExceptionBundle;
import com.wm.net.socket.pool.SocketPoolManager;
import com.wm.net.socket.pool.SocketWrapper;
import com.wm.resources.B2BServMsgBundle;
import com.wm.resources.HttpMessageBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.codec.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.io.IOUtils;

/**
 * APIGRequestDispatch
 *
 * <p>
 * This class interacts with the APIGRequestProcessor for mediation and
 * modifying the request/response.
 * </p>
 *
 * It forwards the request to an internal server if not handled by the Gateway
 * It has implementations to get or create the socket to internal server
 *
 *
 */
public final class APIGRequestDispatch {

    private static final int SC_LENGTH_REQUIRED = 411;

    private static final int DEFAULT_SLEEP_INTERVAL = 1000;

    private static final int DEFAULT_REQUEST_TIMEOUT = 0;

    private static final Class<HttpMessageBundle> BUNDLE = HttpMessageBundle.class;

    private static final HttpFormatException EXPECTATION_FAILED_EXCEPTION = new HttpFormatException(BUNDLE, "26", "",
	    417);

    private static final Map<Integer, HttpFormatException> FORMAT_EXCEPTIONS = new HashMap<Integer, HttpFormatException>();
    static {
	FORMAT_EXCEPTIONS.put(HttpURLConnection.HTTP_BAD_REQUEST, new HttpFormatException(BUNDLE, "24", "",
		HttpURLConnection.HTTP_BAD_REQUEST));
	FORMAT_EXCEPTIONS.put(HttpURLConnection.HTTP_UNAUTHORIZED, new HttpFormatException(BUNDLE, "13", "",
		HttpURLConnection.HTTP_UNAUTHORIZED));
	FORMAT_EXCEPTIONS.put(HttpURLConnection.HTTP_FORBIDDEN, new HttpFormatException(BUNDLE, "12", "",
		HttpURLConnection.HTTP_FORBIDDEN));
	FORMAT_EXCEPTIONS.put(HttpURLConnection.HTTP_INTERNAL_ERROR, new HttpFormatException(BUNDLE, "28", "",
		HttpURLConnection.HTTP_INTERNAL_ERROR));
	FORMAT_EXCEPTIONS.put(SC_LENGTH_REQUIRED, new HttpFormatException(BUNDLE, "15", "", SC_LENGTH_REQUIRED));
    }

    private final SocketPoolManager socketPool;

    private final APIGRequestProcessor apigRequestProcessor;

    private int requestTimeout;

    private int sleepInterval;

    private boolean testConnection = false;

    private boolean isRemoveWaiterPending = false;

    private Socket internalSocket;

    private String remoteHost;

    private boolean debug = Boolean.getBoolean("watt.server.apig.dispatch.debug");

    private boolean mockMediator;

    private Path debugPath;

    /**
     * Creates a dispatcher bound to the registered APIGRequestProcessor.
     *
     * @param socketPool
     *            Internal Pool that enables multiplexing on the socket
     *
     * @param inputValues
     *            Input values; "internalPort" is read when the mock mediator
     *            is enabled.
     *
     */
    public APIGRequestDispatch(SocketPoolManager socketPool, Values inputValues) {

	// The mock mediator and the debug file are set up only when dispatch debug is on. The mock
	// processor is registered before the registered processor is looked up, so that lookup can
	// return the mock.
	if (debug) {
	    mockMediator = Boolean.getBoolean("watt.server.apig.dispatch.mockMediator");
	    if (mockMediator) {
		int internalPortNumber = inputValues.getInt("internalPort");
		APIGRequestProcessorImpl apigRequestProcessorImpl = new APIGRequestProcessorImpl(this,
			internalPortNumber);
		APIGHandler.getInstance().registerReqProcessor(apigRequestProcessorImpl);
	    }

	    try {
		debugPath = Paths.get(Server.getResources().getLogDir().getAbsolutePath(),
			String.valueOf(this.hashCode()));
		// The debug file is named after this instance's hash code in the server log directory.
		// Failures are logged and do not stop construction.
		if (!debugPath.toFile().exists()) {
		    debugPath.toFile().createNewFile();
		}
	    } catch (Exception e) {
		Server.logError(e);
	    }
	}

	this.apigRequestProcessor = APIGHandler.getInstance().getRegisteredReqProcessor();
	this.socketPool = socketPool;
	// The timeout and sleep interval come from system properties. testConnection stays false
	// unless its property is present.
	this.requestTimeout = Integer.getInteger("watt.server.rg.internalsocket.timeout", DEFAULT_REQUEST_TIMEOUT);
	this.sleepInterval = Integer.getInteger("watt.server.rg.internalsocket.sleepInterval", DEFAULT_SLEEP_INTERVAL);
	String testConnProperty = System.getProperty("watt.server.rg.internalsocket.testConnection");
	if (testConnProperty != null) {
	    this.testConnection = Boolean.getBoolean("watt.server.rg.internalsocket.testConnection");
	}
    }

    /**
     * Get registration port number with registration alias.
     *
     * @param registrationAlias
     * 			registration alias.
     * @param remoteHost
     * 			RG host.
     * @param requestUrl
     * 			Request url.
     * @return port number.
     * @throws Exception
     */
    private static int getRegistrationPortFromAlias(final String registrationAlias, final String remoteHost, final String requestUrl)
	    throws Exception {
	ServerListenerIf listener;
	int internalPortNumber = -1;
	listener = ListenerAdmin.getListenerByAlias(registrationAlias);
	if (listener != null) {
	    internalPortNumber = listener.getPort();
	}

	// A missing listener or a negative port both lead to an APIGException, so callers always get a
	// port of 0 or more.
	if (internalPortNumber < 0) {
	    JournalLogger.logError(
		    15, 53, new String[] { String.valueOf(Thread.currentThread().hashCode()), registrationAlias });
	    throw new APIGException(B2BServMsgBundle.class, "53.16", "",
		    new Object[] { String.valueOf(Thread.currentThread().hashCode()), remoteHost, requestUrl });
	}
	return internalPortNumber;
    }

    /**
     * Determine if the passed in URL is to the mediator
     *
     * @param uri
     *            The URI to test if it's a mediator request
     *
     * @return true if the request is to the mediator
     */
    public boolean isMediatorRequest(String uri) {

	// The processor is read once in the constructor; if none was registered, every mediator call
	// fails.
	if (apigRequestProcessor == null) {
	    throw new RuntimeException("APIGRequestProcessor is null!");
	}

	return apigRequestProcessor.isMediatorRequest(uri);
    }

    /**
     * handle mediator request
     *
     * @param pState
     *            HTTPState pipeline object for processing responses.
     *
     * @return Processed APIGState by the mediator/processor
     */
    public APIGState handleMediatorRequest(ProtocolState pState) {

	if (apigRequestProcessor == null) {
	    throw new RuntimeException("APIGRequestProcessor is null!");
	}

	if (debug) {
	    try {
		final HttpHeader reqHead = pState.getRequestHeader();
		printHeaders("Request headers> Before request mediation", reqHead, true);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}

	APIGState apigState = new APIGState();
	apigState.setAPIGReqDispatchInstance(this);
	apigState.setProtocolState(pState);

	if (debug) {
	    if (mockMediator) {
		apigState.setReqHeader(pState.getRequestHeader());
		apigState.setRequest(pState.getRequest().getInputStream());

	    }
	}

	if (HTTPRevInvokeDispatch.isDebugEnabled()) {
	    HTTPRevInvokeDispatch
		    .logDebug("<APIGRequestDispatch> Invoking APIGRequestProcessor with APIGState header:"
			    + apigState.getReqHeader());
	}

	apigState = apigRequestProcessor.processRequest(apigState);

	if (debug) {
	    try {
		final HttpHeader respHead = apigState.getRespHeader();
		printHeaders("Response headers> After response mediation", respHead, false);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}

	return apigState;
    }

    /**
     * Intended for Internal server forwarding.
     *
     *
     * @param apigState
     *            Processed APIGState by the mediator/processor
     *
     * @param registrationAlias
     *            alias of the reverse invoke registration listener
     *
     * @return APIGState updated with the with Response from Internal server
     *
     * @throws Exception
     * 			exception.
     */
    public APIGState forwardToInternalServer(APIGState apigState, String registrationAlias) throws Exception {
	final HTTPState httpState = (HTTPState) apigState.getProtocolState();
	int remotePort = getRegistrationPortFromAlias(registrationAlias, httpState.getRemoteHost(), httpState.getRequestUrl());

	if (HTTPRevInvokeDispatch.isDebugEnabled()) {
	    HTTPRevInvokeDispatch
		    .logDebug("<APIGRequestDispatch> Forwarding to Internal Server via Registration port:" + remotePort);
	}

	return forwardToInternalServer(apigState, remotePort);
    }

    /**
     * Intended for Internal server forwarding.
     *
     *
     * @param apigState
     *            Processed APIGState by the mediator/processor
     *
     * @param remotePort
     *            reverse invoke registration port number
     *
     * @return APIGState updated with the with Response from Internal server
     *
     * @throws Exception
     * 			exception.
     */
    public APIGState forwardToInternalServer(APIGState apigState, int remotePort) throws Exception {

	// Get the HTTPState
	final HTTPState httpState = (HTTPState) apigState.getProtocolState();

	if (debug) {
	    try {
		final HttpHeader reqHead = httpState.getRequestHeader();
		printHeaders("Request headers> After request mediation", reqHead, true);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}

	boolean marked = false;
	boolean releaseSocket = true;
	boolean requestBodyRead = false;
	Exception lastException = null;
	int requestLength = -1;

	try {
	    HttpHeader internalResponseHeader = null;
	    HttpInputStream internalInputStream = null;

	    // Up to 10 passes are made, but retryCount is bumped only in the IOException branch after
	    // a socket failure, so every other outcome leaves the loop by break or throw. The first
	    // retry runs at once; later retries sleep sleepInterval ms first, so with the default of
	    // 1000 the worst case waits about 9 seconds in all.
	    for (int retryCount = 0; retryCount < 10;) {
		boolean canRetry = true;

		// The request header and stream are read from the APIGState again on each pass, because
		// mediation may have replaced them.
		HttpHeader internalRequestHeader = apigState.getReqHeader();
		internalResponseHeader = new HttpHeader(2,
			internalRequestHeader.getURL());

		InputStream requestInputStream = apigState.getRequest();
		// processSpecialHeaders runs on every pass, so the same header may receive the client and
		// listener fields more than once.
		processSpecialHeaders(httpState, internalRequestHeader);

		try {
		    // Get the IS port socket bound to the current task
		    getInternalSocket(retryCount > 0, remotePort, httpState.getLocalPort());

		    // Create Internal Server IS Input/Output Streams
		    HttpOutputStream internalOutputStream = new HttpOutputStream(internalSocket.getOutputStream(),
			    internalRequestHeader);
		    internalInputStream = new HttpInputStream(internalSocket.getInputStream(), internalResponseHeader);
		    // On a retry the body stream is rewound to the mark set on the first pass, so the body
		    // is sent again from its first byte. requestBodyRead is cleared because nothing has
		    // been sent over the new socket yet.
		    if (marked) {
			requestInputStream.reset();
			requestBodyRead = false;
		    }

		    // A markable stream is marked with no read limit so that any body size can still be
		    // rewound. If the stream cannot be marked and a body already went out on an earlier
		    // pass, it cannot be replayed, so the last failure is rethrown and the socket is
		    // closed rather than returned to the pool.
		    if (requestInputStream.markSupported()) {
			requestInputStream.mark(Integer.MAX_VALUE);
			marked = true;
			canRetry = true;
		    } else if (retryCount > 0 && requestBodyRead && lastException != null) {
			canRetry = false;
			releaseSocket = false;
			JournalLogger.logError(14, 53,
				new String[] { String.valueOf(Thread.currentThread().hashCode()),
					lastException.getMessage(), String.valueOf(retryCount) });
			throw lastException;
		    }

		    // lastException is set before retryCount is bumped, so it is never null here.
		    if (retryCount > 0) {
			JournalLogger.logInfo(8, 53,
				new String[] { internalRequestHeader.getRequestUrl(), remoteHost,
					String.valueOf(remotePort), lastException.getMessage(),
					String.valueOf(retryCount) });
		    }

		    if (HTTPRevInvokeDispatch.isDebugEnabled()) {
			HTTPRevInvokeDispatch.logDebug(
				"<APIGRequestDispatch> Forwarding Request header to Internal Server:"
					+ internalRequestHeader);
		    }

		    // Forward Request Header to Internal Server
		    internalOutputStream.writeHeader(true);

		    // handle 100-Continue case
		    if (internalRequestHeader.expectsContinue()) {
			// Check if the internal server has read the request
			// header
			internalOutputStream.flush(true);
			internalResponseHeader.read(internalInputStream);
			if (!internalInputStream.isResponseValid()) {
			    throw new NetException(NetExceptionBundle.class, NetExceptionBundle.CONNECTION_CLOSED,
				    "");
			}

			int status = internalResponseHeader.getResponseCode();

			HttpFormatException formatExp = null;
			if (FORMAT_EXCEPTIONS.containsKey(status)) {
			    formatExp = FORMAT_EXCEPTIONS.get(status);
			} else if (status != 100) {
			    formatExp = EXPECTATION_FAILED_EXCEPTION;
			}
			if (formatExp != null) {
			    throw formatExp;
			}

			// Stream it to client
			internalOutputStream.setHeader(internalResponseHeader);
			internalResponseHeader.write(internalOutputStream);
			internalOutputStream.flush(true);

			// reset response headers
			internalResponseHeader = new HttpHeader(2,
				internalRequestHeader.getURL());
			internalInputStream.setHeader(internalResponseHeader);

		    }

		    // Write request payload to Internal Server
		    String contentLen = internalRequestHeader.getFieldValue("Content-Length");
		    if (contentLen != null) {
			requestLength = Integer.parseInt(contentLen);
		    }

		    String chunked = internalRequestHeader.getFieldValue("Transfer-Encoding");
		    boolean isRequestChunked = "chunked".equals(chunked);

		    // A body is copied only when it is chunked or has a positive Content-Length.
		    // Content-Length 0 or no length sends the header alone. requestLength keeps the value
		    // parsed on an earlier pass when the header is later absent.
		    if (isRequestChunked || requestLength > 0) {
			requestBodyRead = true;

			if (HTTPRevInvokeDispatch.isDebugEnabled()) {
			    HTTPRevInvokeDispatch
				    .logDebug("<APIGRequestDispatch> Forwarding Request payload to Internal Server");
			}

			// IOUtils.copy() copies until EOF, which also covers
			// chunked transfer encoding
			int length = IOUtils.copy(requestInputStream, internalOutputStream);
			if (HTTPRevInvokeDispatch.isDebugEnabled()) {
			    HTTPRevInvokeDispatch.logDebug(
				    "<APIGRequestDispatch> clientRequestContentLength: " + requestLength
					    + ", pipedContentLength: " + length);
			}
			// On a retry, give up with the previous failure if the
			// piped length does not match the client's Content-Length
			if (requestLength > 0 && length != requestLength) {
			    if (lastException != null) {
				JournalLogger.logWarning(11, 53,
					new Object[] { String.valueOf(Thread.currentThread().hashCode()),
						String.valueOf(length), String.valueOf(requestLength),
						retryCount });
				canRetry = false;
				throw lastException;
			    }
			}

		    }
		    internalOutputStream.flush(true);

		    // Read Response header from Internal Server
		    internalResponseHeader.read(internalInputStream);
		    if (!internalInputStream.isResponseValid()) {
			throw new NetException(NetExceptionBundle.class, NetExceptionBundle.CONNECTION_CLOSED, "");
		    }

		    // CORS related processing if configured
		    if (CORSConfig.getInstance().isCorsEnabled()) {
			Map<String, String> map = CORSHandler.getInstance().getCORSResponseHeaders(httpState);
			for (String key : map.keySet()) {
			    internalResponseHeader.addField(key, map.get(key));
			}
		    }

		    if (HTTPRevInvokeDispatch.isDebugEnabled()) {
			HTTPRevInvokeDispatch.logDebug("<APIGRequestDispatch> Read ResponseHeader, Status Code= "
				+ internalResponseHeader.getResponseCode());
		    }

		    if (debug) {
			try {
			    printHeaders("Response headers> Before response mediation", internalResponseHeader, false);
			} catch (Exception e) {
			    e.printStackTrace();
			}
		    }

		    // Copy response header and stream to APIGState
		    apigState.setRespHeader(internalResponseHeader);
		    // The response is handed over as a cloned stream so the mediator can read it after the
		    // socket goes back to the pool in the finally block.
		    apigState.setResponse(internalInputStream.getClonedStream(-1L));
		    if (HTTPRevInvokeDispatch.isDebugEnabled()) {
			HTTPRevInvokeDispatch.logDebug("<APIGRequestDispatch> Response Payload copied to the APIGState");
		    }

		    // Exit the while after copying the response to the
		    // ProtocolState
		    break;

		} catch (HttpFormatException | SocketTimeoutException e) {
		    JournalLogger.logError(9999, 53, new String[] { e.getMessage() });
		    throw e;

		} catch (IOException e) {
		    Server.logError(e);
		    lastException = e;
		    JournalLogger.logError(9999, 53, new String[] { e.getMessage() });
		    // Only socket failures that happen while canRetry is true lead to a retry. The failed
		    // socket is closed, so the next getInternalSocket call fetches a new one from the
		    // pool.
		    if (!canRetry || !(SocketPoolManager.isSocketFailure(e, true))) {
			throw e;
		    } else {
			// Close the failed socket before retrying
			closeInternalSocket();
			if (HTTPRevInvokeDispatch.isDebugEnabled()) {
			    HTTPRevInvokeDispatch.logDebug("<APIGRequestDispatch> Exception=" + e.getMessage()
				    + " Retry to get Internal Socket");
			}
			try {
			    if (retryCount > 0) {
				Thread.sleep(sleepInterval); // Sleep before
							     // retry
			    }
			} catch (InterruptedException ie) {
			}

			++retryCount;
			continue;
		    }
		}
	    }

	} catch (IOException | RuntimeException e) {

	    // Any IOException, format error included, is turned into an HttpFormatException: a format
	    // error is rethrown as it is and any other IOException becomes the shared 500 exception. A
	    // RuntimeException is rethrown unchanged after the socket is closed.
	    boolean throwFormatException = e instanceof HttpFormatException || e instanceof IOException;
	    handleInternalSocketError(e, throwFormatException);
	    releaseSocket = false;
	    throw e;
	} finally {
	    JournalLogger.logDebugPlus(9999, 149, new Object[] { "APIGRequestDispatch- Finally..." });

	    // The in-progress DoS counters are decremented at most once per request. The flag on the
	    // HTTPState stops a second decrement when this method or other code has already done it.
	    if (EnterpriseGatewayUtil.isEnterpriseGatewayLicensed()) {
		if (!httpState.isRGInProgressCountDecreased()) {
		    String dMsg = "APIGRequestDispatch - invoking methods to decrement the in-progress request counters.";
		    JournalLogger.logDebugPlus(9999, 149, new Object[] { dMsg });
		    IPDoSFilterProcessor.getInstance().decrementInprogressRequestForIP(httpState);
		    GlobalDoSFilterProcessor.getInstance().decrementInprogressRequestForIP();
		    httpState.setRGInProgressCountDecreased(true);
		} else {
		    JournalLogger.logDebugPlus(9999, 149, new Object[] {
			    "APIGRequestDispatch - request counter is already decremented." });
		}
	    }

	    // A waiter that is still registered because getInternalSocket threw early is removed here,
	    // so the pool's waiter count stays balanced.
	    if (isRemoveWaiterPending) {
		removeWaiter(remotePort);
	    }
	    if (releaseSocket) {
		releaseInternalSocket(remotePort); // Release the socket back
						   // to the pool
	    } else {
		closeInternalSocket();
	    }
	    // The client input stream is rewound to its mark so the body can be read again after
	    // forwarding; a failure to reset is ignored.
	    if (marked) {
		try {
		    httpState.getInStream().reset();
		} catch (Throwable t) {
		}
	    }
	}
	return apigState;
    }

    /**
     * Copy Interal IS specific headers to the request header.
     *
     *
     * @param httpState
     *            HTTPState
     *
     * @param httpHeader
     *            HttpHeader
     * @throws Exception
     *             exception
     */
    private void processSpecialHeaders(HTTPState httpState, HttpHeader httpHeader) throws Exception {

	// Set Client port and host information in the header for Interal IS
	httpHeader.addField("$$$WebmReverseInvokeClientHost", httpState.getRemoteHost());
	httpHeader.addField("$$$WebmReverseInvokeClientPort", httpState.getRemotePort());
	httpHeader.addField("$$$WebmReverseInvokeClientHostPort", httpState.getReqHdr().getFieldValue("Host"));

	// Set the action listener information in the http header for use by
	// server side audit
	httpHeader.addField("$$$WebmReverseInvokeHost", httpState.getLocalHost());
	httpHeader.addField("$$$WebmReverseInvokePort", httpState.getLocalPort());
	httpHeader.addField("$$$WebmReverseInvokeProtocol", httpState.getProtocol());
	httpHeader.addField("$$$WebmReverseInvokeSubProtocol", httpState.getSubProtocol());

	// Each client certificate goes into its own Base64 header, numbered from 0, after the count
	// header. Encoding failures become IOExceptions.
	java.security.cert.X509Certificate[] chain = httpState.getCertificateChain();
	if (chain != null && chain.length > 0) {
	    // Add in the number of certficates in the chain
	    httpHeader.addField("$$$WebmCertCount", Integer.toString(chain.length));

	    // Incorporate the certificates in the chain
	    int i = 0;
	    try {
		for (i = 0; i < chain.length; i++) {
		    String attr = "$$$WebmCert-" + i;
		    String value = new String(Base64.encode(chain[i].getEncoded(), false));
		    httpHeader.addField(attr, value);
		}
	    } catch (Exception e) {
		throw new IOException(e.getMessage());
	    }
	}
    }

    /**
     * Finds socket from SocketPool for the given IP and registration port
     * number.
     *
     *
     * @param localPort
     * 		local port number.
     * @param remotePort
     * 		remote port number.
     *
     * @throws Exception
     * 		exception.
     */
    protected void getInternalSocket(boolean isRetry, final int remotePort, int localPort)
	    throws Exception {

	ResourceBundle bundle = ResourceBundle.getBundle("com.wm.resources.HttpMessageBundle");
	String[] params = { Integer.toString(localPort) };
	String msg = JournalLogger.getString(bundle, "31", params);

	this.addWaiter(remotePort);

	if (HTTPRevInvokeDispatch.isDebugEnabled()) {
	    HTTPRevInvokeDispatch.logDebug("<APIGRequestDispatch> getInternalSocket for Registration Port ("
		    + remotePort + ")");
	}

	// Sockets that are invalid on a retry, or that fail while RG_BEGIN is written or the timeout
	// is set, are closed and the pool is asked again. The loop ends only when a usable socket is
	// found or the pool returns null, which throws an IOException with the localized message for
	// the local port.
	while (internalSocket == null) {
	    // Added the timeout for the socket.
	    internalSocket = socketPool.get(remotePort, testConnection, requestTimeout);

	    if (internalSocket == null) {
		removeWaiter(remotePort);
		if (HTTPRevInvokeDispatch.isDebugEnabled()) {
		    HTTPRevInvokeDispatch.logDebug("<APIGRequestDispatch> No Internal Socket found");
		}
		throw new IOException(msg);
	    } else if (isRetry && !SocketWrapper.isValidRGSocket(internalSocket)) {
		if (HTTPRevInvokeDispatch.isDebugEnabled()) {
		    HTTPRevInvokeDispatch.logDebug("<APIGRequestDispatch> Not a valid RG Socket, Close socket<"
			    + internalSocket.hashCode() + "> and Try again..");
		}
		SocketPoolManager.closeSocket(internalSocket);
		internalSocket = null;
	    } else {
		try {
		    // Write RG_BEGIN tag before request through the socket
		    internalSocket.getOutputStream().write(HTTPRevInvokeDispatch.RG_BEGIN);
		    internalSocket.getOutputStream().flush();

		    // set time out here
		    internalSocket.setSoTimeout(Config.timeout() * 1000);
		} catch (IOException ioe) {
		    if (HTTPRevInvokeDispatch.isDebugEnabled()) {
			HTTPRevInvokeDispatch.logDebug(
				"<APIGRequestDispatch> Exception while RG_BEGIN or setSoTimeout(), Close socket<"
					+ internalSocket.hashCode() + "> and Try again..");
		    }
		    SocketPoolManager.closeSocket(internalSocket);
		    internalSocket = null;
		}
	    }
	}

	removeWaiter(remotePort);
	remoteHost = internalSocket.getInetAddress().getHostAddress();
	if (HTTPRevInvokeDispatch.isDebugEnabled()) {
	    HTTPRevInvokeDispatch
		    .logDebug("<APIGRequestDispatch> getInternalSocket, Found Internal Socket to <" + remoteHost + "> "
			    + internalSocket);
	}

    }

    /**
     * Add a waiter in socket pool
     *
     * @param remotePort
     */
    private void addWaiter(int remotePort) {
	socketPool.addWaiter(remotePort);
	isRemoveWaiterPending = true;
    }

    /**
     * Remove a waiter from socket pool
     *
     * @param remotePort
     */
    private void removeWaiter(int remotePort) {
	socketPool.removeWaiter(remotePort);
	isRemoveWaiterPending = false;
    }

    /**
     * Release the internal socket back to the pool
     */
    protected void releaseInternalSocket(int remotePort) {

	// Both remoteHost and internalSocket are set on the last successful get. The field is cleared
	// so a later close or release does not touch a socket that is back in the pool.
	if (internalSocket != null) {
	    if (HTTPRevInvokeDispatch.isDebugEnabled()) {
		HTTPRevInvokeDispatch.logDebug("<APIGRequestDispatch> Release Internal Socket <" + internalSocket + ">");
	    }

	    // Put the socket back to the pool
	    socketPool.put(remoteHost, remotePort, internalSocket);

	    internalSocket = null;
	}
    }

    /**
     * The socket is always closed. With throwFormatException false the method returns normally and
     * the caller rethrows the original exception.
     */
    private void handleInternalSocketError(Exception io, boolean throwFormatException) throws IOException {
	closeInternalSocket();
	if (!throwFormatException) {
	    return;
	}
	if (io instanceof HttpFormatException) {
	    throw (HttpFormatException) io;
	} else {
	    throw FORMAT_EXCEPTIONS.get(HttpURLConnection.HTTP_INTERNAL_ERROR);
	}
    }

    /**
     * Closes the internal socket.
     */
    private void closeInternalSocket() {
	try {
	    if (HTTPRevInvokeDispatch.isDebugEnabled()) {
		HTTPRevInvokeDispatch.logDebug("<APIGRequestDispatch> Closing Internal Socket<" + internalSocket + ">");
	    }
	    // Close errors are swallowed because this runs in error and cleanup paths, where the
	    // original failure must still be thrown.
	    socketPool.close(internalSocket);
	    internalSocket = null;
	} catch (Exception e) {
	}
    }

    /**
     * Enable to print the request and response headers for testing
     *
     * @param id
     * @param header
     * @param isRequest
     * @throws Exception
     */
    public void printHeaders(String id, HttpHeader header, boolean isRequest) throws Exception {

	StringBuilder builder = new StringBuilder();
	// The version is read before the null check below, so a null header throws here. Callers catch
	// this and print the stack trace.
	builder.append("Version: " + header.getVersion()).append(System.lineSeparator());
	if (isRequest) {
	    builder.append("Request Type: " + header.getRequestType()).append(System.lineSeparator());
	    builder.append("Request URL: " + header.getRequestUrl()).append(System.lineSeparator());
	} else {
	    builder.append("Status Code: " + header.getResponseCode()).append(System.lineSeparator());
	    builder.append("Status Message: " + header.getResponseMessage()).append(System.lineSeparator());
	}
	builder.append("---------------------------------------------").append(System.lineSeparator());
	builder.append("| " + id + " |").append(System.lineSeparator());
	builder.append("---------------------------------------------").append(System.lineSeparator());

	if (header != null) {
	    Map<String, String> headers = header.getFieldsMap();
	    for (String key : headers.keySet()) {
		String value = headers.get(key);
		builder.append(key + ": " + value).append(System.lineSeparator());

	    }
	}

	builder.append("---------------------------------------------").append(System.lineSeparator());

	System.out.println(builder);

    }

}
