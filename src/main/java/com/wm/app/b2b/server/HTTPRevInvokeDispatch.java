/*
 * Dispatches HTTP requests that arrive on a reverse-invoke listener along one of three paths.
 * Requests picked by the API gateway invoke decider run through the parent dispatcher in-process.
 * Mediator requests are handed to APIGRequestDispatch. All other requests are relayed over a
 * pooled socket to an internal server: a socket is taken from SocketPoolManager and sent RG_BEGIN,
 * the client header with extra client and certificate fields and then the body are written to it,
 * and the internal response is piped back to the client. Per-request state lives in instance
 * fields that handleRequest resets and that the helpers fill in order (clearState,
 * validateInboundHeader, createHeaders, getInternalSocket, openStreams, forwarding,
 * replyToClient). A socket failure is retried on a fresh socket when the client body can still be
 * replayed.
 */
package com.wm.app.b2b.server;

import com.talrero.is.apigateway.APIGHandler;
import com.talrero.is.apigateway.APIGRequestProcessor;
import com.talrero.is.apigateway.APIGState;
import com.talrero.is.cors.CORSConfig;
import com.talrero.is.cors.CORSHandler;
import com.talrero.is.enterprisegateway.EnterpriseGatewayUtil;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayException;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayRuleSet;
import com.talrero.is.enterprisegateway.processors.GlobalDoSFilterProcessor;
import com.talrero.is.enterprisegateway.processors.IPDoSFilterProcessor;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.resources.PortAccessExceptionBundle;
import com.wm.app.b2b.server.util.MediatorHelper;
import com.wm.lang.ns.NSName;
import com.wm.net.HttpFormatException;
import com.wm.net.HttpHeader;
import com.wm.net.HttpInputStream;
import com.wm.net.HttpOutputStream;
import com.wm.net.NetException;
import com.wm.net.resources.NetExceptionBundle;
import com.wm.net.socket.pool.SocketPoolManager;
import com.wm.net.socket.pool.SocketWrapper;
import com.wm.resources.HttpMessageBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.codec.Base64;
import com.wm.util.io.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;

/**
 * Reverse Invoke handler. 
 * 
 */
public class HTTPRevInvokeDispatch extends HTTPDispatch {

    //----------------------------------------------------------------
    //
    // Diagnostic codes
    //
    public static final int HTTPDSPTCH0008 = 8;
    /**
     * Message identifiers passed to JournalLogger; HTTPDSPTCH9999 is the one used when a socket
     * error is logged inside the attempt loop.
     */
    public static final int HTTPDSPTCH0009 = 9;
    public static final int HTTPDSPTCH0010 = 10;
    public static final int HTTPDSPTCH0011 = 11;
    public static final int HTTPDSPTCH0013 = 13;
    public static final int HTTPDSPTCH0014 = 14;
    public static final int HTTPDSPTCH0015 = 15;
    public static final int HTTPDSPTCH0016 = 16;
    public static final int HTTPDSPTCH0017 = 17;
    public static final int HTTPDSPTCH9999 = 9999;
    
    //----------------------------------------------------------------
    //
    // The magic incantation for a reverse invoke session
    //
    protected static final byte[] RG_BEGIN = "SAG-RG-BEGIN\n".getBytes();
    
    //----------------------------------------------------------------
    //
    // Pertinant members for reverse invoke
    //
    protected SocketPoolManager socketPool;      // socket pool    
    /**
     * Null whenever no pooled socket is held; releaseInternalSocket and closeInternalSocket both
     * reset it, so the cleanup in handleRequest finds null after a socket was already closed on
     * failure.
     */
    protected Socket internalSocket;             // socket to aggregator
    protected HttpHeader internalRequestHeader;  // request header for aggregator
    protected HttpHeader internalResponseHeader; // response header for aggregator
    protected HttpInputStream internalInputStream; // response stream from aggregator
    protected HttpOutputStream internalOutputStream; // request stream to aggregator
    protected HttpHeader clientRequestHeader;    // original client request header
    protected HttpInputStream clientInputStream; // original client request stream
    protected HttpOutputStream clientOutputStream; // response stream to client
    protected String remoteHost;                 // aggregator host
    protected int internalPortNumber;            // aggregator port
    /**
     * -1 means the client sent no Content-Length; forwardRequestPayloadToInternalServer copies a
     * body only when this is positive or the request is chunked.
     */
    protected int clientRequestContentLength = -1;
    protected boolean isClientRequestChunked;
    protected boolean is100ContinueExpected;
    
    /**
     * Flags reset at the start of each attempt in the handleRequest loop; they decide whether a
     * failed attempt may be repeated and whether a response is ready to relay.
     */
    boolean requestBodyRead = false; // Indicates whether the request body was read from client input stream
    boolean readResponseHeader = false; // Indicates whether the response header was read from the internal input stream
    boolean requestBodyTransmitted = false; // Indicates whether the remote server output stream was flushed with a request body
    boolean isRetry = false; // socket retry
    int requestLength = -1;
    /**
     * True between addWaiter and removeWaiter, so the finally block in handleRequest can give back
     * the pool waiter slot when getInternalSocket leaves by an exception before removing it.
     */
    boolean isRemoveWaiterPending = false;
    
    /**
     * A failed attempt is retried while retryCount is at most this value before it is raised, so
     * one request makes up to 12 attempts: the first, then retries with retryCount 1 through 11.
     */
    public final static int MAX_RETRIES = 10;
    
