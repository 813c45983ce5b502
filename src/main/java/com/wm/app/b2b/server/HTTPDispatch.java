package com.wm.app.b2b.server;

import com.talrero.is.rest.RestHandlerFactory;
import com.wm.ext.jsse.JSSESecureSocketFactory;
import com.wm.net.HttpFormatException;
import com.wm.net.HttpHeader;
import com.wm.net.socket.ISocketFactory;
import com.wm.resources.HttpMessageBundle;
import com.wm.util.Config;
import com.wm.util.ValidationsUtil;
import com.wm.util.Values;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class finds the different HTTPHandlers and hands over execution to them.
 * 
 */
public class HTTPDispatch extends Dispatch {
	/** Message number HTPSLS0021 */
	public static final int HTPSLS0021 = 21;

	/** Message number HTPSLS0022 */
	public static final int HTPSLS0022 = 22;

	/** Message number HTPSLS0023 */
	public static final int HTPSLS0023 = 23;

	/** invoke directive */
	public static final String INVOKE_DIRECTIVE = "invoke";

	static final boolean DEBUG = false;
	static Date date;
	public static Map<String, HTTPHandler> httpHandlers;
	static HTTPHandler defaultHandler;
	static int gLoginFailures;
	static long gLastDeny;

	protected HTTPServerListenerIf listener;

	// This method registers the different HTTPHandlers
	public static void init() {

		// create httpHandlers map

		initHandlerMap();

		// Add the invoke handler
		// Access permission on the invoke service are not handled here.
		// So giving public access permission to the invoke handler here.
		HTTPHandler invokeHandler = new HTTPInvokeHandler();
		addHandler(INVOKE_DIRECTIVE, invokeHandler);

		// if the invoke directive has been customized, add the invoke handler
		// using that directive as well
		String directive = System.getProperty("watt.server.invokeDirective");
		// A custom invoke directive is added alongside "invoke", not in place of it; empty values
		// or values equal to the default are ignored.
		if (directive != null && directive.length() > 0 && !directive.equals(INVOKE_DIRECTIVE)) {
			addHandler(directive, invokeHandler);
		}

		// Init the html handlers

		HTTPDocHandler.init();
		// HTTPDocHandler.init runs before the default handler is created.
		defaultHandler = new HTTPDocHandler();

		// Add the doc handler

		addHandler("wm-message", new HTTPMessageHandler());

		// Add the soap handler
		// get the cached soap directive
		addHandler(SOAP.getSOAPdirective(), new HTTPSOAPHandler());

		// Add RESTHandler
		RESTHandler restHandler = new RESTHandler();
		addHandler("rest", restHandler);
		// if RESTHandler directive has been customized, add the same
		// implementation of restHandler for the custom directive
		directive = System.getProperty("watt.server.RESTDirective");
		// Custom REST directives share the same handler instance as "rest" and "restv2".
		if (directive != null && directive.length() > 0 && !directive.equals("rest")) {
			addHandler(directive, restHandler);
		}

		// Add RESTHandlerV2
		RESTHandlerV2 restHandlerV2 = new RESTHandlerV2();
		addHandler("restv2", restHandlerV2);
		// if RESTHandler directive has been customized, add the same
		// implementation of restHandlerV2 for the custom directive
		directive = System.getProperty("watt.server.RESTDirective.V2");
		if (directive != null && directive.length() > 0 && !directive.equals("restv2")) {
			addHandler(directive, restHandlerV2);
		}

        // Add RestHandlerFactory for RadHandler
        addHandler( "rad", new RestHandlerFactory() ); 
        
		// Add root context web services handler (WS-I/WSIT)
		addHandler( "ws", new HTTPRootWebServicesHandler() );

		// Add old root context web services handler 
		// (handles just endpoint registry URLs from old root context implementations)
		addHandler( "oldws", new HTTPWebServicesHandler() );
		
		gLoginFailures = 0;
	}

	/**
	 * Initialize the httpHandlers map if it has not been initialized yet
	 */
	private static void initHandlerMap() {
		if (httpHandlers == null) {
			// Initialized lazily because addHandler may be called before init. A ConcurrentHashMap
			// allows handlers to be registered while requests are being dispatched.
			httpHandlers = new ConcurrentHashMap<>(8);
		}
	}

	public static void addHandler(String handlerKey, HTTPHandler handler) {
		// make sure httpHandlers is initialized
		initHandlerMap();
		// Keys are stored in lower case; lookups also lower-case them, so directives match
		// regardless of case. A null key throws.
		httpHandlers.put(handlerKey.toLowerCase(), handler);
	}

	public static void removeHandler(String handlerKey) {
		httpHandlers.remove(handlerKey.toLowerCase());
	}

	public static HTTPHandler getHandler(String handlerKey) {
		HTTPHandler handler = null;
		if (handlerKey != null) {
			handler = httpHandlers.get(handlerKey.toLowerCase());
		}
		return handler;
	}

	/**
	 * isRGConnection is true only when the listener is found and is a regular internal listener.
	 */
	public HTTPDispatch(Socket conn, String listenerKey, Values params) throws IOException {
		super(conn, listenerKey, params);
		listener = (HTTPServerListenerIf) ListenerAdmin.getListener(listenerKey);
		if ((listener != null) && (listener.isRegularInternalListener())) {
			isRGConnection = true;
		} else {
			isRGConnection = false;
		}
	}

	public HTTPDispatch(Socket conn, String listenerKey, Values params, HTTPServerListenerIf listener)
			throws IOException {
		super(conn, listenerKey, params);
		this.listener = listener;
		// This constructor requires a non-null listener; passing null throws.
		if (listener.isRegularInternalListener()) {
			isRGConnection = true;
		} else {
			isRGConnection = false;
		}
	}

