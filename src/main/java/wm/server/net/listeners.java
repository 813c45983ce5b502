/*
 * Exposes port administration as pipeline services. Each service reads its inputs through
 * IDataMap, looks up ports and factories in ListenerAdmin, and writes its results back into the
 * same pipeline. A port is found by "key" within the package given by "pkg", or the root package
 * when pkg is blank, and then by key alone. New and changed ports are built by their factory from
 * a set of settings and passed through the licence gate, which may force them disabled. Only then
 * are they registered and started, so a start always sees the gate's decision. Port records always
 * come from info, which drops the password setting.
 */
package wm.server.net;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.HTTPServerListenerIf;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ListenerFactory;
import com.wm.app.b2b.server.PortManager;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.data.IData;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

/**
 * The wm.server.net.listeners services: list the ports and their factories, add a port from a
 * factory ("factoryKey") and its settings, change, enable, disable and delete a port ("key",
 * owned by "pkg", WmRoot when not given), and get or set the primary port. Changes are saved in
 * the package's listeners.cnf.
 */
public class listeners {

	/**
	 * Holds only static services, so no instance is ever made.
	 */
	private listeners() {
	}

	/** listeners: the settings of every port, with its key, status and whether it is primary. */
	public static void listListeners(IData pipeline) {
		ServerListenerIf[] all = ListenerAdmin.listListeners();
		List<IData> list = new ArrayList<>();
		// A null array from ListenerAdmin gives an empty listeners array rather than an error.
		for (int i = 0; all != null && i < all.length; i++) {
			list.add(info(all[i]));
		}
		new IDataMap(pipeline).put("listeners", list.toArray(new IData[0]));
	}

	/** factories: the key and name of each listener factory. */
	public static void listFactories(IData pipeline) {
		ListenerFactory[] all = ListenerAdmin.listFactories();
		List<IData> list = new ArrayList<>();
		for (int i = 0; all != null && i < all.length; i++) {
			list.add(new Values(new Object[][] {{"factoryKey", all[i].getKey()}, {"name", all[i].getName()}}));
		}
		new IDataMap(pipeline).put("factories", list.toArray(new IData[0]));
	}

	/** listener: the port "key". */
	public static void getListener(IData pipeline) throws ServiceException {
		IDataMap p = new IDataMap(pipeline);
		p.put("listener", info(require(p)));
	}