    //----------------------------------------------------------------
    //
    // Socket Request Time out property
    //
    public static final String REQUEST_TIMEOUT_PROP = "watt.server.rg.internalsocket.timeout";
    /**
     * Wait limit passed to SocketPoolManager.get; 0 when the property is unset.
     */
    long requestTimeout = 0;
    //----------------------------------------------------------------
    //
    // Sleep interval between socket retries
    //
    public static final String SLEEP_INTERVAL_PROP = "watt.server.rg.internalsocket.sleepInterval";
    /**
     * Milliseconds slept between a socket failure and the next attempt.
     */
    private int sleepInterval = 10;
    
  //----------------------------------------------------------------
    //
    // Test Socket before using 
    //
    public static final String TEST_CONN_PROP = "watt.server.rg.internalsocket.testConnection";
    /**
     * Passed to SocketPoolManager.get on every lookup; stays false unless TEST_CONN_PROP is set.
     */
    private boolean testConnection = false;
    
    //----------------------------------------------------------------
    //
    // Diagnostic Debug Property
    //
    public static final String DEBUG_PROP = "watt.server.apig.dispatch.debug";
    public static final String MOCK_MEDIATOR_PROP = "watt.server.apig.dispatch.mockMediator";
    
    /**
     * Decides in the finally block of handleRequest whether the internal socket goes back to the
     * pool or is closed; cleared only when a retry is refused because an unmarkable client body
     * was already consumed.
     */
    boolean releaseSocket = true; // the socket get release or closed after every request
    /**
     * retryCount counts attempts after the first within one request; canRetry is cleared when a
     * failed attempt must not be repeated, such as when the body could not be replayed in full.
     */
    int retryCount = 0;
    boolean canRetry = true; 
    IOException lastException = null;
    // Debug Flag
    private boolean debug;
    //Mock Mediator - for debug mode only. Allows to run APIG local and APIG mediator together.
    private boolean mockMediator;
    /**
     * Construct an HTTP Reverse Invoke dispatch handler
     * using the specified client connection and state
     */
    public HTTPRevInvokeDispatch(Socket conn, String listenerKey,
			    Values context, SocketPoolManager socketPool)
			    throws IOException {
	// Integer.getInteger returns the given default when the property is missing or not a number,
	// so an unset timeout means 0 and an unset interval means 10 ms.
	super(conn, listenerKey, context);
	this.socketPool = socketPool;
	
		//----------------------------------------------------------------
		//
		// Socket Request Time out property
		//
	requestTimeout = Integer.getInteger(REQUEST_TIMEOUT_PROP, 0).intValue();
	
	sleepInterval = Integer.getInteger(SLEEP_INTERVAL_PROP, 10);
	
	//----------------------------------------------------------------
    //
    // Test Socket before using 
    //
	String testConnProperty = System.getProperty(TEST_CONN_PROP);
	// Boolean.getBoolean is true only for the value true, ignoring case, so a property that is set
	// to any other value turns testing off.
	if ( testConnProperty!=null )  {
		testConnection = Boolean.getBoolean(TEST_CONN_PROP);
	}
  //----------------------------------------------------------------
	//
	// Debug Property
	//
	debug = Boolean.getBoolean(DEBUG_PROP);
	// The mock mediator switch is read only while the debug property is on; isAPIGMediatorDispatch
	// then treats every request as a mediator request.
	if ( debug ) {
		mockMediator = Boolean.getBoolean(MOCK_MEDIATOR_PROP);
	}
	
    }
    
	/**
	 * Plain reverse-invoke requests skip the parent header processing and only resolve the
	 * authenticated user, and do that only when client authentication is not skipped and the state
	 * is an HTTPState; requests headed for either API gateway path get the full parent processing.
	 */
	@Override
	protected void processHeader() throws AccessException, IOException {
		if (!isAPIGLocalDispatch() && !isAPIGMediatorDispatch()) {
			if (!gState.skipClientAuth() && (gState instanceof HTTPState)) {
				gState.getAuthenticatedUser();
			}
		} else {
			super.processHeader();
		}
	}
    