	@Override
	protected void handleConnectionClose(Socket socket) {
		if ((listener != null) && (listener.isRegularInternalListener())) {
			listener.handleConnectionClose(socket);
		}
	}

	@Override
	protected boolean handleRequest(boolean defAllowed) throws IOException, AccessException, HTTPServiceException {
		//Get the handler for the given request
		HTTPHandler handler = getHandler();
		if (handler != null) {

			// Check if the request is compressed and the compression is supported.
			boolean isReqCompressionSupported = Config.getBooleanProperty(false,
					"watt.server.http.request.supportCompression");
			if (isReqCompressionSupported) {	
				// Fetch the request Content-Encoding and check if we support it 
				String contentEncoding = CompressionScheme.getValidScheme(gState.getRequest().getHeader().getFieldValue("Content-Encoding"));
				// Request types 0, 3, 5 and 7 are never decompressed, even when a supported
				// Content-Encoding is present.
				if (contentEncoding != null 
						&& gState.getRequestType() != 0 
						&& gState.getRequestType() != 3 
						&& gState.getRequestType() != 5 
						&& gState.getRequestType() != 7) {
					// Gzip requests sent to the root web services handler are skipped here and
					// left compressed.
					if(!(handler instanceof HTTPRootWebServicesHandler && CompressionScheme.GZIP.getName().equalsIgnoreCase(contentEncoding))) {
						HttpHeader hdr = (HttpHeader)gState.getInvokeState().getProtocolInfoIf().getProtocolProperty("Req_Header");
						if(hdr!=null) {
							String contentLength = hdr.getFieldValue("Content-Length");
							// Only a request with a non-empty, nonzero Content-Length is wrapped
							// in a decompressing stream; an empty body would fail the gzip header
							// read.
							if (contentLength != null && !contentLength.isEmpty() && !"0".equals(contentLength)) {
								//If the request payload is gzip compressed, then the below method will be called
					        	CompressionScheme.get(CompressionScheme.valueOf(contentEncoding.toUpperCase())).applyOnRequest(gState);
							}
		                }
					}
				}
			}

			// call the handler to process the request
			boolean isProcessed = handler.process(gState);
			boolean isResCompressionSupported = Config.getBooleanProperty(false,
					"watt.server.http.response.supportCompression");
			String contentEncoding = gState.getResponse().getHeader().getFieldValue("Content-Encoding");
			// Response compression runs after the handler has finished and only when the handler
			// did not set its own Content-Encoding, so the body is never encoded twice.
			if (isResCompressionSupported && ValidationsUtil.isNullOREmpty(contentEncoding)) {
				//Fetch the request Accept-Encoding and check if we support it
				String acceptEncoding = CompressionScheme.getValidScheme(gState.getRequest().getHeader().getFieldValue("Accept-Encoding"));
				//If the client supports compression, then the below method will be called to set
				//the Content-Encoding field in response header with client supported compression algorithm value.
				if(acceptEncoding != null) {
					CompressionScheme.get(CompressionScheme.valueOf(acceptEncoding.toUpperCase())).applyOnResponse(gState);
				}
			}
			return isProcessed;
		} else if (defAllowed) {
			// Call the default handler if we are not already in it
			if (getDefaultHandler().process(gState))
				return true;
			else
				return false;
		} else {
			// An unknown directive with no default allowed is reported as 404.
			throw new HttpFormatException(HttpMessageBundle.class, "10", "", 404);
		}
	}

	@Override
	protected void getState() throws IOException {
		gState = new HTTPState(listener);
		gState.initSocket(conn);
		gState.setListenerKey(gListenerKey);
	}

	// Accessors....
	@Override
	protected long getLoginFailures() {
		return gLoginFailures;
	}

	@Override
	protected void setLoginFailures(int loginFailures) {
		gLoginFailures = loginFailures;
	}

	@Override
	protected void incLoginFailures() {
		gLoginFailures++;
	}

	@Override
	protected long getLastDeny() {
		return gLastDeny;
	}

	@Override
	protected void setLastDeny(long lastDeny) {
		gLastDeny = lastDeny;
	}

	@Override
	protected HTTPHandler getDefaultHandler() {
		return defaultHandler;
	}

	@Override
	protected HTTPHandler getHandler() {
		// Get the appropriate handler for the request

		String url = gState.gReqUrl;
		String directive = url;
		// The directive is the text before the first slash, for example "invoke/pkg/svc" gives
		// "invoke". A URL with no slash uses the whole string.
		int slash = url.indexOf("/");

		if (slash > -1) {
			directive = url.substring(0, slash);
		}

		return httpHandlers.get(directive.toLowerCase());
	}

	@Override
	protected void handleHandshake() throws IOException {
		// The handshake runs only once per connection, before the first request, so client
		// certificates are available to later access checks.
		if (firsttime == false) {
			return;
		}

		firsttime = false;

		// SSL handshake is done before processing the first
		// request. This need not be done when the client
		// closes the connection abruptly without sending
		// a request. This also helps in ACLs using client
		// credentials as we know it now.

		if (listener.isSSL()) {
			ISocketFactory socketFactory = listener.getSocketFactory();
			// Do not ask for client certificate on regular internal listener
			boolean checkClientCert = (!listener.isRegularInternalListener());
			try {
				if (socketFactory instanceof JSSESecureSocketFactory) {
					((JSSESecureSocketFactory) socketFactory).handleHandshake(conn, checkClientCert);
				}
			} catch (Exception e) {
				// Handshake failures are rethrown as IOException carrying only the message; the
				// original cause is not attached.
				throw new IOException(e.getMessage());
			}
		}
	}

	@Override
	protected String getRGClient() {
		return gState.getClientHost();
	}
}
