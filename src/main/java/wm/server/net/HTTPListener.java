/*
 * Runs one HTTP port of the server. The constructor normalises the settings in props and fixes the
 * key. startListening binds the server socket, optionally builds a private thread pool and starts
 * the accept thread running run, which passes each socket to serve. serve either parks the socket
 * in the shared socketPool or wraps it in a Dispatch that is tracked in connections until it
 * returns. stopListening and preShutdown close the server socket, which ends the accept loop;
 * subclasses change the protocol, the socket factory, the key or the whole listening mechanism.
 */
package wm.server.net;

import com.wm.app.b2b.server.Dispatch;
import com.wm.app.b2b.server.DispatcherFactory;
import com.wm.app.b2b.server.HTTPServerListenerIf;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ListenerKeyGenerator;
import com.wm.app.b2b.server.ServerListenerException;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.ThreadManagerImpl;
import com.wm.net.socket.ISocketFactory;
import com.wm.net.socket.pool.SocketPoolManager;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A port that serves HTTP: it accepts connections on its own thread and runs each one through
 * DispatcherFactory on a thread of the listener's pool (its own when "threadPool" is true, else
 * the server's), where Dispatch reads and answers the requests of that connection.
 */
public class HTTPListener implements HTTPServerListenerIf, Runnable {

	public static final String FACTORY_KEY = "HTTPListenerFactory/HTTP";

	/** Wait for the next request of a kept-alive connection, in milliseconds. */
	static final int DEFAULT_KEEP_ALIVE_TIMEOUT = 20000;

	protected final Values props;
	protected final String key;
	protected final int port;
	protected volatile boolean enabled;
	protected volatile ServerSocket serverSocket;
	private Thread acceptThread;
	private ThreadManagerImpl pool;
	private boolean disableRDNSlookup;
	/** The connections internal servers keep open to this gateway, shared by its ports. */
	private static final SocketPoolManager socketPool = new SocketPoolManager();
	/** The open connections, each with the dispatcher serving it. */
	private final Map<Socket, Dispatch> connections = new ConcurrentHashMap<>();

	public HTTPListener(Values settings) throws ServerListenerException {
		// props is the only settings store: every getter reads it, and the puts below make sure
		// the derived values (port, protocol, ssl, factoryKey, key) are always present in it.
		props = settings == null ? new Values() : settings.copy();
		port = parsePort(props.get("port"));
		// Stored back as an Integer, so a setting of " 8080 " reads as 8080 afterwards.
		props.put("port", Integer.valueOf(port));
		props.put("protocol", getProtocol());
		props.put("ssl", String.valueOf(isSSL()));
		props.put("factoryKey", getFactoryKey());
		if (props.getString("listenerType") == null) {
			props.put("listenerType", "Regular");
		}
		if (props.getString("clientAuth") == null) {
			props.put("clientAuth", "none");
		}
		if (props.getString("enabled") == null) {
			props.put("enabled", "true");
		}
		// The enabled field is the authority; props "enabled" is rewritten from it in
		// getProperties and setEnabled.
		enabled = Boolean.parseBoolean(props.getString("enabled"));
		// Computed last, after the defaults, because makeKey reads props. It runs inside this
		// constructor, so subclass overrides of makeKey and getProtocol can use only props and
		// port, not fields of their own class.
		key = makeKey();
		props.put("key", key);
	}

	private static int parsePort(Object p) throws ServerListenerException {
		try {
			// Accepts an Integer or anything whose trimmed text is a number from 0 to 65535. A
			// null or out-of-range value such as 70000 ends as ServerListenerException "Invalid
			// port: 70000".
			int n = p instanceof Integer ? (Integer) p : Integer.parseInt(String.valueOf(p).trim());
			if (n < 0 || n > 65535) {
				throw new NumberFormatException();
			}
			return n;
		} catch (NumberFormatException e) {
			throw new ServerListenerException("Invalid port: " + p);
		}
	}

	/** Keyed as the listener manager keys stored HTTP ports: by the host proxies reach it by. */
	protected String makeKey() {
		return ListenerKeyGenerator.getHttpPortKey(getProtocol(), props.getString("proxyHost"), port);
	}