    /**
     * Override request processing method to handle dispatch
     * to a Flow Service aggregator.
     */
	@Override
	protected boolean handleRequest(boolean defallowed) throws IOException,
			AccessException {
		// Ignore favicon requests
  		if (gState.getRequestUrl().contains("favicon.ico") ) return false;

		if (!listener.isEnabled())
			return false;

		// Retry bookkeeping, the body-read flag and the socket release decision are reset at the
		// start of every request.
		retryCount = 0;
		boolean marked = false; //keep stream marked
		canRetry = true;
		boolean markSupported = false;
		boolean mgProcessed = false;

		requestBodyRead = false;
		IOException lastException = null;

		// The socket is released back to the pool unless it gets flagged
		// to be closed in case of an error.
		releaseSocket = true;
		// reset the policy gateway counters set flag to false
		gState.setRGInProgressCountDecreased(false);

		if (isDebugEnabled()) {
			logDebug("<HTTPRevInvokeDispatch> handleRequest URL=" + gState.getRequestUrl());
		}
		
		// With threat protection licensed, hasAccess throws an AccessException before any dispatch
		// when the invoke URL names a service this listener may not reach.
		boolean isPolicyManagementThreatProtectionLicensed = KeyInfo
				.getApiGatewayComponentInfo().isPolicyManagementThreatProtectionLicensed();
		if (isPolicyManagementThreatProtectionLicensed) {
			hasAccess();
		}
		// APIG Local Dispatch
		if (isAPIGLocalDispatch()) {
			// Local gateway invoke: header checks and enterprise-gateway rules run first, then the
			// parent dispatcher handles the request; an HTTPServiceException comes back out
			// wrapped in a RuntimeException.
			try {
				if (isDebugEnabled()) {
					logDebug("<HTTPRevInvokeDispatch> isAPIGLocalDispatch - true");
				}
				validateInboundHeader(gState);
				runEGRules(gState, gState.getReqHdr());
				return super.handleRequest(defallowed);
			} catch (HTTPServiceException e) {
				if (isDebugEnabled()) {
					logDebug(
									"<HTTPRevInvokeDispatch> isAPIGLocalDispatch - true .. caught HttpService Exception");
					logDebug(e.getMessage());
				}
				throw new RuntimeException(e);
			} finally {
				// reduce the request counter and set flag to true
				cleanUpInProgressCount("<HTTPRevInvokeDispatch> isAPIGLocalDispatch");
			}
		} else if (isAPIGMediatorDispatch()) { // APIG Mediator Dispatch
			// Mediator path: the request goes to APIGRequestDispatch with the shared socket pool,
			// and the protocol state it returns replaces gState.
			try {
				if (isDebugEnabled()) {
					logDebug("<HTTPRevInvokeDispatch> isAPIGMediatorDispatch - true");
				}
				validateInboundHeader(gState);
				runEGRules(gState, gState.getReqHdr());
				APIGRequestDispatch apiGReqDispatch = new APIGRequestDispatch(socketPool, gContext);
				APIGState apigState = apiGReqDispatch.handleMediatorRequest(gState);
				gState = (HTTPState) apigState.getProtocolState();
				return true;
			} finally {
				// reduce the request counter and set flag to true
				cleanUpInProgressCount("<HTTPRevInvokeDispatch> isAPIGMediatorDispatch - finally");
			}
		} else {
			// RG Dispatch
			try {

				// The internal port comes from the listener context; it keys the socket lookup,
				// the waiter count and the socket release.
				internalPortNumber = gContext.getInt("internalPort");
				// Each pass is one attempt. A retryable socket failure ends in continue; every
				// other outcome leaves the loop by break or by an exception.
				while (true) {
					canRetry = true;
					// Set up state variables
					isRetry = retryCount > 0 ? true : false;
					readResponseHeader = false;
					requestBodyTransmitted = false;
					// On a retry clearState keeps the saved client header and streams, so
					// createHeaders rebuilds the internal request from the same original client
					// header.
					clearState();
					
					validateInboundHeader(gState);
					createHeaders(gState.getReqHdr());
					// The reverse-invoke fields are added to the freshly built internal request
					// header on every attempt.
					processSpecialHeaders(internalRequestHeader);
					
					// Enterprise-gateway rules run once per request, even across retries.
					if (!mgProcessed) {
					    runEGRules(gState, internalRequestHeader);
	                    mgProcessed = true;
					}
	
					try {
						getInternalSocket();
						openStreams();
	
						// A client stream that supports mark lets a failed attempt replay the
						// body: it is marked with Integer.MAX_VALUE as read limit before
						// forwarding and reset at the start of the next attempt.
						if ((clientInputStream != null)
								&& clientInputStream.markSupported()) {
							markSupported = true;
						}
	
						if (marked) { // need reset()begin read
							clientInputStream.reset(); // should not fail
	
							marked = false;
	
							requestBodyRead = false;
						}
	
						// Without mark support the body can't be read twice, so a retry after the
						// body was consumed is refused: the socket is flagged for closing and the
						// earlier failure is rethrown.
						if (!markSupported) 
						{
		                    if ( isRetry ) { 
		                        if ( requestBodyRead ) {
		                            canRetry = false;
				                    releaseSocket = false;
				                    
								    JournalLogger.logError(HTTPDSPTCH0010, 53, new String[] {
								                                    String.valueOf(Thread.currentThread().hashCode()), lastException.getMessage(), String.valueOf(retryCount)
								    });
								    throw lastException;
		                        }

		                    }
	                    } else {
		                clientInputStream.mark(Integer.MAX_VALUE);
		
		                marked = true;
                        canRetry = true;

	                    }
						
						// Logs the retry number, the target host and port, and the failure that
						// caused the retry.
						if (retryCount > 0) {
							JournalLogger.logInfo(HTTPDSPTCH0008, 53, new String[] {
							                                gState.getRequestUrl(),
							                                remoteHost,
							                                String.valueOf(internalPortNumber),
							                                lastException.getMessage(),
							                                String.valueOf(retryCount) });
						}
	
						forwardRequestHeaderToInternalServer();
						
						if (isDebugEnabled()) {
							logDebug("<HTTPRevInvokeDispatch> Forwarded RequestHeader To InternalServer.");
						}
						
						// If the client sent Expect: 100-continue and runEGRules has not already
						// answered it, the internal server's interim reply is relayed before the
						// body is sent.
						if (clientRequestHeader.expectsContinue()) {
							process100Continue();
						}
	
						forwardRequestPayloadToInternalServer(clientInputStream);

						if (isDebugEnabled()) {
							logDebug("<HTTPRevInvokeDispatch> Forwarded RequestPayload To InternalServer..");
						}
						
						// Passing true sets the readResponseHeader flag that the reply step below
						// checks.
						readResponseHeader(true);

						if (isDebugEnabled()) {
							logDebug("<HTTPRevInvokeDispatch> Read ResponseHeader, Status Code="+internalResponseHeader.getResponseCode());
						}
	
					} catch (HttpFormatException ex) {
						// Malformed HTTP and socket timeouts are never retried: they are logged
						// and rethrown to the outer handler, which closes the internal socket.
						JournalLogger.logError(HTTPDSPTCH9999, 53,
						                                new String[] { Server.getErrorText(ex) });
	
						throw ex; // already error logged
					} catch (SocketTimeoutException ex) {// can be thrown in readResponseHeader if RG server does not respond forever
						JournalLogger.logError(HTTPDSPTCH9999, 53, new String[] { Server.getErrorText(ex) });
	
						throw ex;
					} catch (IOException ioe) {
						JournalLogger.logError(HTTPDSPTCH9999, 53, new String[] { Server.getErrorText(ioe) });
	
						// A retry needs canRetry, a count within MAX_RETRIES and a failure that
						// SocketPoolManager classes as a socket failure; the broken socket is
						// closed rather than pooled. Example: a failure on the third attempt sees
						// retryCount 2, closes the socket, raises the count to 3 and sleeps
						// sleepInterval ms.
						if (canRetry && retryCount <= MAX_RETRIES
								&& SocketPoolManager.isSocketFailure(ioe, true)) {
	
							if (isDebugEnabled()) {
								logDebug("<HTTPRevInvokeDispatch> Exception="+ioe.getMessage()+" Retry to get Internal Socket");
							}
							SocketPoolManager.closeSocket(internalSocket);
							internalSocket = null;
							++retryCount;
							try {
								if (retryCount > 0) {
									Thread.sleep(sleepInterval);
								}
							} catch (InterruptedException ie) {
							}
							// continue retry logic
							lastException = ioe;
							continue;
						} else {
							// Each failure that is not retried resets retryCount and rethrows to
							// the outer handler.
							if (retryCount > MAX_RETRIES) {
								retryCount = 0;
								throw ioe;
							} else if (requestBodyTransmitted) {
								retryCount = 0;
								throw ioe; // don't retry
							}	
							retryCount = 0;
							throw ioe;
								
	
						}
					}
	
					try {
						
						// CORS fields must be added to internalResponseHeader before replyToClient
						// writes it to the client.
						if (readResponseHeader) {
						
							addCORSResponseHeaders(); //no output until now
							replyToClient();
							if (isDebugEnabled()) {
								logDebug("<HTTPRevInvokeDispatch> Reply Sent To Client..");
							}
						}
						break;
	
					} catch (IOException ieo) {
						// OUTPUT, log client details
	
						JournalLogger.logWarning(HTTPDSPTCH0009, 53, new Object[] {
						                                String.valueOf(Thread.currentThread().hashCode()), gState.getRemoteHost(),
						                                gState.getRequestUrl() });
	
						// A failure while writing to the client ends handling of this connection;
						// the internal socket is closed because its response may be only partly
						// read, and the error is neither rethrown nor retried.
						gState.gLoop = false; // can't continue using the same

						try {
							if (isDebugEnabled()) {
								logDebug("<HTTPRevInvokeDispatch> Exception while Sending Response To Client, Close Internal Socket<"+internalSocket+">");
							}
							SocketPoolManager.closeSocket(internalSocket);
							internalSocket = null;
						} catch (Exception close_ex) {
						}
	
						break; // don't throw, don't retry
	
					}
	
				} // can retry loop
	
			} catch (IOException ioe) {
				// INPUT
	
				boolean throwFormatException = ((ioe instanceof HttpFormatException) || (ioe instanceof IOException));
	
				// handleInternalSocketError closes the socket and logs; with the flag set it
				// throws an HttpFormatException, either the original one or a new one with status
				// 500 for other IO errors.
				handleInternalSocketError(ioe, throwFormatException);
				throw ioe; //unreachable
	
			} catch (RuntimeException ex) {
				// INPUT
				handleInternalSocketError(ex, false);
				// Runtime failures, such as a non-numeric Content-Length in the internal response,
				// are logged with the socket closed and rethrown unchanged.
				throw ex;
	
			} finally {
				
				cleanUpInProgressCount("HTTPRevInvokeDispatch-");
				
				// Frees the waiter slot if getInternalSocket left by an exception before removing
				// it.
				if (isRemoveWaiterPending) removeWaiter(internalPortNumber);
				
				// releaseSocket is false only after a refused retry; releaseInternalSocket skips a
				// socket that was already set to null.
				if (releaseSocket) {
					releaseInternalSocket();
				}else{
					closeInternalSocket();
				}
				
				if (marked) {
					try {
						clientInputStream.reset();
					} catch (Throwable reset_ex) {
					}
				}
			}//end of finally statement
			
			return true;
		}//end of else statement of RG dispatch
	}