	/**
	 * Adds the port made by the factory "factoryKey" from the other inputs (port, portAlias,
	 * bindAddress, enabled, ...) to the package "pkg", and starts it when enabled.
	 */
	public static void addListener(IData pipeline) throws ServiceException {
		IDataMap p = new IDataMap(pipeline);
		String facKey = p.getAsString("factoryKey");
		// A missing factoryKey skips the lookup and is reported like an unknown factory, with
		// "null" in the message.
		ListenerFactory fac = facKey == null ? null : ListenerAdmin.getFactory(facKey);
		if (fac == null) {
			throw new ServiceException("Unknown listener factory: " + facKey);
		}
		String pkg = pkg(p);
		// The port's settings are every pipeline pair except factoryKey, with pkg set to the
		// resolved package, so a blank pkg is stored as the root package.
		Values props = Values.use(pipeline).copy();
		props.remove("factoryKey");
		props.put("pkg", pkg);
		try {
			ServerListenerIf l = fac.createListener(props);
			// The gate runs before registering and starting, so a gated port is saved disabled and
			// the isEnabled check below never starts it.
			gated(l);
			ListenerAdmin.registerListener(l, pkg);
			// its access record, which serves every service until the port's access is set
			PortManager.addPort(l.getKey(), null, false);
			if (l.isEnabled()) {
				ListenerAdmin.getListenerManager(pkg).startListener(l);
			}
			// The key is read from the built port, so the caller learns the key that the factory
			// derived from the settings.
			p.put("key", l.getKey());
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	/** Replaces the settings of the port "key" by the other inputs; the port is made again. */
	public static void updateListener(IData pipeline) throws ServiceException {
		IDataMap p = new IDataMap(pipeline);
		ServerListenerIf old = require(p);
		// Starts from the port's current settings, so inputs that are not given keep their saved
		// values. For example, a port with port=5555 and enabled=true that is given only
		// enabled=false is rebuilt with port 5555, disabled. The key is skipped because it only
		// identifies the port.
		Values props = old.getProperties().copy();
		Values changes = Values.use(pipeline);
		for (java.util.Enumeration<String> e = changes.keys(); e.hasMoreElements();) {
			String k = e.nextElement();
			if (!k.equals("key")) {
				props.put(k, changes.get(k));
			}
		}
		// factoryKey is read from the merged settings, so a factoryKey input switches the port to
		// that factory.
		ListenerFactory fac = ListenerAdmin.getFactory(props.getString("factoryKey"));
		if (fac == null) {
			throw new ServiceException("Unknown listener factory: " + props.getString("factoryKey"));
		}
		try {
			// The replacement is built and gated before the old port is stopped, so a failing
			// factory leaves the old port running.
			ServerListenerIf l = fac.createListener(props);
			gated(l);
			ListenerAdmin.getListenerManager(old.getPackage()).stopListener(old);
			// A pkg input can move the port to another package, so both the old and the new
			// package are passed.
			ListenerAdmin.reregisterListener(old, old.getPackage(), l, l.getPackage());
			if (l.isEnabled()) {
				ListenerAdmin.getListenerManager(l.getPackage()).startListener(l);
			}
			p.put("key", l.getKey());
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	/** Starts the port "key" and saves it enabled. */
	public static void enableListener(IData pipeline) throws ServiceException {
		setEnabled(new IDataMap(pipeline), true);
	}

	/** Stops the port "key" and saves it disabled; the primary port cannot be disabled. */
	public static void disableListener(IData pipeline) throws ServiceException {
		setEnabled(new IDataMap(pipeline), false);
	}

	private static void setEnabled(IDataMap p, boolean enabled) throws ServiceException {
		ServerListenerIf l = require(p);
		// Only disabling is refused for the primary port; enabling it always proceeds.
		if (!enabled && l.isPrimary()) {
			throw new ServiceException("The primary port cannot be disabled: " + l.getKey());
		}
		l.setEnabled(enabled);
		// Gating can turn the flag back off after setEnabled(true), so the start or stop below is
		// chosen from the port's final state.
		gated(l);
		if (l.isEnabled()) {
			ListenerAdmin.getListenerManager(l.getPackage()).startListener(l);
		} else {
			ListenerAdmin.getListenerManager(l.getPackage()).stopListener(l);
		}
		// The settings are saved after the start or stop, in the port's own package.
		ListenerAdmin.updateListener(l, l.getPackage());
		p.put("listener", info(l));
	}

	/** Stops and removes the port "key"; the primary port cannot be removed. */
	public static void deleteListener(IData pipeline) throws ServiceException {
		IDataMap p = new IDataMap(pipeline);
		ServerListenerIf l = require(p);
		// Deletion of the primary port is refused before anything is unregistered.
		if (l.isPrimary()) {
			throw new ServiceException("The primary port cannot be deleted: " + l.getKey());
		}
		try {
			ListenerAdmin.unregisterListener(l, l.getPackage());
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	/** primary: the settings of the primary port. */
	public static void getPrimaryListener(IData pipeline) {
		// the port registered (and started) under the primary key, not an object a later load of listeners.cnf made
		ServerListenerIf l = ListenerAdmin.getPrimaryListener();
		l = l == null ? null : ListenerAdmin.getListener(l.getKey(), l.getPackage());
		IDataMap p = new IDataMap(pipeline);
		// key is always set, even when no port is found under it; primary is then absent.
		p.put("key", ListenerAdmin.getPrimaryListenerKey());
		if (l != null) {
			p.put("primary", info(l));
		}
	}

	/** Makes the port "key" (an enabled regular HTTP(S) port of WmRoot) the primary port. */
	public static void setPrimaryListener(IData pipeline) throws ServiceException {
		ServerListenerIf l = require(new IDataMap(pipeline));
		try {
			// Whether the port qualifies as primary is decided by ListenerAdmin, and its refusal
			// reaches the caller as a ServiceException.
			ListenerAdmin.setPrimaryListener(l);
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	/** Gateway and internal server ports stay disabled without an Enterprise Gateway licence. */
	private static void gated(ServerListenerIf l) {
		// Only HTTP(S) ports are checked; other kinds keep their enabled flag whatever the
		// licence.
		if (l instanceof HTTPServerListenerIf && !KeyInfo.getISComponentInfo().isEnterpriseGatewayLicensed()) {
			HTTPServerListenerIf h = (HTTPServerListenerIf) l;
			if (h.isRegularInternalListener() || h.isReverseInvokeInternalListener() || h.isReverseInvokeListener()) {
				// Only the flag changes here; the caller then decides whether to start or stop the
				// port.
				l.setEnabled(false);
			}
		}
	}

	/**
	 * Looks up key within pkg first and then by key alone, so a port of another package is still
	 * returned when pkg does not match.
	 */
	static ServerListenerIf require(IDataMap p) throws ServiceException {
		String key = p.getAsString("key");
		ServerListenerIf l = key == null ? null : ListenerAdmin.getListener(key, pkg(p));
		if (l == null && key != null) {
			l = ListenerAdmin.getListener(key);
		}
		// A missing key and an unknown key both end here; the message then names null or the key.
		if (l == null) {
			throw new ServiceException("No listener " + key);
		}
		return l;
	}

	private static String pkg(IDataMap p) {
		String pkg = p.getAsString("pkg");
		// An empty pkg counts as absent, so both "" and null mean the root package.
		return pkg == null || pkg.isEmpty() ? HTTPListenerFactory.ROOT_PACKAGE : pkg;
	}

	static IData info(ServerListenerIf l) {
		// The record is the port's settings plus its live state; status, listening and primary are
		// added as strings, and password is removed before anything is returned.
		Values v = l.getProperties().copy();
		v.remove("password");
		v.put("key", l.getKey());
		v.put("status", l.getStatus());
		v.put("listening", String.valueOf(l.isListening()));
		v.put("primary", String.valueOf(l.isPrimary()));
		return v;
	}
}
