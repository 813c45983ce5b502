package wm.server.net;

import com.wm.app.b2b.server.Dispatch;
import com.wm.app.b2b.server.DispatcherFactory;
import com.wm.app.b2b.server.ServerListenerException;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.io.IOException;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The port of an internal server behind a gateway: instead of listening, it keeps
 * "maxConnections" connections open to the gateway's registration port ("proxyHost", "port"), and
 * serves the requests the gateway forwards over them. A connection that ends is made again
 * while the port is started, tried each second until the gateway takes it.
 */
public class HTTPRegularInternalListener extends HTTPListener {

	public static final String FACTORY_KEY = "HTTPListenerFactory/HTTPRegularInternal";

	/** Milliseconds between tries to connect again while the gateway can't be reached. */
	private static final long RECONNECT_WAIT = 1000;

	private final Set<Socket> open = ConcurrentHashMap.newKeySet();
	private volatile boolean started;

	public HTTPRegularInternalListener(Values settings) throws ServerListenerException {
		super(regular(settings));
	}

	private static Values regular(Values settings) {
		Values v = settings == null ? new Values() : settings.copy();
		v.put("listenerType", "regularinternal");
		return v;
	}

	@Override
	protected String getFactoryKey() {
		return FACTORY_KEY;
	}

	@Override
	public boolean isRegularInternalListener() {
		return true;
	}

	@Override
	public boolean isListening() {
		return started;
	}

	@Override
	public String getStatus() {
		return started ? "Connected " + open.size() : isEnabled() ? "Stopped" : "Disabled";
	}

	private String gatewayHost() {
		String h = props.getString("proxyHost");
		return h == null || h.trim().isEmpty() ? "localhost" : h.trim();
	}

	private int maxConnections() {
		return Math.max(1, getInt("maxConnections", 5));
	}

	@Override
	public synchronized void startListening() throws ServerListenerException {
		if (started) {
			return;
		}
		started = true;
		for (int i = 0; i < maxConnections(); i++) {
			try {
				connect();
			} catch (IOException e) {
				stopListening();
				throw new ServerListenerException(getKey() + ": " + e.getMessage());
			}
		}
		JournalLogger.logInfo(17, 70, getKey());
	}

	/** Opens one connection to the gateway and serves it on a server thread. */
	private void connect() throws IOException {
		Socket s = getSocketFactory().createSocket(gatewayHost(), port);
		s.setTcpNoDelay(true);
		open.add(s);
		Dispatch d = DispatcherFactory.create(s, key, DispatcherFactory.REGULAR_INTERNAL_LISTENER, props, null, this);
		ThreadManager.runTarget(d);
	}

	@Override
	public void handleConnectionClose(Socket socket) {
		open.remove(socket);
		while (started && open.size() < maxConnections()) {
			try {
				connect();
			} catch (IOException e) {
				JournalLogger.logWarning(27, 70, getKey());
				try {
					Thread.sleep(RECONNECT_WAIT);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
	}

	@Override
	public synchronized void stopListening() throws ServerListenerException {
		started = false;
		for (Socket s : open) {
			try {
				s.close();
			} catch (IOException e) {
				// already closed
			}
		}
		open.clear();
	}

	@Override
	public void preShutdown() {
		started = false;
	}
}