    /**
     * Debug output depends on JournalLogger reporting these two codes as enabled; logDebug writes
     * with the same code 79.
     */
    public static boolean isDebugEnabled() {
    	return JournalLogger.isLogEnabled(79, 10); 
    }
    
    /**
     * Decrements the per-IP and global DoS in-progress counters at most once per request: the flag
     * on gState is checked and then set, and handleRequest clears it at the start of each request.
     * Does nothing unless enterprise gateway is licensed.
     */
    private void cleanUpInProgressCount(String preFix) {
		JournalLogger.logDebugPlus(9999,149, new Object[] { preFix + "finally..." });
		
		if (EnterpriseGatewayUtil.isEnterpriseGatewayLicensed()) {
			if (gState != null) {
				if (!gState.isRGInProgressCountDecreased()) {
					String dMsg = preFix + "invoking methods to decrement the in-progress request counters...";
					JournalLogger.logDebugPlus(9999, 149, new Object[] { dMsg });

					 // reduce the request counter for the specific IP address
					 IPDoSFilterProcessor.getInstance().decrementInprogressRequestForIP(gState);
					 // reduce the request counter for the global DoS filter
					 GlobalDoSFilterProcessor.getInstance().decrementInprogressRequestForIP();
					 // set the flag to true
				     gState.setRGInProgressCountDecreased(true);
					 
				} else {
					JournalLogger.logDebugPlus(9999, 149, new Object[] { preFix + "request counter is already decremented." });
				}
			}else {
				JournalLogger.logDebugPlus(9999, 149, new Object[] { preFix + "gState is null." });
			}
		}
    
    }

