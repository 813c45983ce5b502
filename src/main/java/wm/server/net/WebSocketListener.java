package wm.server.net;

import com.talrero.is.websocket.common.WmWebSocketFactory;
import com.wm.app.b2b.server.ServerListenerException;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;

/**
 * A port of the listener type "WebSocket": a request whose path matches the URI of a package's
 * WebSocket server endpoint is upgraded, and the connection handed to the endpoint manager, which
 * runs the endpoint's services on its events; any other request answers 404.
 */
public class WebSocketListener extends HTTPListener {

	public static final String FACTORY_KEY = "HTTPListenerFactory/WebSocket";

	private volatile Server server;

	public WebSocketListener(Values settings) throws ServerListenerException {
		super(settings);
		props.put("listenerType", "WebSocket");
	}

	@Override
	protected String makeKey() {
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
		connector.setHost(bind == null || bind.trim().isEmpty() ? null : bind.trim());
		connector.setPort(port);
		s.addConnector(connector);
		s.setHandler(new Handler.Abstract() {
			@Override
			public boolean handle(Request request, Response response, Callback callback) {
				return WmWebSocketFactory.getWebSocketEndPointManager().upgrade(request, response, callback);
			}
		});
		try {
			s.start();
		} catch (Exception e) {
			stop(s);
			throw new ServerListenerException(getProtocol() + " port " + port + ": " + e.getMessage());
		}
		server = s;
		JournalLogger.logInfo(17, 70, key);
	}

	@Override
	public synchronized void stopListening() throws ServerListenerException {
		Server s = server;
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
