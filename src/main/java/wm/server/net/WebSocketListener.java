/*
 * Replaces the accept loop of HTTPListener with an embedded Jetty Server, made anew on each start.
 * Its handler runs on Jetty threads. It checks the peer against the port's host access lists, logs
 * the request in under a fresh invoke state through login, stores the resulting invoke state on
 * the request and leaves the upgrade to the WebSocket endpoint manager. Settings, key and access
 * checks come from props as in HTTPListener.
 */
package wm.server.net;

import com.talrero.is.websocket.common.WmWebSocketFactory;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerListenerException;
import com.wm.net.HttpInputStream;
import com.wm.net.HttpOutputStream;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;

/**
 * A port of the listener type "WebSocket": a request whose path matches the URI of a package's
 * WebSocket server endpoint is upgraded, and the connection handed to the endpoint manager, which
 * runs the endpoint's services on its events; any other request answers 404. Each request first
 * gets its session and user as on the server's other ports (a refusal is answered with its code).
 */
public class WebSocketListener extends HTTPListener {

	public static final String FACTORY_KEY = "HTTPListenerFactory/WebSocket";

	private volatile Server server;

	public WebSocketListener(Values settings) throws ServerListenerException {
		super(settings);
		// Set after super, so it overrides whatever listenerType the settings held, including the
		// Regular default.
		props.put("listenerType", "WebSocket");
	}

	@Override
	protected String makeKey() {
		// Runs from the superclass constructor, so it may use only port. proxyHost plays no part
		// in this key, for example "WebSocketListener@8080".
		return "WebSocketListener@" + port;
	}

	@Override
	protected String getFactoryKey() {
		return FACTORY_KEY;
	}

	@Override
	public String getProtocol() {
		return "WS";
	}

	@Override
	public boolean isListening() {
		Server s = server;
		return s != null && s.isStarted();
	}

	@Override
	public synchronized void startListening() throws ServerListenerException {
		if (isListening()) {
			return;
		}
		Server s = new Server();
		ServerConnector connector = new ServerConnector(s);
		String bind = props.getString("bindAddress");
		// null makes the connector bind all interfaces.
		connector.setHost(bind == null || bind.trim().isEmpty() ? null : bind.trim());
		connector.setPort(port);
		s.addConnector(connector);
		s.setHandler(new Handler.Abstract() {
			@Override
			public boolean handle(Request request, Response response, Callback callback) {
				if (!isAccessAllowed(((InetSocketAddress) request.getConnectionMetaData().getRemoteSocketAddress()).getAddress())) {
					Response.writeError(request, response, callback, 403);
					return true;
				}
				InvokeState caller = InvokeState.getCurrentState();
				// The request runs on a Jetty thread. A fresh invoke state keeps the login's
				// session and user apart from whatever that thread held, and the finally puts the
				// previous one back.
				InvokeState.setCurrentState(new InvokeState());
				HTTPState state = null;
				try {
					state = new HTTPState(WebSocketListener.this);
					login(state, request);
					// Stored under InvokeState's class name so that the logged-in state travels
					// with the request into the upgrade.
					request.setAttribute(InvokeState.class.getName(), state.getInvokeState());
				} catch (AccessException | IOException e) {
					// A refusal with no state, or whose state holds no error code, answers 401;
					// otherwise the state's own code is used, for example 403.
					int code = state == null || state.getResponseCode() < 400 ? 401 : state.getResponseCode();
					Response.writeError(request, response, callback, code);
					return true;
				} finally {
					InvokeState.setCurrentState(caller);
				}
				// Jetty treats a false return as not handled and answers 404.
				return WmWebSocketFactory.getWebSocketEndPointManager().upgrade(request, response, callback);
			}
		});
		try {
			s.start();
		} catch (Exception e) {
			// Releases whatever start acquired before it failed. server stays null, so isListening
			// stays false.
			stop(s);
			throw new ServerListenerException(getProtocol() + " port " + port + ": " + e.getMessage());
		}
		server = s;
		JournalLogger.logInfo(17, 70, key);
	}

	/**
	 * Reads the request's head into the request state of this port and processes it as the
	 * server's ports do: its session (from its ssnid cookie, or a new one, which needs a seat) and
	 * its authenticated user, in the current invoke state.
	 */
	private static void login(HTTPState state, Request request) throws AccessException, IOException {
		StringBuilder head = new StringBuilder(request.getMethod()).append(' ')
				.append(request.getHttpURI().getPathQuery()).append(" HTTP/1.1\r\n");
		for (HttpField f : request.getHeaders()) {
			head.append(f.getName()).append(": ").append(f.getValue()).append("\r\n");
		}
		// ISO-8859-1 maps each header character to one byte, and the blank line appended here ends
		// the head for readHeader.
		state.gInStream = new HttpInputStream(new ByteArrayInputStream(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1)));
		// The state needs an output stream, but nothing written to it reaches the client.
		state.gOutStream = new HttpOutputStream(new ByteArrayOutputStream());
		state.setRemoteHost(Request.getRemoteAddr(request));
		state.readHeader();
		state.processHeader();
	}

	@Override
	public synchronized void stopListening() throws ServerListenerException {
		Server s = server;
		// Cleared first so that isListening turns false before the stop completes.
		server = null;
		if (s != null) {
			stop(s);
			JournalLogger.logInfo(18, 70, key);
		}
	}

	private static void stop(Server s) {
		try {
			s.stop();
		} catch (Exception e) {
			// its threads and sockets are gone
		}
	}
}