    /**
     * Method to fire rules in Enterprise Gateway. 
     * executes request and response rules.
     * 
     * @param httpState
     * @param httpHeader
     * @throws AccessException 
     */
    protected void runEGRules(HTTPState httpState, HttpHeader httpHeader) throws EnterpriseGatewayException, AccessException, IOException { 
        // Rules run only when enterprise gateway is licensed and a rule set is configured. A
        // pending Expect: 100-continue is answered to the client here, and the Expect field is
        // removed from both the given header and the saved client header, so handleRequest then
        // skips process100Continue.
        if (EnterpriseGatewayUtil.isEnterpriseGatewayLicensed()) {
            EnterpriseGatewayRuleSet mgInstance = EnterpriseGatewayRuleSet.getInstance();
            if (mgInstance != null && mgInstance.isRulesConfigured()) {
                // Handle Expect: 100-continue before the rules are processed
                if (httpHeader.expectsContinue()) {
                    httpState.send100Continue();
                    httpHeader.clearField("Expect");
                    if (clientRequestHeader!=null) {
                        clientRequestHeader.clearField("Expect");
                    }
                }
                mgInstance.process(httpState,httpHeader);
                
            }
        }
    }
    
    /**
     * On the first attempt every socket, stream and header reference is dropped; a retry keeps
     * them so the original client request and streams are reused.
     */
    protected void clearState() {
        if ( !isRetry ) {
            internalSocket = null;
    	    internalRequestHeader = null;
        	internalResponseHeader = null;
    	    internalInputStream = null;
        	internalOutputStream = null;
        	clientRequestHeader = null;
    	    clientInputStream = null;
    	    clientOutputStream = null;
    	
        	remoteHost = null;
            clientRequestContentLength = -1; 
        }
        isClientRequestChunked = false;
        is100ContinueExpected = false;
        
        
    }
    
    /**
     * Sets isClientRequestChunked and, when Content-Length is present, clientRequestContentLength;
     * a non-numeric length gives a 411 HttpFormatException. Request types 1, 2 and 8 must also
     * carry a length or chunked encoding: e.g. type 2 with neither header keeps the length at -1
     * and fails with 411.
     */
    protected void validateInboundHeader(HTTPState state) throws HttpFormatException {
        HttpHeader header = state.getReqHdr();
        
        String contentLength = header.getFieldValue("Content-Length");
        String chunked = header.getFieldValue("Transfer-Encoding");
        
        isClientRequestChunked = "chunked".equals(chunked);
        
        if ( contentLength != null ) {
            try {
            clientRequestContentLength = Integer.parseInt(contentLength);
            } catch ( NumberFormatException nfe ) {
                throw new HttpFormatException(HttpMessageBundle.class, "15", "", HttpURLConnection.HTTP_LENGTH_REQUIRED);//411
            }
        }
        
        //411
        int requestType = state.getRequestType();
        if ( requestType == 2 || requestType == 1 || requestType == 8 ) {
            if ( clientRequestContentLength == -1 && !isClientRequestChunked) {
                throw new HttpFormatException(HttpMessageBundle.class, "15", "", HttpURLConnection.HTTP_LENGTH_REQUIRED);//411
            }
        }
    }

    /**
     * Obtain an internal socket from the socket pool.
     *
     * @exception IOException on error
     */
    protected void getInternalSocket()
                throws IOException {

        //----------------------------------------------------------------
	//
	// Make sure a socket is available for this port
	//
        addWaiter(internalPortNumber);
        
	//
	// While we don't have a socket, get one from the pool.
	//
        boolean socketFound = false;

	if (isDebugEnabled()) {
		logDebug("<HTTPRevInvokeDispatch> getInternalSocket, retryCount:"+retryCount);
	}
        // Loops until a usable socket is held. A null from the pool means none became available:
        // the waiter slot is freed and an IOException carries the localized message for the local
        // port.
        while ( !socketFound ) {
            internalSocket = socketPool.get(internalPortNumber, testConnection, requestTimeout );
            
            if ( internalSocket == null ) {
                removeWaiter(internalPortNumber);
	        String msg = JournalLogger.getString(ResourceBundle.getBundle("com.wm.resources.HttpMessageBundle"), "31", new String[]{Integer.toString(gState.getLocalPort())});
	     
	        if (isDebugEnabled()) {
			logDebug("<HTTPRevInvokeDispatch> No Internal Socket found");
	        }
	        
	        throw new IOException(msg);
            }
            
            // On retry, close sockets that are not valid RG sockets and try again
            if ( isRetry && !SocketWrapper.isValidRGSocket(internalSocket) ) {
		if (isDebugEnabled()) {
			logDebug("<HTTPRevInvokeDispatch> Not a valid RG Socket, Close socket<"+internalSocket+"> and Try again..");
		}
                SocketPoolManager.closeSocket(internalSocket);
                internalSocket = null;
                continue;
            }
            
           // Each socket gets the RG_BEGIN bytes and a read timeout of Config.timeout() seconds in
           // milliseconds, e.g. 60 becomes 60000. A failure here closes that socket, and the loop
           // asks the pool again.
           try {
               // Write and flush the RG_BEGIN identifier
               internalSocket.getOutputStream().write( RG_BEGIN );
               internalSocket.getOutputStream().flush();
		/* Request time out logic */
		internalSocket.setSoTimeout(Config.timeout() * 1000);
            } catch ( IOException ioe ) {
        	if (isDebugEnabled()) {
			logDebug("<HTTPRevInvokeDispatch> Exception while RG_BEGIN or setSoTimeout(), Close socket<"+internalSocket+"> and Try again..");
        	}
                SocketPoolManager.closeSocket(internalSocket);
                internalSocket = null;
            }
            socketFound = internalSocket != null;
        }

        //
	// We got a socket, so no longer have a spot in the wait queue
	//
        removeWaiter(internalPortNumber);
        // The internal server's address; together with the port it is the key for returning the
        // socket to the pool.
        remoteHost = internalSocket.getInetAddress().getHostAddress();
        
	if (isDebugEnabled()) {
		logDebug("<HTTPRevInvokeDispatch> getInternalSocket, Found Internal Socket to <"+remoteHost+"> "+internalSocket);
	}
    }
    
