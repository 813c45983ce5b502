package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.broker.sync.BrokerSynchronizer;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The dispatcher's broker settings: the client prefix the server's broker clients are named with
 * and the clients a new default broker endpoint opens.
 */
public final class Configurator {

	/** The dispatcher's settings file, in the server's config folder. */
	static final String DISPATCH_CONFIG_FILE = "dispatch.cnf";

	private static IData transportProps;
	private static boolean transportPropsUpdated;

	private Configurator() {
	}

	private static File dispatchFile() {
		return new File(Server.getConfDir(), DISPATCH_CONFIG_FILE);
	}

	/**
	 * The transport settings (BROKERTRANSPORTFACTORY with its ENDPOINTS, BROKERCONFIGURATION,
	 * CLIENTPREFIX, isClientPrefixShared), read from dispatch.cnf on first use; empty when the
	 * file doesn't exist.
	 */
	public static synchronized IData getTransportProps() {
		if (transportProps == null) {
			File f = dispatchFile();
			IData props = null;
			if (f.exists()) {
				try {
					props = new IDataXMLCoder().readFromFile(f);
				} catch (IOException e) {
					JournalLogger.logError(3, 134, e);
				}
			}
			transportProps = props == null ? IDataFactory.create() : props;
		}
		return transportProps;
	}

	/** Drops the settings read so far; the next use reads dispatch.cnf again. */
	public static synchronized void reloadTransportProps() {
		transportProps = null;
	}

	/** Whether this server is one of a cluster of servers. */
	public static boolean isISClustered() {
		return ClusterManager.isCurrentlyClustered();
	}

	/** Whether the settings were saved since the transports were started. */
	public static synchronized boolean isTransportPropsUpdated() {
		return transportPropsUpdated;
	}

	/**
	 * Saves new Broker settings (brokerHost, brokerName, clientGroupName, clientAuth, brokerUser,
	 * brokerPassword, certfile, ...) to dispatch.cnf as the default endpoint of the Broker
	 * transport; the passwords go to the outbound password store and the file keeps their handles.
	 * The transports take the settings when they restart; the Broker administration connection
	 * opens again on them at once (outside this class's lock, which its opening takes).
	 */
	public static void updateBrokerSettings(IData settings, String isBrokerConfigured, String clientPrefix)
			throws IOException {
		saveBrokerSettings(settings, isBrokerConfigured, clientPrefix);
		BrokerSynchronizer.current().reconnect();
	}

	private static synchronized void saveBrokerSettings(IData settings, String isBrokerConfigured, String clientPrefix)
			throws IOException {
		IData endpoint = IDataFactory.create();
		IDataUtil.merge(settings, endpoint);
		IDataCursor ec = endpoint.getCursor();
		String shared = IDataUtil.getString(ec, "isClientPrefixShared");
		IDataUtil.remove(ec, "isClientPrefixShared");
		IDataUtil.remove(ec, "BROKERCONFIGURATION");
		for (String field : new String[] {"brokerPassword", "password"}) {
			String pw = IDataUtil.getString(ec, field);
			String handle = constructPasswordHandle(field);
			try {
				if (pw != null && pw.length() > 0) {
					OutboundPasswordManager.storePassword(handle, new WmSecureString(pw));
					IDataUtil.put(ec, field, handle);
				} else {
					OutboundPasswordManager.removePassword(handle);
					IDataUtil.remove(ec, field);
				}
			} catch (PasswordManagerException e) {
				throw new IOException(e);
			}
		}
		ec.destroy();
		IData props = IDataFactory.create();
		IData factory = IDataFactory.create();
		IData endpoints = IDataFactory.create();
		IDataCursor c = endpoints.getCursor();
		IDataUtil.put(c, "DEFAULT_ENDPOINT", endpoint);
		c.destroy();
		c = factory.getCursor();
		IDataUtil.put(c, "CLIENTPREFIX", clientPrefix == null ? getClientPrefix() : clientPrefix);
		IDataUtil.put(c, "ENDPOINTS", endpoints);
		c.destroy();
		c = props.getCursor();
		IDataUtil.put(c, "BROKERTRANSPORTFACTORY", factory);
		IDataUtil.put(c, "BROKERCONFIGURATION", isBrokerConfigured);
		if (shared != null) {
			IDataUtil.put(c, "isClientPrefixShared", shared);
		}
		c.destroy();
		File f = dispatchFile();
		f.getParentFile().mkdirs();
		new IDataXMLCoder().writeToFile(f, props);
		transportProps = props;
		transportPropsUpdated = true;
	}

	/** Whether the server's messaging goes to a Broker (BROKERCONFIGURATION of the settings). */
	public static boolean isBrokerConfigured() {
		return Boolean.parseBoolean(setting("BROKERCONFIGURATION"));
	}

	/** Whether other servers share the client prefix of this one. */
	public static boolean isClientPrefixShared() {
		return Boolean.parseBoolean(setting("isClientPrefixShared"));
	}

	private static String setting(String key) {
		IDataCursor c = getTransportProps().getCursor();
		String v = IDataUtil.getString(c, key);
		c.destroy();
		return v;
	}

	/** The outbound password store handle of a Broker password field. */
	public static String constructPasswordHandle(String field) {
		return "wm.is.admin.broker." + field;
	}

	/** The prefix of the server's broker client names: its host and port. */
	public static String getClientPrefix() {
		String host;
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			host = "localhost";
		}
		return host + "_" + Config.getProperty("5555", "watt.server.port");
	}

	/** The clients of a new default broker endpoint: its default client, named by the client prefix. */
	public static IData createDefaultBrokerClients() {
		IData clients = IDataFactory.create();
		IData client = IDataFactory.create();
		IDataCursor c = client.getCursor();
		IDataUtil.put(c, "CLIENTPREFIX", getClientPrefix());
		IDataUtil.put(c, "ENABLED", "true");
		c.destroy();
		IDataCursor cc = clients.getCursor();
		IDataUtil.put(cc, "DEFAULT_CLIENT", client);
		cc.destroy();
		return clients;
	}
}