	protected String getFactoryKey() {
		return FACTORY_KEY;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public int getPort() {
		return port;
	}

	@Override
	public String getProtocol() {
		return "HTTP";
	}

	@Override
	public boolean isSSL() {
		return false;
	}

	@Override
	public String getPackage() {
		return props.getString("pkg");
	}

	@Override
	public String getPortAlias() {
		return props.getString("portAlias");
	}

	@Override
	public Values getProperties() {
		// Written from the field so that the returned props always agrees with isEnabled.
		props.put("enabled", String.valueOf(enabled));
		return props;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		props.put("enabled", String.valueOf(enabled));
	}

	@Override
	public boolean isListening() {
		ServerSocket ss = serverSocket;
		return ss != null && !ss.isClosed();
	}

	@Override
	public boolean isPrimary() {
		return ListenerAdmin.isPrimaryListener(this);
	}

	@Override
	public String getStatus() {
		// An open socket wins over the flag. A closed port reports Stopped if it is enabled and
		// Disabled otherwise.
		return isListening() ? "Listening" : enabled ? "Stopped" : "Disabled";
	}

	@Override
	public String getClientAuth() {
		return props.getString("clientAuth");
	}

	@Override
	public String getIdProvider() {
		return props.getString("idProvider");
	}

	@Override
	public Values getKerberosSettings() {
		return props.getValues("kerberosSettings");
	}

	@Override
	public ISocketFactory getSocketFactory() {
		return PlainSocketFactory.INSTANCE;
	}

	@Override
	public boolean isRegularInternalListener() {
		return false;
	}

	/** A gateway port on which internal servers register the connections requests go over. */
	@Override
	public boolean isReverseInvokeInternalListener() {
		return "revinvokeinternal".equalsIgnoreCase(props.getString("listenerType"));
	}

	/** A gateway port whose requests go to internal servers ("internalPort" names their pool). */
	@Override
	public boolean isReverseInvokeListener() {
		return "revinvoke".equalsIgnoreCase(props.getString("listenerType"));
	}

	public SocketPoolManager getSocketPool() {
		return socketPool;
	}

	@Override
	public synchronized void startListening() throws ServerListenerException {
		// A second call while the socket is open does nothing, so the pool and the accept thread
		// are not doubled.
		if (isListening()) {
			return;
		}
		try {
			String bind = props.getString("bindAddress");
			// A blank or missing bindAddress gives null, which binds the wildcard address, that
			// is, every interface.
			InetAddress addr = bind == null || bind.trim().isEmpty() ? null : InetAddress.getByName(bind.trim());
			// The backlog defaults to 200 when "backlog" is missing or not a number.
			serverSocket = getSocketFactory().createServerSocket(port, getInt("backlog", 200), addr);
		} catch (IOException e) {
			throw new ServerListenerException(getProtocol() + " port " + port + ": " + e.getMessage());
		}
		// A private pool sized by minThread and maxThread (1 and 5 by default) is made when
		// threadPool parses as true; serve uses pool whenever it is non-null.
		if (Boolean.parseBoolean(props.getString("threadPool"))) {
			pool = new ThreadManagerImpl();
			pool.setId(key);
			pool.init(getInt("minThread", 1), getInt("maxThread", 5));
			pool.setPriority(getInt("threadPriority", Thread.NORM_PRIORITY));
		}
		// A daemon thread, so a running accept loop never keeps the JVM alive at exit.
		acceptThread = new Thread(this, "Listener " + key);
		acceptThread.setDaemon(true);
		acceptThread.start();
		JournalLogger.logInfo(17, 70, key);
	}

	/**
	 * For example, "10" and " 10 " both give 10, while "ten" or a missing value gives def.
	 */
	protected int getInt(String name, int def) {
		Object v = props.get(name);
		if (v == null) {
			return def;
		}
		try {
			return Integer.parseInt(String.valueOf(v).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	@Override
	public void run() {
		// The socket is read once. stopListening and preShutdown null the field and close this
		// same socket, so accept throws and the isClosed check ends the loop.
		ServerSocket ss = serverSocket;
		while (ss != null && !ss.isClosed()) {
			Socket s;
			try {
				s = ss.accept();
			} catch (IOException e) {
				// An accept error on a socket that is still open is logged and retried after 100
				// ms. An interrupt during that pause ends the loop for good.
				if (!ss.isClosed()) {
					JournalLogger.logWarning(27, 70, key);
					try {
						Thread.sleep(100);
					} catch (InterruptedException ie) {
						break;
					}
					continue;
				}
				break;
			}
			serve(s);
		}
	}

	/**
	 * Hands an accepted connection to a dispatcher on a pool thread; a connection an internal
	 * server registers goes into the pool of this port instead.
	 */
	protected void serve(Socket s) {
		// These sockets are registered by internal servers and kept in socketPool, keyed by the
		// peer's address and this port. No dispatcher reads them here, and they are not tracked in
		// connections.
		if (isReverseInvokeInternalListener()) {
			socketPool.put(s.getInetAddress().getHostAddress(), port, s);
			return;
		}
		try {
			// The read timeout is how long an idle kept-alive connection waits for its next
			// request: keepAliveTimeout milliseconds, 20000 by default.
			s.setSoTimeout(getInt("keepAliveTimeout", DEFAULT_KEEP_ALIVE_TIMEOUT));
			s.setTcpNoDelay(true);
		} catch (SocketException e) {
			close(s);
			return;
		}
		// String.valueOf keeps a missing listenerType from failing here; it is then passed as the
		// text "null".
		Dispatch d = DispatcherFactory.create(s, key, String.valueOf(props.getString("listenerType")).toLowerCase(),
				props, socketPool, this);
		if (d == null) {
			close(s);
			return;
		}
		// Registered before the dispatcher starts so that stopListening can reach the connection
		// at once; the finally removes it however run ends.
		connections.put(s, d);
		Runnable served = () -> {
			try {
				d.run();
			} finally {
				connections.remove(s);
			}
		};
		try {
			// Uses the private pool when startListening made one, and the server's shared pool
			// otherwise.
			if (pool != null) {
				pool.runTarget(served);
			} else {
				ThreadManager.runTarget(served);
			}
		} catch (RuntimeException e) {
			// no thread to serve it
			connections.remove(s);
			close(s);
			JournalLogger.logWarning(26, 70, key);
		}
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	@Override
	public synchronized void stopListening() throws ServerListenerException {
		ServerSocket ss = serverSocket;
		// Cleared before closing so that isListening turns false and a running accept loop sees
		// the closed socket.
		serverSocket = null;
		if (ss != null) {
			try {
				ss.close();
			} catch (IOException e) {
				throw new ServerListenerException(e.getMessage());
			}
		}
		// Idle connections end; one whose request is being served (the one asking to stop, too)
		// ends once that request is answered.
		connections.forEach((s, d) -> {
			if (d.isWaitingForRequest()) {
				close(s);
			} else {
				d.forceConnectionClose();
			}
		});
		if (acceptThread != null) {
			try {
				// Waits at most 2 seconds for the accept loop to end. An interrupt while waiting
				// is passed on by setting the thread's interrupt flag again.
				acceptThread.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			acceptThread = null;
			JournalLogger.logInfo(18, 70, key);
		}
	}

	@Override
	public void preShutdown() {
		// Stop taking new connections; the requests already being served go on.
		ServerSocket ss = serverSocket;
		serverSocket = null;
		if (ss != null) {
			try {
				ss.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	public void handleConnectionClose(Dispatch dispatch) {
	}

	@Override
	public void handleConnectionClose(Socket socket) {
		// Keeps only live sockets in connections, so stopListening neither closes nor signals a
		// finished one.
		connections.remove(socket);
	}

	@Override
	public void setDisableRDNSlookupOnPort(boolean disable) {
		disableRDNSlookup = disable;
	}

	public boolean isRDNSlookupDisabled() {
		return disableRDNSlookup;
	}

	@Override
	public void scheduleHostListServiceTask(String key, String pkg, boolean enabled) throws ServerListenerException {
		// Host names in the access lists are matched when a connection comes; nothing to refresh.
	}

	@Override
	public int getIPAccessMode() {
		String mode = props.getString("hostAccessMode");
		// Maps the text of hostAccessMode to the codes isAccessAllowed switches on, ignoring case:
		// include or allow gives 1, exclude or deny gives 2, and anything else, a missing value
		// included, gives 0.
		if ("include".equalsIgnoreCase(mode) || "allow".equalsIgnoreCase(mode)) {
			return 1;
		}
		if ("exclude".equalsIgnoreCase(mode) || "deny".equalsIgnoreCase(mode)) {
			return 2;
		}
		return 0;
	}

	/**
	 * Mode 1 lets in every address but those in "hostDeny"; mode 2 only those in "hostAllow";
	 * mode 0 lets all in. Entries are addresses or host names, '*' matching any text.
	 */
	@Override
	public boolean isAccessAllowed(InetAddress addr) {
		switch (getIPAccessMode()) {
			case 1:
				return !matches(addr, props.get("hostDeny"));
			case 2:
				return matches(addr, props.get("hostAllow"));
			default:
				return true;
		}
	}

	private boolean matches(InetAddress addr, Object list) {
		// hostDeny and hostAllow may be a String[] or one comma-separated text. A missing list
		// gives no entries, so nothing matches.
		String[] entries = list instanceof String[] ? (String[]) list
				: list == null ? new String[0] : String.valueOf(list).split(",");
		String ip = addr.getHostAddress();
		// With reverse lookup disabled, the host name is the address text, so name entries can
		// match only as address patterns.
		String host = disableRDNSlookup ? ip : addr.getHostName();
		for (String e : entries) {
			String p = e.trim().toLowerCase(Locale.ROOT);
			if (p.isEmpty()) {
				continue;
			}
			try {
				// an IPv6 address, however written (an address text of its own makes no name lookup)
				if (p.matches("[0-9a-f]*:[0-9a-f:.]*") && addr.equals(InetAddress.getByName(p))) {
					return true;
				}
			} catch (UnknownHostException notAnAddress) {
				// compared as text below
			}
			String re = ("\\Q" + p + "\\E").replace("*", "\\E.*\\Q");
			if (ip.matches(re) || host.toLowerCase(Locale.ROOT).matches(re)) {
				return true;
			}
		}
		return false;
	}

	/** Server sockets and client sockets without TLS. */
	static class PlainSocketFactory implements ISocketFactory {

		static final PlainSocketFactory INSTANCE = new PlainSocketFactory();

		@Override
		public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddress) throws IOException {
			ServerSocket ss = new ServerSocket();
			// Set before bind, where it takes effect, so a port can be bound again right after a
			// stop while its old connections linger in TIME_WAIT.
			ss.setReuseAddress(true);
			ss.bind(new InetSocketAddress(bindAddress, port), backlog);
			return ss;
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException {
			return new Socket(host, port);
		}
	}
}