    /**
     * Registers interest in a socket for the port with the pool and records that removeWaiter is
     * still owed.
     */
    private void addWaiter(int port) {
    socketPool.addWaiter(port);
    isRemoveWaiterPending = true;
    }
    
    private void removeWaiter(int port) {
    socketPool.removeWaiter(port);
    isRemoveWaiterPending = false;
    }
    
    // Some of the headers are modifiable but reuse of the same coud be difficult 
    protected void createHeaders(HttpHeader reqHdr) {
	    // Only the first attempt takes the header from gState; retries reuse the saved client
	    // header. A new response header object is built every time, so nothing from a failed
	    // attempt's response carries over.
	    if ( !isRetry ) {
	        clientRequestHeader = reqHdr;
	    }
        internalRequestHeader = new HttpHeader(clientRequestHeader);
        internalResponseHeader = new HttpHeader(2, internalRequestHeader.getURL());
    }

    /**
     * Open the input and output streams on the internal and
     * external sockets.
     *
     * @exception IOException on error
     */
    protected void openStreams()
                throws IOException {

        // Open the internal output stream
        internalOutputStream = new HttpOutputStream(internalSocket.getOutputStream(), internalRequestHeader);

        // Open the internal input stream using the header with response content identifier
        internalInputStream = new HttpInputStream(internalSocket.getInputStream(), internalResponseHeader);

        // Get the request stream, and set up the response stream so
	// it can copy the content while it's reading it and sending it back to the client
        clientInputStream = gState.getInStream();
        // The internal streams are bound to the current socket and header objects, so openStreams
        // must follow getInternalSocket and createHeaders on every attempt.
        clientOutputStream = gState.getOutStream();
    }

    /**
     * Sends the internal request header; the body follows in
     * forwardRequestPayloadToInternalServer.
     */
    protected void forwardRequestHeaderToInternalServer() throws IOException{
        // Write the request header to the internal stream
        internalOutputStream.writeHeader(true);
    }
    
    /**
     * Flushes the header, reads the interim reply without setting the final-response flag and maps
     * its status: 400, 401, 403 and 500 keep their own code, and any other non-100 status becomes
     * 417, so a 404 yields a 417 exception. On any of these, the internal response is relayed to
     * the client before the exception is thrown.
     */
    protected void process100Continue() throws IOException{
        
        internalOutputStream.flush(true);
        
        readResponseHeader(false);
        
        int status = internalResponseHeader.getResponseCode();
        
        HttpFormatException formatExp = null;
        
        if ( status == HttpURLConnection.HTTP_BAD_REQUEST ) { //400
            formatExp = new HttpFormatException(HttpMessageBundle.class, "24", "", status);
        }
        else
        if ( status == HttpURLConnection.HTTP_UNAUTHORIZED ) { //401
            formatExp = new HttpFormatException(HttpMessageBundle.class, "13", "", status);
        }
        else
        if ( status == HttpURLConnection.HTTP_FORBIDDEN ) { //403
            formatExp = new HttpFormatException(HttpMessageBundle.class, "12", "", status);
        }
        
        else
        if ( status == HttpURLConnection.HTTP_INTERNAL_ERROR ) { //500
            formatExp = new HttpFormatException(HttpMessageBundle.class, "28", "", status);
        }
        else
        if ( status != 100 ) { //100
            formatExp = new HttpFormatException(HttpMessageBundle.class, "26", "", 417);
        }
        
        if ( formatExp != null ) {
            replyToClient();
            throw formatExp;
        }

        // A 100 reply is passed on to the client. A new response header object then replaces the
        // interim one and is bound to the internal input stream, so the final response is read
        // into a clean header.
        clientOutputStream.setHeader(internalResponseHeader);
        internalResponseHeader.write(clientOutputStream);
        clientOutputStream.flush(true);

        internalResponseHeader = new HttpHeader(2, internalRequestHeader.getURL());
        
        internalInputStream.setHeader(internalResponseHeader);

    }
    
