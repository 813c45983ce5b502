/*
 * Builds HTTPListener objects for the listener manager. Through init, it also sets up the HTTP
 * port types and the default ports at server start. init registers the four factories, reads the
 * startup port settings, loads the saved ports and then uses bootstrap to create only the ports
 * that are missing. Finally it makes the HTTP primary port the primary listener. Existing ports
 * are returned as they are, so startup settings such as the bind address apply only to ports
 * created here.
 */
package wm.server.net;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ListenerFactory;
import com.wm.app.b2b.server.ListenerKeyGenerator;
import com.wm.app.b2b.server.ListenerManager;
import com.wm.app.b2b.server.PortManager;
import com.wm.app.b2b.server.ServerListenerException;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.util.Config;
import com.wm.util.Values;

/**
 * Makes HTTP ports. At start it registers the HTTP, HTTPS, internal server and WebSocket
 * factories with WmRoot's listener manager and adds to WmRoot the ports the start asks for when
 * they are not there yet: the primary port (watt.server.port, -port), the diagnostic port and,
 * when given, the secure port (watt.server.securePort, -secureport).
 */
public class HTTPListenerFactory implements ListenerFactory {

	static final String ROOT_PACKAGE = "WmRoot";

	@Override
	public String getKey() {
		return HTTPListener.FACTORY_KEY;
	}

	@Override
	public String getName() {
		return "HTTP Listener";
	}

	@Override
	public ServerListenerIf createListener(Values props) throws ServerListenerException {
		return new HTTPListener(props);
	}

	public static void init() throws Exception {
		// the listener managers are kept per workspace, which the invoke state of the thread names
		if (InvokeState.getCurrentState() == null) {
			InvokeState.setCurrentState(new InvokeState());
		}
		ListenerAdmin.setPortsRDNSLookupSettings();
		ListenerManager mgr = ListenerAdmin.getListenerManager(ROOT_PACKAGE);
		// Registered before load so that every saved port can be rebuilt by the factory of its
		// type.
		mgr.registerFactory(new HTTPListenerFactory());
		mgr.registerFactory(new HTTPSListenerFactory());
		mgr.registerFactory(new HTTPRegularInternalListenerFactory());
		mgr.registerFactory(new WebSocketListenerFactory());
		// the ports of this start (-port, -secureport), read before the saved primary port writes its own back
		String port = Config.getProperty("5555", ListenerAdmin.PRIMARY_HTTP_LISTENER_PROPERTY);
		String securePort = Config.getProperty(ListenerAdmin.PRIMARY_HTTPS_LISTENER_PROPERTY);
		mgr.load();
		String bind = Config.getProperty(ListenerAdmin.PRIMARY_HTTP_LISTENER_BINDING_ADDRESS_PROPERTY);
		ServerListenerIf primary = null;
		// A secure port with the same number as the HTTP port is skipped, so one number never gets
		// both an HTTP and an HTTPS default port.
		if (securePort != null && !securePort.trim().isEmpty() && !securePort.trim().equals(port.trim())) {
			bootstrap(mgr, "HTTPS", securePort.trim(), bind, "DefaultSecure", "Secure Port");
		}
		// the HTTP primary port, unless the saved primary port is HTTPS on its number and has loaded
		if (!port.trim().equals(Config.getProperty("", ListenerAdmin.PRIMARY_HTTPS_LISTENER_PROPERTY).trim())
				|| mgr.getListener(ListenerKeyGenerator.getHttpPortKey("HTTPS", null, Integer.parseInt(port.trim()))) == null) {
			primary = bootstrap(mgr, "HTTP", port.trim(), bind, "DefaultPrimary", "Primary Port");
		}
		Values diagSettings = Values.use(mgr.getDiagnosticListenerSettings());
		// Built only to compute the diagnostic port's key; it is bootstrapped only if the manager
		// has no port under that key.
		ServerListenerIf d = new HTTPListener(diagSettings);
		if (mgr.getListener(d.getKey()) == null) {
			bootstrap(d);
		}
		// Nothing changes when the saved HTTPS primary kept its place (primary is then null) or
		// when the port is already primary.
		if (primary != null && !ListenerAdmin.isPrimaryListener(primary)) {
			ListenerAdmin.setPrimaryListener(primary);
		}
	}

	/** The WmRoot port of the protocol on the port number, made and saved when it is missing. */
	private static ServerListenerIf bootstrap(ListenerManager mgr, String protocol, String port, String bind,
			String alias, String description) throws Exception {
		// This is the same key HTTPListener.makeKey builds for a port with no proxyHost, so a
		// saved port of this protocol and number is found.
		String key = ListenerKeyGenerator.getHttpPortKey(protocol, null, Integer.parseInt(port));
		ServerListenerIf l = mgr.getListener(key);
		if (l == null) {
			// another saved port may hold the alias already (an earlier start's -port)
			if (!ListenerAdmin.isUniqueAlias(alias, null)) {
				// For example, DefaultPrimary on 5555 becomes DefaultPrimary5555.
				alias = alias + port;
			}
			Values props = new Values(new Object[][] {{"port", port}, {"pkg", ROOT_PACKAGE},
				{ListenerManager.LISTENER_TYPE_KEY, "Regular"}, {"enabled", "true"}, {"clientAuth", "none"},
				{"portAlias", alias}, {"portDescription", description}});
			if (bind != null && !bind.trim().isEmpty()) {
				props.put("bindAddress", bind.trim());
			}
			if ("HTTPS".equals(protocol)) {
				// the server's own key (watt.security.ssl.keyStoreAlias, watt.security.ssl.keyAlias)
				String ks = Config.getProperty("", "watt.security.ssl.keyStoreAlias").trim();
				// The keystore alias falls back to watt.server.ssl.keyStoreAlias when
				// watt.security.ssl.keyStoreAlias is blank; the key alias has no fallback.
				props.put("keyStore", ks.isEmpty() ? Config.getProperty("", "watt.server.ssl.keyStoreAlias").trim() : ks);
				props.put("keyAlias", Config.getProperty("", "watt.security.ssl.keyAlias").trim());
			}
			l = "HTTPS".equals(protocol) ? new HTTPSListener(props) : new HTTPListener(props);
			bootstrap(l);
		}
		return l;
	}

	/** Saves a new WmRoot port; it serves every service its users may run (access "include"). */
	private static void bootstrap(ServerListenerIf l) {
		ListenerAdmin.bootstrapListener(l);
		PortManager.setType(l.getKey(), "include");
	}
}