    /**
     * Copies the body only for chunked requests or a positive Content-Length. The flush below runs
     * even without a body, so the header reaches the internal server; requestBodyTransmitted
     * becomes true only after that flush.
     */
    protected void forwardRequestPayloadToInternalServer(InputStream in) throws IOException{
    	if (isClientRequestChunked || clientRequestContentLength > 0) {
	    	requestBodyRead = true;
	        // IOUtils.copy returns the byte count, or -1 past Integer.MAX_VALUE bytes. A count
	        // that differs from a positive Content-Length, with an earlier failure recorded, stops
	        // retries and rethrows that failure; e.g. Content-Length 500 with 320 bytes piped.
	        int length = IOUtils.copy(clientInputStream, internalOutputStream);
	        if (isDebugEnabled()) {
	        		logDebug("<HTTPRevInvokeDispatch> clientRequestContentLength: " + clientRequestContentLength + ", pipedContentLength: "+length);
	        }
	        // fewer bytes than announced could be piped from the client stream
	        if ( clientRequestContentLength > 0 && clientRequestContentLength != length && lastException != null ){
	            Object[] args = {String.valueOf(Thread.currentThread().hashCode()), String.valueOf(length), String.valueOf(clientRequestContentLength),  retryCount };
	            JournalLogger.logWarning(HTTPDSPTCH0011, 53, args);
	            canRetry = false;
	            throw lastException;
	        }
    	}
        internalOutputStream.flush(true);
        requestBodyTransmitted = true;
    }
    
    
    // if setState==true sets readResponseHeader to true
    protected void readResponseHeader(boolean setState) throws IOException {
        // Read the response header from the internal stream
        internalResponseHeader.read(internalInputStream);
        
        // A response the stream reports as invalid becomes a connection-closed NetException.
        if(!internalInputStream.isResponseValid()){
			throw new NetException(NetExceptionBundle.class, NetExceptionBundle.CONNECTION_CLOSED, "");
		}
        if ( setState ) readResponseHeader = true;
    }
    
    /**
     * Send an HTTP response back to the client. The response
     * headers and content have already been set up.
     *
     * @exception IOException on error
     */
    protected void replyToClient()
                throws IOException {

        //
	// If the response is supposed to close the connection, set the flag
        // so we can do the proper cleanup
	//
        if (connectionShouldClose(internalResponseHeader)) {
            gState.gLoop = false;
		}
        
		// A missing or empty Content-Length leaves contentLength at -1; a non-numeric one throws
		// NumberFormatException out of this method.
		String tmp = internalResponseHeader.getFieldValue("Content-Length");
		int contentLength = -1;
		if (tmp != null && tmp.length() > 0)
			contentLength = Integer.parseInt(tmp);
	    
        // The internal server's header, with any added CORS fields, is written to the client as
        // received.
        clientOutputStream.setHeader(internalResponseHeader);
        internalResponseHeader.write(clientOutputStream);
	    
		tmp = internalResponseHeader.getFieldValue("Transfer-Encoding");
		boolean isChunked = false;
		if ("chunked".equals(tmp)) {
			isChunked = true;
		}

		// Some methods and codes never get a content
		if ((gState.getRequestType() != 3)
                                && (isChunked || contentLength > 0)) {

        	    // The body is piped with a 2048-byte buffer only when the request type is not 3
        	    // and the response is chunked or has a positive length; e.g. Content-Length 0
        	    // sends the header alone.
        	    Streams.pipe(internalInputStream, clientOutputStream, 2048, -1, false);
        }

	try {
		// A failed final flush does not throw; it only clears gLoop.
		clientOutputStream.flush(true);
	} catch (IOException e) {
		setgLoop(false);
	}
        
    }

    /**
     * Return the internal socket to the pool.
     */
    protected void releaseInternalSocket() {
	// Returns the socket to the pool under the host and port it was taken for.
	if (internalSocket != null) { 
		if (isDebugEnabled()) {
			logDebug("<HTTPRevInvokeDispatch> Release Internal Socket <"+internalSocket+">");
		}
        	socketPool.put(remoteHost, internalPortNumber, internalSocket);
        	internalSocket = null;
    	}
    }

    /**
     * The socket is closed and the error logged before any throw. Without the flag the method
     * returns normally and the caller rethrows.
     */
    private void handleInternalSocketError(Exception io, boolean throwFormatException) throws IOException { 
	    closeInternalSocket();
	    
	    logError(io);
	    	
	    if ( !throwFormatException ) return;
	    
	    if ( io instanceof HttpFormatException ) throw (HttpFormatException)io;
	    
	    throw new HttpFormatException(HttpMessageBundle.class, "28", "", HttpURLConnection.HTTP_INTERNAL_ERROR);
    }
    
    /**
     * Closes through the pool and swallows any exception, as it runs on error and cleanup paths.
     */
    private void closeInternalSocket() {
    	try {
    		if (isDebugEnabled()) {
    			logDebug("<HTTPRevInvokeDispatch> Closing Internal Socket<"+internalSocket+">");
    		}
    		
    		socketPool.close(internalSocket);
    		internalSocket = null;
    	} catch (Exception ioc) {}
    }
    
    /**
     * Logs the exception to the server log and a critical journal entry with the thread hash,
     * message, client host and request URL.
     */
    protected void logError(Exception io) {
        Server.logError(io);
	    JournalLogger.logCritical(6, 53, new String[]
				{String.valueOf(Thread.currentThread().hashCode()), io.getMessage(), gState.getRemoteHost(), gState.getRequestUrl()});
    }

	@Override
	protected String getRGClient() {
		// The reverse-invoke client reported to the parent is the remote host of the current
		// request.
		return gState.getRemoteHost();
	}

    protected void processSpecialHeaders(HttpHeader header)
                throws IOException {
 
        // Add the client host, port and protocol
        header.addField("$$$WebmReverseInvokeClientHost", gState.getRemoteHost());
        // These fields carry the client address, port and Host value, plus the local host, port,
        // protocol and sub-protocol, to the internal server.
        header.addField("$$$WebmReverseInvokeClientPort", gState.getRemotePort());
        header.addField("$$$WebmReverseInvokeClientHostPort", gState.getReqHdr().getFieldValue("Host"));

        // Add the server host and port
        header.addField("$$$WebmReverseInvokeHost", gState.getLocalHost());
        header.addField("$$$WebmReverseInvokePort", gState.getLocalPort());

        // Add the protocol and sub-protocol
        header.addField("$$$WebmReverseInvokeProtocol", gState.getProtocol());
        
        header.addField("$$$WebmReverseInvokeSubProtocol", gState.getSubProtocol());

        // After a count field, each client certificate is Base64-encoded from its DER form into
        // $$$WebmCert-0, $$$WebmCert-1 and so on; a chain of two gives a count of 2 and two cert
        // fields. An encoding failure becomes an IOException.
        X509Certificate[] chain = gState.getCertificateChain();
        if ( chain != null && chain.length > 0 ) {
            header.addField("$$$WebmCertCount", Integer.toString(chain.length));
            int i = 0;
            try {
            	for(i=0;i<chain.length;i++)
	                header.addField("$$$WebmCert-"+Integer.toString(i), new String(Base64.encode(chain[i].getEncoded(), false)));
            }catch(Exception e) {
                    throw new IOException(e.getMessage());
            }
        }
    }
    
	private void addCORSResponseHeaders() {
		// When CORS is enabled, every header CORSHandler returns for this request is added to the
		// internal response header.
		if (CORSConfig.getInstance().isCorsEnabled()) {
			Map<String, String> map = CORSHandler.getInstance().getCORSResponseHeaders(gState);
			for (String key : map.keySet()) {
				internalResponseHeader.addField(key, map.get(key));
			}
		}
	}
	
	/**
	 * True only with the policy management gateway licensed, a registered invoke decider and that
	 * decider accepting gState.
	 */
	private boolean isAPIGLocalDispatch() {
		boolean policyManagementGatewayLicensed = KeyInfo.getApiGatewayComponentInfo().isPolicyManagementGatewayLicensed();
		if (!policyManagementGatewayLicensed) {
			return false;
		}
		APIGInvokeDecider apiGInvokeDecider = APIGHandler.getInstance().getAPIGInvokeDecider();
		if (apiGInvokeDecider == null) {
			return false;
		}
		return apiGInvokeDecider.isAPIGInvoke(gState);
	}
	
	// check if the request is mediator request
	private boolean isAPIGMediatorDispatch() {
		// The mock switch short-circuits before the license check. Otherwise a request needs the
		// license, a registered request processor and a mediator directive in its URL, and the
		// processor must accept the full URL.
		if (mockMediator) {
			return true;
		}
		boolean policyManagementGatewayLicensed = KeyInfo.getApiGatewayComponentInfo().isPolicyManagementGatewayLicensed();
		if (!policyManagementGatewayLicensed) {
			return false;
		}
		APIGRequestProcessor apigRequestProcessor = APIGHandler.getInstance().getRegisteredReqProcessor();
		if (apigRequestProcessor == null) {
			return false;
		}
		if (MediatorHelper.isMediatorDirective(gState.getReqUrl())) {
			return apigRequestProcessor.isMediatorRequest(gState.getRequestUrl());
		}
		return false;

	}
	
	/**
	 * Writes msg at debug level under code 79, the code isDebugEnabled checks.
	 */
	public static void logDebug(String msg) {
    	JournalLogger.logDebugPlus(9999, 79, msg);
    }
	
	/*
	 * Check access to the requested service.
	 */
	private boolean hasAccess() throws AccessException{

		// URLs that don't start with the directive pass. For those that do, the rest is split on
		// slash and colon, and the first two tokens name the service. Example: invoke/a.b/c leaves
		// /a.b/c, giving tokens a.b and c. Fewer than two tokens, or a service the listener may
		// not reach, throws the port access exception after optional security audit and journal
		// logging.
		String directive = getDirective(gState);

		AccessException accessExp = new PortAccessException(
				PortAccessExceptionBundle.class,
				PortAccessExceptionBundle.ACCESS_DENY, "", "");

		if (gState.getHttpRequestUrl().startsWith(directive)) {
			String svcid = gState.getHttpRequestUrl().substring(directive.length());
			StringTokenizer st = new StringTokenizer(svcid, "/:");
			if (st.countTokens() < 2)
				throw accessExp;
			NSName svcName = NSName.create(st.nextToken(), st.nextToken());
			boolean allowed = PortManager.hasAccess(gState.getListenerKey(), svcName);
			if (!allowed) {
				if (AuditLogManager.isSecurityLogEnabled()) {
					AuditLogManager.securityLog("AUTHORIZATION", "412",
							"FAILURE", new Object[] { svcName, gState.getListenerKey(),
									gState.getSocket().getRemoteSocketAddress()
											.toString() });
				}
				JournalLogger.log(2, 7, 4, svcName, gState.getListenerKey());
				throw accessExp;
			}
		}
		return true;
	}
	
	/**
	 * URLs beginning with invoke use that directive; others take it from Config using the
	 * watt.server.invokeDirective key, with invoke passed alongside.
	 */
	private String getDirective(ProtocolState state) {
		String DEFAULT_INVOKE_DIRECTIVE = "invoke";
		String directive = DEFAULT_INVOKE_DIRECTIVE;

		if (!state.getHttpRequestUrl().startsWith(DEFAULT_INVOKE_DIRECTIVE)) {
			directive = Config.getProperty(DEFAULT_INVOKE_DIRECTIVE,
					"watt.server.invokeDirective");
		}
		return directive;
	}
    
}
